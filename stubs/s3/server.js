// Stands in for Amazon S3 and Amazon Cognito Identity (cloud services) for runs and tests: an HTTPS
// server on 127.0.0.1 that hands out made-up Cognito credentials and keeps S3 objects as files, one
// folder per bucket. Env: S3_PORT (443), S3_KEY / S3_CERT (target/tls/server.key / .crt), S3_DATA
// (target/s3data); relative paths are taken from the repository root.
'use strict';

const https = require('https');
const fs = require('fs');
const crypto = require('crypto');
const path = require('path');
const url = require('url');

const root = path.resolve(__dirname, '..', '..');
const port = parseInt(process.env.S3_PORT || '443', 10);
const keyFile = path.resolve(root, process.env.S3_KEY || 'target/tls/server.key');
const certFile = path.resolve(root, process.env.S3_CERT || 'target/tls/server.crt');
const dataDir = path.resolve(root, process.env.S3_DATA || 'target/s3data');
const uploadsDir = path.join(dataDir, '.multipart');

const TYPES = {'.mp4': 'video/mp4', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png',
    '.xml': 'application/xml', '.txt': 'text/plain'};
const types = {};

function requestId() {
    return crypto.randomBytes(8).toString('hex').toUpperCase();
}

function md5(buf) {
    return crypto.createHash('md5').update(buf).digest('hex');
}

function xmlEscape(s) {
    return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

function send(res, status, headers, body) {
    headers = [['x-amz-request-id', requestId()]].concat(headers);
    if (body !== undefined) {
        headers.push(['Content-Length', String(Buffer.byteLength(body))]);
    }
    res.writeHead(status, headers);
    res.end(body);
}

function sendXml(res, status, xml) {
    send(res, status, [['Content-Type', 'application/xml']],
        '<?xml version="1.0" encoding="UTF-8"?>\n' + xml);
}

function s3Error(res, status, code, message, key, head) {
    if (head) {
        send(res, status, [], '');
        return;
    }
    sendXml(res, status, '<Error><Code>' + code + '</Code><Message>' + xmlEscape(message)
        + '</Message>' + (key ? '<Key>' + xmlEscape(key) + '</Key>' : '')
        + '<RequestId>' + requestId() + '</RequestId><HostId>stub</HostId></Error>');
}

function readBody(req, done) {
    const chunks = [];
    req.on('data', function (c) { chunks.push(c); });
    req.on('end', function () { done(Buffer.concat(chunks)); });
}

// Cognito Identity: GetId and GetCredentialsForIdentity (JSON 1.1), made-up values.
function cognito(req, res, target) {
    readBody(req, function (body) {
        let input = {};
        try { input = JSON.parse(body.toString() || '{}'); } catch (e) { /* empty input */ }
        const region = /cognito-identity\.([a-z0-9-]+)\./.exec(req.headers.host || '');
        let out;
        if (target === 'GetId') {
            out = {IdentityId: (region ? region[1] : 'eu-west-1') + ':' + crypto.randomUUID()};
        } else if (target === 'GetCredentialsForIdentity') {
            out = {
                IdentityId: input.IdentityId,
                Credentials: {
                    AccessKeyId: 'ASIA' + crypto.randomBytes(8).toString('hex').toUpperCase(),
                    SecretKey: crypto.randomBytes(20).toString('base64'),
                    SessionToken: crypto.randomBytes(32).toString('base64'),
                    Expiration: Math.floor(Date.now() / 1000) + 3600
                }
            };
        } else {
            send(res, 400, [['Content-Type', 'application/x-amz-json-1.1']], JSON.stringify(
                {__type: 'UnknownOperationException', message: 'Unknown operation ' + target}));
            return;
        }
        send(res, 200, [['Content-Type', 'application/x-amz-json-1.1']], JSON.stringify(out));
    });
}

// Bucket and key from a virtual-host style (<bucket>.s3.amazonaws.com) or path style request.
function locate(req) {
    const host = (req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
    const parts = url.parse(req.url).pathname.split('/').slice(1).map(decodeURIComponent);
    const virtual = /^(.+)\.s3[.-]([a-z0-9-]+\.)?amazonaws\.com$/.exec(host);
    const bucket = virtual ? virtual[1] : parts.shift();
    return {bucket: bucket, key: parts.join('/')};
}

function objectFile(bucket, key) {
    if (!bucket || !key || bucket.indexOf('/') >= 0 || bucket[0] === '.'
            || key.split('/').indexOf('..') >= 0) {
        return null;
    }
    return path.join(dataDir, bucket, key);
}

function store(file, data, contentType) {
    fs.mkdirSync(path.dirname(file), {recursive: true});
    fs.writeFileSync(file, data);
    if (contentType) {
        types[file] = contentType;
    }
}

function getObject(req, res, file, key) {
    let stat;
    try { stat = fs.statSync(file); } catch (e) { stat = null; }
    const head = req.method === 'HEAD';
    if (!stat || !stat.isFile()) {
        s3Error(res, 404, 'NoSuchKey', 'The specified key does not exist.', key, head);
        return;
    }
    const data = fs.readFileSync(file);
    const size = data.length;
    let start = 0;
    let end = size - 1;
    let status = 200;
    const headers = [['ETag', '"' + md5(data) + '"']];
    const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
    if (range && !head) {
        if (range[1] === '') {
            start = Math.max(0, size - parseInt(range[2], 10));
        } else {
            start = parseInt(range[1], 10);
            end = range[2] === '' ? size - 1 : Math.min(size - 1, parseInt(range[2], 10));
        }
        if (start >= size || start > end) {
            s3Error(res, 416, 'InvalidRange', 'The requested range is not satisfiable', key, false);
            return;
        }
        status = 206;
        headers.push(['Content-Range', 'bytes ' + start + '-' + end + '/' + size]);
    }
    headers.push(['Content-Length', String(end - start + 1)],
        ['Content-Type', types[file] || TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream'],
        ['Last-Modified', stat.mtime.toUTCString()],
        ['Accept-Ranges', 'bytes'],
        ['x-amz-request-id', requestId()]);
    res.writeHead(status, headers);
    res.end(head ? undefined : data.subarray(start, end + 1));
}

function s3(req, res) {
    const query = url.parse(req.url, true).query;
    const loc = locate(req);
    const file = objectFile(loc.bucket, loc.key);
    if (!file) {
        s3Error(res, 400, 'InvalidRequest', 'A bucket and a plain key are required', loc.key, req.method === 'HEAD');
        return;
    }
    const uploadId = query.uploadId;
    if ((req.method === 'GET' || req.method === 'HEAD') && uploadId === undefined) {
        getObject(req, res, file, loc.key);
        return;
    }
    readBody(req, function (body) {
        if (req.method === 'POST' && 'uploads' in query) {
            const id = crypto.randomBytes(16).toString('hex');
            fs.mkdirSync(path.join(uploadsDir, id), {recursive: true});
            if (req.headers['content-type']) {
                fs.writeFileSync(path.join(uploadsDir, id, 'type'), req.headers['content-type']);
            }
            sendXml(res, 200, '<InitiateMultipartUploadResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">'
                + '<Bucket>' + xmlEscape(loc.bucket) + '</Bucket><Key>' + xmlEscape(loc.key) + '</Key>'
                + '<UploadId>' + id + '</UploadId></InitiateMultipartUploadResult>');
        } else if (uploadId !== undefined && !/^[0-9a-f]{32}$/.test(uploadId)
                || uploadId && !fs.existsSync(path.join(uploadsDir, uploadId))) {
            s3Error(res, 404, 'NoSuchUpload', 'The specified upload does not exist.', loc.key, false);
        } else if (req.method === 'GET' && uploadId) {
            const dir = path.join(uploadsDir, uploadId);
            const parts = fs.readdirSync(dir).filter(function (f) { return /^part\d+$/.test(f); })
                .map(function (f) { return parseInt(f.substring(4), 10); }).sort(function (x, y) { return x - y; });
            sendXml(res, 200, '<ListPartsResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">'
                + '<Bucket>' + xmlEscape(loc.bucket) + '</Bucket><Key>' + xmlEscape(loc.key) + '</Key>'
                + '<UploadId>' + uploadId + '</UploadId><PartNumberMarker>0</PartNumberMarker>'
                + '<MaxParts>10000</MaxParts><IsTruncated>false</IsTruncated>'
                + parts.map(function (n) {
                    const f = path.join(dir, 'part' + n);
                    return '<Part><PartNumber>' + n + '</PartNumber><LastModified>'
                        + fs.statSync(f).mtime.toISOString() + '</LastModified><ETag>"'
                        + md5(fs.readFileSync(f)) + '"</ETag><Size>' + fs.statSync(f).size + '</Size></Part>';
                }).join('') + '</ListPartsResult>');
        } else if (req.method === 'DELETE' && uploadId) {
            fs.rmSync(path.join(uploadsDir, uploadId), {recursive: true, force: true});
            send(res, 204, [], undefined);
        } else if (req.method === 'PUT' && uploadId) {
            const part = parseInt(query.partNumber, 10);
            fs.writeFileSync(path.join(uploadsDir, uploadId, 'part' + part), body);
            send(res, 200, [['ETag', '"' + md5(body) + '"']], '');
        } else if (req.method === 'POST' && uploadId) {
            const dir = path.join(uploadsDir, uploadId);
            const numbers = [];
            body.toString().replace(/<PartNumber>\s*(\d+)\s*<\/PartNumber>/g, function (m, n) {
                numbers.push(parseInt(n, 10));
            });
            const missing = numbers.filter(function (n) { return !fs.existsSync(path.join(dir, 'part' + n)); });
            if (missing.length) {
                s3Error(res, 400, 'InvalidPart', 'Part ' + missing[0] + ' was not uploaded.', loc.key, false);
                return;
            }
            const data = Buffer.concat(numbers.map(function (n) { return fs.readFileSync(path.join(dir, 'part' + n)); }));
            const typeFile = path.join(dir, 'type');
            store(file, data, fs.existsSync(typeFile) ? fs.readFileSync(typeFile, 'utf8') : null);
            fs.rmSync(dir, {recursive: true, force: true});
            sendXml(res, 200, '<CompleteMultipartUploadResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">'
                + '<Location>https://' + xmlEscape(req.headers.host) + '/' + xmlEscape(loc.key) + '</Location>'
                + '<Bucket>' + xmlEscape(loc.bucket) + '</Bucket><Key>' + xmlEscape(loc.key) + '</Key>'
                + '<ETag>"' + md5(data) + '"</ETag></CompleteMultipartUploadResult>');
        } else if (req.method === 'PUT') {
            store(file, body, req.headers['content-type']);
            send(res, 200, [['ETag', '"' + md5(body) + '"']], '');
        } else if (req.method === 'DELETE') {
            fs.rmSync(file, {force: true});
            send(res, 204, [], undefined);
        } else {
            s3Error(res, 501, 'NotImplemented', 'Not handled by the stand-in: ' + req.method, loc.key, false);
        }
    });
}

const server = https.createServer({key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile)},
    function (req, res) {
        res.on('finish', function () {
            console.log(new Date().toISOString() + ' ' + req.method + ' ' + req.headers.host + req.url
                + ' ' + (req.headers['x-amz-target'] || '') + ' -> ' + res.statusCode);
        });
        const target = /^AWSCognitoIdentityService\.(\w+)$/.exec(req.headers['x-amz-target'] || '');
        if (target && req.method === 'POST') {
            cognito(req, res, target[1]);
        } else {
            s3(req, res);
        }
    });

server.listen(port, '127.0.0.1', function () {
    console.log('S3 and Cognito stand-in on https://127.0.0.1:' + port + ', data in ' + dataDir);
});
