// Stand-in for the Privatra payment backend (a payment service, not rebuilt): a plain server that
// answers every REST call and channel event the SDK uses, computed from the request and its own
// in-memory state. HTTPS (TLS 1.2) and the Phoenix-channels websocket on one loopback port.
// - Token API under /v1/: signs the SDK's CSR with its test CA (ca/, the app's raw CA resources
//   hold the same CA), checks the HTTP signatures of registered calls, keeps clients, wallets,
//   cards, sessions, orders and notifications.
// - Channel socket at /socket/websocket?jwt=...: join on the JWT's topic, heartbeat, ping/pong,
//   acks, signed_tx; pushes charge, order, notification, message, token_burned,
//   merchant_token_update, merchant_token_confirmation_request, signature (cached_events on join).
// - Vending ("BlueBuy") REST under /api/ for VendingMachineRestClient.
// - /control/ lets a run push an order, a charge or any event and read the state.
// Start: node stubs/privatra-backend/server.js [port]   (needs `ws` from npm and the openssl CLI)
'use strict';
const https = require('https');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { execFileSync } = require('child_process');
const { WebSocketServer } = require('ws');

const PORT = Number(process.argv[2] || 18443);
const CA = path.join(__dirname, 'ca');
const pem = (name) => fs.readFileSync(path.join(CA, name), 'utf8');
const BASE = `https://127.0.0.1:${PORT}`;
const JWT_KEY = crypto.randomBytes(32);

const clients = {};   // certificate id -> {certificateId, privatraId, certificate, publicKey}
const wallets = {};   // privatra id -> wallet
const orders = {};    // code -> order
const machines = {};  // vending session uuid -> session
let lastNotificationId = 0;
const newId = () => crypto.randomUUID();

// ---- helpers ------------------------------------------------------------------------------

function send(res, status, body) {
  const text = body === undefined ? '' : JSON.stringify(body);
  console.log(`${res.req.method} ${res.req.url} -> ${status}${status >= 400 ? ' ' + text : ''}`);
  // no kept-alive connections: a client that reuses one the server is closing sends its POST twice
  res.writeHead(status, { 'Content-Type': 'application/json', Connection: 'close' });
  res.end(text);
}

const error = (res, status, code) => send(res, status, { errors: [{ code }] });
const b64url = (buf) => Buffer.from(buf).toString('base64url');

function jwtFor(wallet) {
  const head = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const body = b64url(JSON.stringify({ sub: wallet.privatraId, topic: wallet.topic, iat: Math.floor(Date.now() / 1000) }));
  const sig = b64url(crypto.createHmac('sha256', JWT_KEY).update(`${head}.${body}`).digest());
  return `${head}.${body}.${sig}`;
}

function verifyJwt(jwt) {
  const [head, body, sig] = String(jwt).split('.');
  if (!sig) return null;
  const expected = b64url(crypto.createHmac('sha256', JWT_KEY).update(`${head}.${body}`).digest());
  if (sig !== expected) return null;
  return JSON.parse(Buffer.from(body, 'base64url').toString());
}

// Signs a PEM CSR with the intermediate CA; openssl also checks the CSR's own signature.
function signCsr(csr) {
  const text = csr.includes('-----BEGIN') ? csr
    : `-----BEGIN CERTIFICATE REQUEST-----\n${csr.replace(/\s/g, '')}\n-----END CERTIFICATE REQUEST-----\n`;
  return execFileSync('openssl', ['x509', '-req', '-CA', path.join(CA, 'intermediate.pem'),
    '-CAkey', path.join(CA, 'intermediate.key'), '-set_serial', '0x' + crypto.randomBytes(8).toString('hex'),
    '-days', '3650'], { input: text, stdio: ['pipe', 'pipe', 'pipe'] }).toString();
}

function registerClient(csr) {
  const certificate = signCsr(csr);
  const client = { certificateId: newId(), privatraId: newId(), certificate,
    publicKey: new crypto.X509Certificate(certificate).publicKey };
  clients[client.certificateId] = client;
  return client;
}

// Verifies a signed request: Authorization "Signature keyId=..,signature="..",created=.." over
// request target, created, host and digest; the digest must match the body. Returns the client.
function signedClient(req, body) {
  const auth = req.headers.authorization || '';
  if (!auth.startsWith('Signature ')) return null;
  const field = (name) => (auth.match(new RegExp(`${name}="?([^",]*)"?`)) || [])[1];
  const client = clients[field('keyId')];
  if (!client) return null;
  const digest = req.headers.digest;
  const lines = [`(request-target): ${req.method.toLowerCase()} ${req.url.replace(/\?$/, '')}`,
    `(created): ${field('created')}`, `host: ${req.headers.host}`];
  if (digest) {
    if (digest !== 'sha-256=' + crypto.createHash('sha256').update(body).digest('base64')) return null;
    lines.push(`digest: ${digest}`);
  }
  const data = Buffer.from(lines.join('\n'));
  const signature = Buffer.from(field('signature') || '', 'base64');
  const key = client.publicKey;
  const ok = key.asymmetricKeyType === 'ec'
    ? crypto.verify('sha512', data, key, signature)
    : crypto.verify('sha512', data, { key, padding: crypto.constants.RSA_PKCS1_PSS_PADDING,
      saltLength: crypto.constants.RSA_PSS_SALTLEN_AUTO }, signature);
  return ok ? client : null;
}

function newCard(wallet, name) {
  const card = { id: newId(), name, state: 'active', contract_id: `contract-${Object.keys(wallet.cards).length + 1}`,
    currency: 'EUR', balance: 5000 };
  wallet.cards[card.id] = card;
  return card;
}

function newWallet(client, secret, migrationCode) {
  const wallet = { privatraId: client.privatraId, certificateId: client.certificateId, secret,
    migrationCode: migrationCode || null, topic: `wallet:${client.privatraId}`, cards: {},
    tokens: {}, sessions: [], approvals: [], payments: [], merchantTokens: [], acks: [],
    notificationAcks: [], signedTx: [], pongs: 0, joins: 0, events: [], claims: [], deleted: false };
  newCard(wallet, 'Club card');
  wallets[wallet.privatraId] = wallet;
  return wallet;
}

// ---- channel ------------------------------------------------------------------------------

const sockets = new Set(); // {ws, wallet, joined}

// Pushes an event to the wallet's joined sockets; events with meta.id are kept until acked and
// sent again as cached_events on the next join.
function pushEvent(wallet, event, payload) {
  if (event !== 'ping' && event !== 'signature') {
    payload = { meta: { id: ++lastNotificationId }, ...payload };
    wallet.events.push({ event, payload });
  }
  for (const s of sockets) {
    if (s.wallet === wallet && s.joined) {
      s.ws.send(JSON.stringify({ topic: wallet.topic, event, payload, ref: null }));
    }
  }
  return payload;
}

function onChannelMessage(s, text) {
  let msg;
  try { msg = JSON.parse(text); } catch (e) { return; }
  const reply = (status, response = {}) => s.ws.send(JSON.stringify(
    { topic: msg.topic, event: 'phx_reply', payload: { status, response }, ref: msg.ref }));
  const wallet = s.wallet;
  if (msg.topic === 'phoenix' && msg.event === 'heartbeat') return reply('ok');
  if (msg.event === 'phx_join') {
    if (msg.topic !== wallet.topic || wallet.deleted) return reply('error', { reason: 'unauthorized' });
    s.joined = true;
    wallet.joins++;
    reply('ok');
    const last = Number((msg.payload || {}).last_notification_id || 0);
    const missed = wallet.events.filter((e) => e.payload.meta.id > last && !wallet.acks.includes(e.payload.meta.id));
    if (missed.length) {
      s.ws.send(JSON.stringify({ topic: wallet.topic, event: 'cached_events',
        payload: { events: missed.map((e) => [e.event, e.payload]) }, ref: null }));
    }
    return;
  }
  if (!s.joined || msg.topic !== wallet.topic) return reply('error', { reason: 'not joined' });
  const payload = msg.payload || {};
  switch (msg.event) {
    case 'phx_leave':
      s.joined = false;
      return reply('ok');
    case 'ack_notifications':
      wallet.acks.push(...(payload.notification_ids || []));
      return reply('ok');
    case 'pong':
      wallet.pongs++;
      return reply('ok');
    case 'signed_tx': {
      const tx = { ...payload };
      const token = wallet.tokens[(wallet.pendingSignatures || {})[payload.bc_tx_id]];
      if (payload.result === 'ok' && token) {
        const key = clients[wallet.certificateId].publicKey;
        const data = Buffer.from([payload.bc_tx_id, token.request.bc_tx_time, token.request.merchant_name,
          token.request.total_amount, token.request.currency, token.request.currency_symbol].join(';'));
        tx.verified = crypto.verify('sha256', data, key, Buffer.from(payload.signature, 'base64'));
      }
      wallet.signedTx.push(tx);
      return reply('ok');
    }
    default:
      return reply('error', { reason: 'unknown event' });
  }
}

// ---- token REST ---------------------------------------------------------------------------

function webUrl(wallet, what) {
  return `${BASE}/web/${what}?wallet=${wallet.privatraId}`;
}

function menuSection(label, wallet, card) {
  const items = {
    info: JSON.stringify({ label: 'Balance', value: card ? `${card.balance / 100} ${card.currency}` : `${Object.keys(wallet.cards).length} cards` }),
    portal: JSON.stringify({ label: 'Portal', url: webUrl(wallet, 'portal') }),
  };
  return JSON.stringify({ label, privatra_id: wallet.privatraId, reference: card ? card.id : null,
    currency: card ? card.currency : null, contract_id: card ? card.contract_id : null,
    items, items_order: Object.keys(items) });
}

function walletBody(wallet) {
  return { cards: Object.values(wallet.cards), new_card_url: webUrl(wallet, 'new_card'),
    webview_url: webUrl(wallet, 'wallet'), new_webview_url: webUrl(wallet, 'new_wallet'),
    show_default_card: true, show_card_settings_icon: true, enable_extended_custom_text_provider: false };
}

function tokenApi(req, res, route, query, body, json) {
  const m = req.method;
  if (m === 'POST' && route === 'clients') {
    if (!json.csr) return error(res, 422, 'csr_missing');
    let client;
    try { client = registerClient(json.csr); } catch (e) { return error(res, 422, 'csr_invalid'); }
    client.anonHostUserId = json.anon_host_user_id;
    client.sdkHost = req.headers['x-sdk-host'];
    return send(res, 201, { privatra_id: client.privatraId, certificate_id: client.certificateId });
  }
  const certMatch = route.match(/^certificates\/(.+)$/);
  if (m === 'GET' && certMatch) {
    const client = clients[certMatch[1]];
    if (!client) return error(res, 404, 'certificate_not_found');
    return send(res, 200, { privatra_id: client.privatraId, certificate_id: client.certificateId, certificate: client.certificate });
  }
  // every other call is signed with the client certificate's key
  const client = signedClient(req, body);
  if (!client) return error(res, 401, 'invalid_signature');
  if (m === 'GET' && route === 'mode_select') return send(res, 200, { mode: 'signature' });
  if (m === 'POST' && route === 'key_rotation') {
    const next = registerClient(json.csr);
    next.privatraId = client.privatraId;
    const w = wallets[client.privatraId];
    if (w) w.certificateId = next.certificateId;
    return send(res, 201, { privatra_id: next.privatraId, certificate_id: next.certificateId, certificate: next.certificate });
  }
  if (m === 'POST' && route === 'wallet') {
    if (!json.secret) return error(res, 422, 'secret_missing');
    const wallet = newWallet(client, json.secret, json.migration_code);
    return send(res, 201, { access_token: jwtFor(wallet), privatra_id: wallet.privatraId });
  }
  const wallet = wallets[client.privatraId];
  if (!wallet || wallet.deleted) return error(res, 404, 'wallet_not_found');
  const cardMatch = route.match(/^cards\/(.+)$/);
  const card = cardMatch && wallet.cards[cardMatch[1]];
  switch (`${m} ${cardMatch ? 'cards/:id' : route}`) {
    case 'GET wallet':
      wallet.pinEntryMode = query.get('pin_entry_mode');
      return send(res, 200, walletBody(wallet));
    case 'PUT wallet':
      if (json.prev_secret !== wallet.secret) return error(res, 422, 'invalid_secret');
      wallet.secret = json.new_secret;
      return send(res, 200, {});
    case 'DELETE wallet':
      wallet.deleted = true;
      for (const s of sockets) if (s.wallet === wallet) s.ws.close();
      return send(res, 200, {});
    case 'GET cards/:id':
      return card ? send(res, 200, card) : error(res, 404, 'card_not_found');
    case 'DELETE cards/:id':
      if (!card) return error(res, 404, 'card_not_found');
      delete wallet.cards[card.id];
      return send(res, 200, {});
    case 'POST sessions': {
      const c = wallet.cards[json.card_id];
      if (!c) return error(res, 404, 'card_not_found');
      if (json.secret !== wallet.secret) return error(res, 422, 'invalid_secret');
      const issue = () => {
        const barcode = crypto.randomInt(1e11, 1e12).toString();
        wallet.tokens[barcode] = { cardId: c.id, issued: new Date().toISOString() };
        return { barcode, shortcode: barcode.slice(-6) };
      };
      const current = json.current && json.current !== 'new' && wallet.tokens[json.current]
        ? { barcode: json.current, shortcode: json.current.slice(-6) } : issue();
      const offline = [issue(), issue(), issue()];
      wallet.sessions.push({ cardId: c.id, current: current.barcode, usedTokens: json.used_tokens,
        storedBarcodes: json.stored_barcodes });
      return send(res, 201, { current, offline, unread_messages: 0, webview_url: webUrl(wallet, `cards/${c.id}`),
        privatra_id: wallet.privatraId });
    }
    case 'POST orders/approve':
    case 'POST orders/pay': {
      const order = orders[json.code];
      if (!order || order.wallet !== wallet) return error(res, 404, 'order_not_found');
      if (order.state !== 'PENDING') return error(res, 422, 'order_closed');
      const decision = { code: json.code, tip_amount: json.tip_amount, state: json.state, token: json.token };
      order.state = json.state === 'CANCELLED' ? 'CANCELLED' : 'APPROVED';
      (route === 'orders/pay' ? wallet.payments : wallet.approvals).push(decision);
      if (order.state === 'APPROVED') {
        pushEvent(wallet, 'charge', { status: 'success', amount: order.amount,
          currency: order.currency, currency_symbol: order.currency_symbol, merchant_name: order.merchant_name, card_id: order.card_id });
      }
      return send(res, 200, { status: order.state.toLowerCase(), message: `order ${order.order_id} ${order.state.toLowerCase()}` });
    }
    case 'POST merchant_tokens/confirm': {
      const token = wallet.merchantTokens.find((t) => t.merchant_token === json.merchant_token);
      if (!token) return error(res, 404, 'merchant_token_not_found');
      token.state = json.state;
      pushEvent(wallet, 'merchant_token_update', { card_id: token.card_id, header_message: token.merchant_name,
        footer_message: `Merchant token ${json.state}`, state: json.state });
      return send(res, 200, {});
    }
    case 'POST qr_code':
      wallet.claims.push({ qr_code: json.qr_code, mini_app: req.headers['x-mini-app-id'] || null });
      return send(res, 200, { url: webUrl(wallet, `qr/${encodeURIComponent(json.qr_code || '')}`), message: 'qr code accepted' });
    case 'POST card-requests':
    case 'POST wallet/loyalty_claim': {
      const token = newId();
      wallet.claims.push({ route, token });
      return send(res, 201, route === 'card-requests' ? { card_request_token: token } : { loyalty_claim_token: token });
    }
    case 'GET vas_webview/discover':
    case 'GET vas_webview/timeline':
    case 'GET vas_webview/payment_success/current':
      return send(res, 200, { url: webUrl(wallet, route.replace('vas_webview/', '')) });
    case 'GET onboarding':
      return send(res, 200, { url: `${webUrl(wallet, 'onboarding')}&callback_url=${encodeURIComponent(query.get('callback_url') || '')}` });
    case 'GET wallet/menus':
      return send(res, 200, { wallet: menuSection('Wallet', wallet), cards: Object.values(wallet.cards).map((c) => menuSection(c.name, wallet, c)) });
    case 'GET wallet/menu': {
      const c = wallet.cards[query.get('card_id')];
      return send(res, 200, c ? { wallet: menuSection('Wallet', wallet), card: menuSection(c.name, wallet, c) } : { wallet: menuSection('Wallet', wallet) });
    }
    case 'GET tutorial':
      return send(res, 200, { pagination_indicator_primary_color: '#1565C0', pagination_indicator_secondary_color: '#BBDEFB',
        pages: [{ title: 'Pay with your card', message: 'Show the barcode at the till.', primary_button: JSON.stringify({ title: 'Next', action: 'next' }) },
          { title: 'Approve payments', message: 'Confirm orders in the app.', primary_button: JSON.stringify({ title: 'Done', action: 'skip' }) }] });
    default:
      break;
  }
  const portal = route.match(/^portal\/(.*)$/);
  if (m === 'GET' && portal) {
    return send(res, 200, { url: `${webUrl(wallet, `portal/${portal[1]}`)}&card_id=${query.get('card_id') || ''}` });
  }
  const appSwitch = route.match(/^appswitch\/host\/(.+)$/);
  if (m === 'GET' && appSwitch) return send(res, 200, { name: appSwitch[1], url: `${BASE}/retailers/${appSwitch[1]}` });
  const notification = wallet.notifications && wallet.notifications[route];
  if (m === 'POST' && notification) {
    notification.ack = json.ack;
    wallet.notificationAcks.push({ path: route, ack: json.ack });
    return send(res, 200, {});
  }
  return error(res, 404, 'not_found');
}

// ---- control (for runs and tests) ---------------------------------------------------------

function control(req, res, route, json) {
  const list = Object.values(wallets).filter((w) => !w.deleted);
  const wallet = json.privatra_id ? wallets[json.privatra_id] : list[list.length - 1];
  if (route === 'state') {
    return send(res, 200, { wallets: Object.values(wallets).map((w) => ({ ...w, tokens: Object.keys(w.tokens),
      online: [...sockets].filter((s) => s.wallet === w && s.joined).length })),
      orders: Object.values(orders).map((o) => ({ ...o, wallet: o.wallet.privatraId })), vending: machines });
  }
  if (!wallet) return error(res, 404, 'wallet_not_found');
  const cardId = json.card_id || Object.keys(wallet.cards)[0];
  const base = { amount: json.amount || 250, currency: 'EUR', currency_symbol: '€', merchant_name: json.merchant_name || 'Club shop', card_id: cardId };
  switch (route) {
    case 'order': {
      const order = { ...base, order_id: newId(), code: crypto.randomBytes(4).toString('hex'), accept_tips: !!json.accept_tips,
        transaction_type: json.transaction_type || 'pos', state: 'PENDING', wallet };
      orders[order.code] = order;
      const { state, wallet: _w, ...payload } = order;
      return send(res, 201, pushEvent(wallet, 'order', payload));
    }
    case 'charge':
      return send(res, 201, pushEvent(wallet, 'charge', { ...base, status: json.status || 'success' }));
    case 'merchant_token': {
      const token = { merchant_token: newId(), card_id: cardId, merchant_name: base.merchant_name, state: 'pending' };
      wallet.merchantTokens.push(token);
      return send(res, 201, pushEvent(wallet, 'merchant_token_confirmation_request',
        { ...base, merchant_token: token.merchant_token }));
    }
    case 'notification': {
      const id = newId();
      wallet.notifications = wallet.notifications || {};
      const callbackPath = `notifications/${id}/ack`;
      wallet.notifications[callbackPath] = { id };
      return send(res, 201, pushEvent(wallet, 'notification', { title: json.title || 'Amount changed',
        body: json.body || 'Please confirm the new amount.', card_id: cardId, type: json.type || 'info', callback_path: callbackPath }));
    }
    case 'signature': {
      const barcode = json.barcode || Object.keys(wallet.tokens)[0];
      const request = { bc_tx_id: newId(), bc_tx_time: Date.now(), merchant_name: base.merchant_name,
        total_amount: base.amount, currency: 'EUR', currency_symbol: '€', barcode, token_gid: newId() };
      if (wallet.tokens[barcode]) wallet.tokens[barcode].request = request;
      wallet.pendingSignatures = { ...wallet.pendingSignatures, [request.bc_tx_id]: barcode };
      return send(res, 201, pushEvent(wallet, 'signature', request));
    }
    case 'event':
      return send(res, 201, pushEvent(wallet, json.event, json.payload || {}));
    default:
      return error(res, 404, 'not_found');
  }
}

// ---- vending REST -------------------------------------------------------------------------

const PRODUCTS = [{ id: 1, name: 'Water', price: 150 }, { id: 2, name: 'Energy bar', price: 250 }, { id: 3, name: 'Protein shake', price: 400 }];
const text64 = (s) => Buffer.from(s).toString('base64');
const untext64 = (s) => Buffer.from(String(s || ''), 'base64').toString();

// Machine packets are text: the welcome packet, "SELECT <product id>" and "DROPPED <id>" or
// "FAILED <id>"; the answers for the machine are "SESSION <uuid>", "VEND <id>" and "END <uuid>".
function vending(req, res, route, query) {
  const session = machines[query.get('session_uuid')];
  const product = (id) => PRODUCTS.find((p) => p.id === Number(id));
  const finalize = () => {
    if (!session.product) return send(res, 200, { error: 'no_product_selected' });
    if (!query.get('token') || !query.get('barcode')) return send(res, 200, { error: 'payment_missing' });
    session.paid = { token: query.get('token'), barcode: query.get('barcode') };
    return send(res, 200, { payload: text64(`VEND ${session.product.id}`) });
  };
  switch (route) {
    case 'get_vending_machine':
      return send(res, 200, { currency: 'EUR', products: PRODUCTS });
    case 'start_session': {
      const uuid = newId();
      machines[uuid] = { bleSsid: query.get('ble_ssid'), welcome: untext64(query.get('payload')) };
      return send(res, 200, { session_uuid: uuid, payload: text64(`SESSION ${uuid}`) });
    }
  }
  if (!session) return send(res, 200, { error: 'unknown_session' });
  switch (route) {
    case 'start_purchase_products':
    case 'initialize_payment': {
      const id = route === 'initialize_payment' ? untext64(query.get('payload')).replace('SELECT ', '') : query.get('product_id');
      session.product = product(id);
      return send(res, 200, session.product ? { product: session.product } : { error: 'unknown_product' });
    }
    case 'finalize_payment':
    case 'finalize_purchase_products':
      return finalize();
    case 'end_session':
      session.result = untext64(query.get('payload'));
      return send(res, 200, { payload: text64(`END ${query.get('session_uuid')}`) });
    default:
      return send(res, 404, { error: 'not_found' });
  }
}

// ---- server -------------------------------------------------------------------------------

const server = https.createServer({
  key: pem('server.key'), cert: pem('server.pem') + pem('intermediate.pem'),
  minVersion: 'TLSv1.2', maxVersion: 'TLSv1.2', requestCert: true, rejectUnauthorized: false,
  ca: [pem('root.pem'), pem('intermediate.pem')],
}, (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks);
    const url = new URL(req.url.replace(/\/{2,}/g, '/'), BASE);
    let json = {};
    try { json = body.length ? JSON.parse(body) : {}; } catch (e) { return error(res, 400, 'invalid_json'); }
    const p = url.pathname;
    try {
      if (p.startsWith('/v1/')) return tokenApi(req, res, p.slice(4), url.searchParams, body, json);
      if (p.startsWith('/control/')) return control(req, res, p.slice(9), json);
      if (p.startsWith('/api/')) return vending(req, res, p.slice(5), url.searchParams);
      if (p.startsWith('/web/')) return send(res, 200, { page: p });
      return error(res, 404, 'not_found');
    } catch (e) {
      console.error(e);
      return error(res, 500, 'internal_error');
    }
  });
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, BASE);
  const claims = url.pathname === '/socket/websocket' && verifyJwt(url.searchParams.get('jwt'));
  const wallet = claims && wallets[claims.sub];
  if (!wallet || wallet.deleted) {
    socket.end('HTTP/1.1 403 Forbidden\r\n\r\n');
    return;
  }
  wss.handleUpgrade(req, socket, head, (ws) => {
    const s = { ws, wallet, joined: false, locale: url.searchParams.get('locale'),
      clientCertificate: req.socket.getPeerCertificate && req.socket.getPeerCertificate().subject ? req.socket.authorized : false };
    sockets.add(s);
    ws.on('message', (data) => onChannelMessage(s, data.toString()));
    ws.on('close', () => sockets.delete(s));
  });
});

// the backend pings joined channels; the SDK answers with pong
setInterval(() => {
  for (const s of sockets) if (s.joined) pushEvent(s.wallet, 'ping', { timestamp: Date.now() });
}, 30000).unref();

server.listen(PORT, '127.0.0.1', () => console.log(`privatra backend stand-in on ${BASE}`));
