// Stands in for the app's backend server (users, tip of the day, news, video list and statistics).
// Node 20, built-in modules only. Listens on 127.0.0.1:$BACKEND_PORT (default 8090); users and
// videos are kept as JSON in $BACKEND_DATA/db.json (default <repo>/target/backend).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const { URL } = require('url');

const PORT = Number(process.env.BACKEND_PORT || 8090);
const DATA = process.env.BACKEND_DATA || path.join(__dirname, '..', '..', 'target', 'backend');
const DB = path.join(DATA, 'db.json');
const USER_FIELDS = ['name', 'surname', 'email', 'password', 'dateOfBirth', 'city', 'country', 'picture', 'gender', 'type'];
// Constants.ACTION_VALUES names, compared lower-case without separators ("UNDO_REMOVE" = "undo remove").
const ACTIONS = { play: 'play', remove: 'remove', undoremove: 'undoRemove', undo: 'undoRemove', upload: 'upload', download: 'download' };

let db = { users: {}, videos: {} };
if (fs.existsSync(DB)) db = JSON.parse(fs.readFileSync(DB, 'utf8'));

function save() {
    fs.mkdirSync(DATA, { recursive: true });
    fs.writeFileSync(DB + '.tmp', JSON.stringify(db, null, 1));
    fs.renameSync(DB + '.tmp', DB);
}

function readJson(file) {
    return JSON.parse(fs.readFileSync(path.join(__dirname, file), 'utf8'));
}

function isText(v) {
    return typeof v === 'string' && v.trim() !== '';
}

// The user as stored, every field a string ("" when unset) since the app reads them with getString.
function userOut(u, withPassword) {
    const out = {};
    for (const f of USER_FIELDS) {
        if (f !== 'password' || withPassword) out[f] = u[f] || '';
    }
    return out;
}

function updateUser(email, body, fields) {
    const u = db.users[email];
    if (!u) return [404, { error: 'unknown user' }];
    for (const f of fields) {
        if (typeof body[f] === 'string') u[f] = body[f];
    }
    save();
    return [200, userOut(u, false)];
}

const routes = [
    ['POST', /^\/user\/signup$/, (p, b) => {
        if (!['name', 'surname', 'password', 'email'].every(f => isText(b[f]))) return [400, { error: 'name, surname, password and email are required' }];
        const email = b.email.trim();
        if (db.users[email]) return [409, { error: 'e-mail already registered' }];
        db.users[email] = { name: b.name.trim(), surname: b.surname.trim(), email: email, password: b.password };
        save();
        return [200, { name: db.users[email].name, surname: db.users[email].surname, email: email }];
    }],
    ['POST', /^\/user\/signin$/, (p, b) => {
        const u = db.users[typeof b.email === 'string' ? b.email.trim() : ''];
        if (!u) return [403, { error: 'unknown e-mail' }];
        if (u.password !== b.password) return [401, { error: 'wrong password' }];
        return [200, userOut(u, true)];
    }],
    ['PUT', /^\/user\/$/, (p, b) => updateUser(typeof b.email === 'string' ? b.email.trim() : '', b, ['gender', 'type', 'country'])],
    ['PUT', /^\/user\/([^/]+)$/, (p, b) => typeof b.name === 'string' ? updateUser(p[0], b, ['name']) : [400, { error: 'name is required' }]],
    ['GET', /^\/social\/tip$/, () => {
        const tips = readJson('tips.json');
        return [200, tips[Math.floor(Date.now() / 86400000) % tips.length]];
    }],
    ['GET', /^\/social\/scrap\/([^/]+)\/([^/]+)$/, (p) => {
        const limit = parseInt(p[1], 10);
        if (!(limit >= 0)) return [400, { error: 'limit must be a number' }];
        return [200, (readJson('news.json')[p[0]] || []).slice(0, limit)];
    }],
    ['POST', /^\/video\/$/, (p, b) => {
        if (!isText(b.owner) || !isText(b.title)) return [400, { error: 'owner and title are required' }];
        const v = db.videos[b.title] || { title: b.title, statistics: {} };
        v.owner = b.owner;
        v.active = true;
        db.videos[b.title] = v;
        save();
        return [200, v];
    }],
    ['GET', /^\/video\/active\/user\/([^/]+)\/?$/, (p) => {
        return [200, Object.values(db.videos).filter(v => v.active && v.owner === p[0])];
    }],
    ['PUT', /^\/video\/([^/]+)\/statistics$/, (p, b) => {
        const action = ACTIONS[String(b.action).toLowerCase().replace(/[^a-z]/g, '')];
        if (!action || !isText(b.email)) return [400, { error: 'email and a known action are required' }];
        // A video the server was never told about (e.g. an imported one) is recorded on first use.
        const v = db.videos[p[0]] || { title: p[0], owner: b.email, active: true, statistics: {} };
        v.statistics[action] = (v.statistics[action] || 0) + 1;
        if (action === 'remove') v.active = false;
        if (action === 'undoRemove') v.active = true;
        db.videos[p[0]] = v;
        save();
        return [200, v];
    }],
];

function handle(req, raw) {
    let pathname;
    let params;
    try {
        pathname = new URL(req.url, 'http://localhost').pathname;
    } catch (e) {
        return [400, { error: 'bad URL' }];
    }
    const route = routes.find(r => r[0] === req.method && r[1].test(pathname));
    if (!route) return [404, { error: 'no route for ' + req.method + ' ' + pathname }];
    try {
        params = route[1].exec(pathname).slice(1).map(decodeURIComponent);
    } catch (e) {
        return [400, { error: 'bad URL encoding' }];
    }
    let body = {};
    if (raw.length) {
        // Apache HttpClient's StringEntity sends ISO-8859-1 when no charset is given.
        let text = raw.toString('utf8');
        if (text.includes('\ufffd')) text = raw.toString('latin1');
        try {
            body = JSON.parse(text);
        } catch (e) {
            return [400, { error: 'body is not JSON' }];
        }
        if (!body || typeof body !== 'object' || Array.isArray(body)) return [400, { error: 'body must be a JSON object' }];
    }
    return route[2](params, body);
}

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        let result;
        try {
            result = handle(req, Buffer.concat(chunks));
        } catch (e) {
            result = [500, { error: e.message }];
        }
        const out = Buffer.from(JSON.stringify(result[1]), 'utf8');
        res.writeHead(result[0], { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': out.length });
        res.end(out);
        console.log(new Date().toISOString() + ' ' + req.method + ' ' + req.url + ' ' + result[0]);
    });
});

server.listen(PORT, '127.0.0.1', () => console.log('backend stand-in on http://127.0.0.1:' + PORT + ', data in ' + DB));
