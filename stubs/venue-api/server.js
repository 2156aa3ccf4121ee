// Stand-in for the venue REST API (the club service that VenueRestHandler and ServiceHandler call).
// Plain Node.js, no packages. Serves club configurations ("{host}" in them becomes this server),
// web content, logins that issue HS256 JWTs it signs and later checks, profiles, password resets,
// address configurations, customers, messages, home elements, vouchers, sellables and the
// customers' wallets, on its own data seeded from a data file.
// Start: node stubs/venue-api/server.js [port] [data file]   (or VENUE_API_PORT / VENUE_API_DATA);
// defaults 18080 and data.json beside this file. Listens on 127.0.0.1 only.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || process.env.VENUE_API_PORT || 18080);
const read = (file) => JSON.parse(fs.readFileSync(path.resolve(__dirname, file), 'utf8'));
// A data file may name another one in "extends" and replace some of its keys.
let db = read(process.argv[3] || process.env.VENUE_API_DATA || 'data.json');
if (db.extends) db = Object.assign(read(db.extends), db);

const b64 = (data) => Buffer.from(data).toString('base64url');
const sign = (text) => crypto.createHmac('sha256', db.secret).update(text).digest('base64url');

function issueToken(customer) {
  const now = Math.floor(Date.now() / 1000);
  const unsigned = b64(JSON.stringify({ alg: 'HS256', typ: 'JWT' })) + '.'
      + b64(JSON.stringify({ sub: customer.id, email: customer.email, iat: now, exp: now + 30 * 86400 }));
  return { token: unsigned + '.' + sign(unsigned), customerId: customer.id };
}

// The customer whose valid JWT the request carries, or null.
function authorized(req) {
  const m = /^Bearer (.+)\.(.+)\.(.+)$/.exec(req.headers.authorization || '');
  if (!m) return null;
  const expected = Buffer.from(sign(m[1] + '.' + m[2]));
  const given = Buffer.from(m[3]);
  if (expected.length !== given.length || !crypto.timingSafeEqual(expected, given)) return null;
  let claims;
  try { claims = JSON.parse(Buffer.from(m[2], 'base64url').toString()); } catch (e) { return null; }
  if (!(claims.exp > Date.now() / 1000)) return null;
  return db.customers.find((c) => c.id === claims.sub) || null;
}

const userByEmail = (email) => db.users.find((u) => u.email.toLowerCase() === String(email).toLowerCase());
const customerOf = (user) => db.customers.find((c) => c.id === user.customerId);

function newCustomer(fields) {
  const customer = Object.assign({ id: Math.max(0, ...db.customers.map((c) => c.id)) + 1,
    events: [], products: [], vouchers: [] }, fields);
  db.customers.push(customer);
  return customer;
}

// Messages are dated from the start, so every answer gives a message the same sent time.
const started = Date.now();
const pad = (n) => String(n).padStart(2, '0');
const utc = (d) => `${d.getUTCFullYear()}-${pad(d.getUTCMonth() + 1)}-${pad(d.getUTCDate())} `
    + `${pad(d.getUTCHours())}:${pad(d.getUTCMinutes())}:${pad(d.getUTCSeconds())}`;

// The customer's season cards grouped by organizer: their own cards (lendable) and the cards lent
// to them.
function seasons(customer) {
  const groups = new Map();
  for (const card of db.seasoncards) {
    const own = card.ownerId === customer.id;
    if (!own && card.lentTo !== customer.email) continue;
    if (!groups.has(card.organizerName)) {
      groups.set(card.organizerName, { organizerName: card.organizerName, name: card.season, seasoncards: [] });
    }
    groups.get(card.organizerName).seasoncards.push(
        { id: card.id, name: card.name, seat: card.seat, lendable: own, lentTo: card.lentTo });
  }
  return [...groups.values()];
}

const routes = [
  ['GET', /^\/api\/clubconfigurations$/, (req) => [200,
    JSON.parse(JSON.stringify(db.clubs).replaceAll('{host}', `http://${req.headers.host}/`))]],
  ['GET', /^\/api\/webcontent\/(\w+)$/, (req, m) => db.webcontent[m[1]]
    ? [200, Object.assign({ label: m[1] }, db.webcontent[m[1]])] : [404]],
  ['POST', /^\/api\/login\/email$/, (req, m, body) => {
    const user = userByEmail(body.email);
    return user && user.password === body.password ? [200, issueToken(customerOf(user))] : [401];
  }],
  ['POST', /^\/api\/login\/social$/, (req, m, body) => {
    const user = body.loginType === 'GOOGLE' && db.users.find((u) => u.googleId && u.googleId === body.token);
    return user ? [200, issueToken(customerOf(user))] : [401];
  }],
  ['POST', /^\/api\/login\/guest$/, () => [200, issueToken(newCustomer({ firstname: 'Guest', guest: true }))]],
  ['POST', /^\/api\/profile$/, (req, m, body) => {
    if (!body.email || !body.password) return [400];
    if (userByEmail(body.email)) return [409];
    const customer = newCustomer({ email: body.email, firstname: body.firstname, lastname: body.lastname });
    db.users.push({ email: body.email, password: body.password, customerId: customer.id });
    return [200, issueToken(customer)];
  }],
  ['POST', /^\/api\/password\/reset$/, (req, m, body) => {
    const user = userByEmail(body.email);
    if (!user) return [404];
    user.password = crypto.randomBytes(6).toString('hex');
    console.log(`mail to ${user.email}: your new password is ${user.password}`);
    return [204];
  }],
  ['GET', /^\/api\/addressconfigurations$/, () => [200, db.addressConfigurations]],
  ['GET', /^\/api\/homeelements$/, () => [200, db.homeElements]],
  ['GET', /^\/api\/vouchers$/, () => [200, db.vouchers]],
  ['GET', /^\/api\/sellablecategories$/, () => [200, db.sellableCategories]],
  ['GET', /^\/api\/sellables$/, (req, m, body, query) => [200, db.sellables.filter((s) =>
    !query.get('categoryId') || String(s.categoryId) === query.get('categoryId'))]],
  // Everything below needs a valid JWT.
  ['GET', /^\/api\/token\/validate$/, () => [204], true],
  ['GET', /^\/api\/customers\/(\d+)$/, (req, m, body, query, customer) => Number(m[1]) === customer.id
    ? [200, { id: customer.id, firstname: customer.firstname, lastname: customer.lastname, email: customer.email }]
    : [403], true],
  ['GET', /^\/api\/messages$/, (req, m, body, query) => {
    const from = query.get('from') || '', to = query.get('to') || '9999';
    return [200, db.messages.map((msg) => ({ title: msg.title, body: msg.body,
      sentTime: utc(new Date(started - msg.sentDaysAgo * 86400000)) }))
        .filter((msg) => msg.sentTime >= from && msg.sentTime <= to)];
  }, true],
  ['GET', /^\/api\/wallet$/, (req, m, body, query, customer) => [200, {
    allEvents: db.events, events: customer.events, seasons: seasons(customer),
    products: customer.products.filter((p) => p.quantity > 0), vouchers: customer.vouchers }], true],
  ['POST', /^\/api\/redeem$/, (req, m, body, query, customer) => {
    const lines = (body.products || []).map((line) => [line, customer.products.find((p) => p.id === line.id)]);
    if (!lines.length || lines.some(([line, p]) => !p || !(line.quantity > 0) || line.quantity > p.quantity)) {
      return [400, false];
    }
    lines.forEach(([line, p]) => { p.quantity -= line.quantity; });
    customer.products = customer.products.filter((p) => p.quantity > 0);
    return [200, true];
  }, true],
  ['POST', /^\/api\/seasoncards\/(\d+)\/lend$/, (req, m, body, query, customer) => {
    const card = db.seasoncards.find((c) => c.id === Number(m[1]) && c.ownerId === customer.id);
    const user = userByEmail(body.email || '');
    if (!card || !user || user.customerId === customer.id) return [404];
    if (card.lentTo) return [409];
    card.lentTo = user.email;
    return [204];
  }, true],
  ['POST', /^\/api\/seasoncards\/(\d+)\/reclaim$/, (req, m, body, query, customer) => {
    const card = db.seasoncards.find((c) => c.id === Number(m[1]) && c.ownerId === customer.id);
    if (!card || !card.lentTo) return [404];
    card.lentTo = null;
    return [204];
  }, true],
];

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    let answer = [404];
    for (const [method, pattern, handle, needsToken] of routes) {
      const m = pattern.exec(url.pathname);
      if (!m || method !== req.method) continue;
      const customer = needsToken ? authorized(req) : null;
      if (needsToken && !customer) { answer = [401]; break; }
      let body = {};
      try { body = raw ? JSON.parse(raw) : {}; } catch (e) { answer = [400]; break; }
      answer = handle(req, m, body, url.searchParams, customer);
      break;
    }
    const [status, payload] = answer;
    console.log(`${req.method} ${req.url} -> ${status}`);
    res.writeHead(status, payload === undefined ? {} : { 'Content-Type': 'application/json' });
    res.end(payload === undefined ? undefined : JSON.stringify(payload));
  });
}).listen(port, '127.0.0.1', () => console.log(`venue API stand-in on 127.0.0.1:${port}`));
