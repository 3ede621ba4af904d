// Stand-in for the court camera device (reached by the app as http://<name>.ddns.net:3000):
// it keeps each user's recording in memory. POST /camerapi/:email/record starts one (JSON body,
// "duration" in milliseconds); GET /camerapi/:email/stop, /remove and /upload act on it;
// GET /camerapi/:email reads it. Answers are 200 with the recording as JSON, 404 when the user
// has no recording. The Host header is ignored. Node built-ins only; port from CAMERA_PORT.
'use strict';
const http = require('http');

const port = Number(process.env.CAMERA_PORT || 3000);
const recordings = new Map(); // email -> {email, state, duration, started, startedAt, endedAt}

// A recording whose booked time is over has stopped by itself.
function current(email) {
  const rec = recordings.get(email);
  if (rec && rec.state === 'recording' && Date.now() - rec.startedAt >= rec.duration) {
    rec.state = 'stopped';
    rec.endedAt = rec.startedAt + rec.duration;
  }
  return rec;
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  const m = /^\/camerapi\/([^/]+)(?:\/(record|stop|remove|upload))?\/?$/.exec(req.url.split('?')[0]);
  if (!m) return send(res, 404, { error: 'not found' });
  const email = decodeURIComponent(m[1]);
  const command = m[2];
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    console.log(req.method + ' ' + req.url);
    if (command === 'record') {
      if (req.method !== 'POST') return send(res, 405, { error: 'POST only' });
      let data;
      try {
        data = JSON.parse(body);
      } catch (e) {
        return send(res, 400, { error: 'body is not JSON' });
      }
      const duration = Number(data.duration);
      if (!(duration > 0)) return send(res, 400, { error: 'no duration' });
      const rec = { email, state: 'recording', duration, started: data.started || null,
        startedAt: Date.now(), endedAt: null };
      recordings.set(email, rec);
      return send(res, 200, rec);
    }
    if (req.method !== 'GET') return send(res, 405, { error: 'GET only' });
    const rec = current(email);
    // Removed or uploaded recordings stay readable, but there is nothing left to command.
    if (!rec || (command && rec.state !== 'recording' && rec.state !== 'stopped')) {
      return send(res, 404, { error: 'no recording for ' + email });
    }
    if (command) {
      if (rec.state === 'recording') rec.endedAt = Date.now();
      rec.state = { stop: 'stopped', remove: 'removed', upload: 'uploaded' }[command];
    }
    send(res, 200, rec);
  });
}).listen(port, '127.0.0.1', () => {
  console.log('Court camera stand-in on http://127.0.0.1:' + port);
});
