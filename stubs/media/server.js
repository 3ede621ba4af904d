// Stand-in for the app's media server (reached by the app as http://media.example/pictures/<name>):
// it keeps users' pictures as files in a folder. PUT /pictures/:name stores the body, GET
// /pictures/:name answers it (404 when there is none). Node built-ins only; port from MEDIA_PORT,
// folder from MEDIA_DATA (default target/media).
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const port = Number(process.env.MEDIA_PORT || 80);
const folder = path.resolve(process.env.MEDIA_DATA || path.join(__dirname, '..', '..', 'target', 'media'));
fs.mkdirSync(folder, { recursive: true });

http.createServer((req, res) => {
  const m = /^\/pictures\/([^/]+)$/.exec(req.url.split('?')[0]);
  const file = m && path.join(folder, path.basename(decodeURIComponent(m[1])));
  console.log(req.method + ' ' + req.url);
  if (!file) {
    res.writeHead(404);
    return res.end();
  }
  if (req.method === 'PUT') {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => {
      fs.writeFileSync(file, Buffer.concat(chunks));
      res.writeHead(200);
      res.end();
    });
  } else if (fs.existsSync(file)) {
    const ext = path.extname(file).toLowerCase();
    res.writeHead(200, { 'Content-Type': ext === '.png' ? 'image/png' : 'image/jpeg' });
    res.end(fs.readFileSync(file));
  } else {
    res.writeHead(404);
    res.end();
  }
}).listen(port, '127.0.0.1', () => console.log('media stand-in on 127.0.0.1:' + port));
