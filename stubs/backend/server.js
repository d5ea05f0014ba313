'use strict';
/*
 * Stand-in for the app's REST backend (Config.devStatus.url), for local runs and tests.
 * It keeps all state in memory (users, tokens, memberships, settings, vouchers, logs) and
 * computes every answer from that state and the request; nothing survives a restart.
 * It answers every call src/main/java/com/eldelin/Api.java makes the way the app's code reads
 * it: every answer is HTTP 200 with one JSON object, errors are
 * {"error":{"code":<int>,"message":"..."}}, writes are read as URL-encoded forms whatever the
 * Content-Type says, and the token is the raw `access_token` query parameter.
 *
 * Usage: node stubs/backend/server.js [port]     (or PORT=...; default 8089)
 * MIN_APP_VERSION=<version>: GET /me asks apps below that version (read from the User-Agent,
 * "Eldelin/<versionName> (...)") to update; unset, no update is asked for.
 * App base URL: http://127.0.0.1:<port>/v1
 * Also served: /media/<name> (placeholder PNG), /poll/<cardId> (poll page calling
 * window.eldelin.app.close), /pages/<name> (terms, websites, offer links) and
 * GET /_debug/state (test support: users with pending phone codes, statistics, locations,
 * forgot-password requests).
 * Node.js 20, built-in modules only.
 */
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');

const HOST = '127.0.0.1';
const PORT = parseInt(process.argv[2] || process.env.PORT || '8089', 10);
const MIN_APP_VERSION = process.env.MIN_APP_VERSION || '';
const TOKEN_DAYS = 30;

// ---------------------------------------------------------------------------------------------
// Seed data. Media are names (served from /media/<name>.png); URLs starting with "/" are made
// absolute against this server when sent. Every business's card is `card`; a card covers all
// businesses that name it.
// ---------------------------------------------------------------------------------------------
const SEED_USERS = [
  { email: 'seed@example.com', password: 'password1', first_name: 'Seed', last_name: 'User',
    gender: 'female', birthday: '1990-1-5', country: 'ee', language: 'en',
    phone_country: '372', phone_number: '5551234', phone_verified: true, email_verified: true },
];

const CARDS = [
  { id: 101, type: 'automatic', name: 'Aroma Club', description: 'Collect stamps with every coffee.',
    group: 'Member', prefix: 'AC', token: 'card-aroma', logo: 'aroma-card',
    terms: '', poll: '/poll/101', ask_existing_number: false },
  { id: 102, type: 'manual', name: 'Book Nook Reader', description: 'Your library card number works here too.',
    group: 'Reader', prefix: 'BN', token: 'card-booknook', logo: 'booknook-card',
    terms: '', poll: '', ask_existing_number: true },
  { id: 103, type: 'id_card', name: 'City Gym Pass', description: 'Sign in with your ID card.',
    group: 'Member', prefix: 'CG', token: 'card-citygym', logo: 'citygym-card',
    terms: '/pages/terms', poll: '', ask_existing_number: false },
  { id: 104, type: 'personal_code', name: 'Delta Health', description: 'Identified by your personal code.',
    group: 'Client', prefix: 'DP', token: 'card-delta', logo: 'delta-card',
    terms: '', poll: '', ask_existing_number: false },
  { id: 105, type: 'automatic', name: 'Market Friends', description: 'One card for the bakery and the fish market.',
    group: 'Friend', prefix: 'MF', token: 'card-market', logo: 'market-card',
    terms: '', poll: '', ask_existing_number: false },
];

const BUSINESSES = [
  { id: 1, name: 'Aroma Coffee', title: 'Coffee roasters since 2009', category: 'Food & Drink',
    description: 'Specialty coffee and fresh pastries in the old town.', card: 101, related: [5, 2],
    logo: 'aroma-logo', cover: 'aroma-cover', phone: '+3725550101', email: 'hello@aroma.example',
    website: '/pages/aroma-coffee', token: 'biz-aroma', added: '2024-05-01',
    categories: [{ id: 11, name: 'Drinks' }, { id: 12, name: 'Events' }],
    locations: [
      { name: 'Aroma Old Town', address: 'Raekoja plats 1', city: 'Tallinn', zip: '10146',
        email: 'oldtown@aroma.example', phone: '+3725550102', latitude: '59.4372', longitude: '24.7453' },
      { name: 'Aroma Harbour', address: 'Sadama 25', city: 'Tallinn', zip: '10111',
        email: 'harbour@aroma.example', phone: '+3725550103', latitude: '59.4440', longitude: '24.7620' }] },
  { id: 2, name: 'Book Nook', title: 'Independent bookshop', category: 'Shopping',
    description: 'New and second-hand books, readings every Thursday.', card: 102, related: [1],
    logo: 'booknook-logo', cover: 'booknook-cover', phone: '+3725550201', email: 'books@booknook.example',
    website: '/pages/book-nook', token: 'biz-booknook', added: '2023-11-15',
    categories: [{ id: 21, name: 'New arrivals' }, { id: 22, name: 'Readings' }],
    locations: [{ name: 'Book Nook', address: 'Viru 9', city: 'Tallinn', zip: '10140',
      email: 'books@booknook.example', phone: '+3725550201', latitude: '59.4365', longitude: '24.7480' }] },
  { id: 3, name: 'City Gym', title: 'Open 24/7', category: 'Health & Sports',
    description: 'Gym, classes and sauna.', card: 103, related: [4],
    logo: 'citygym-logo', cover: 'citygym-cover', phone: '+3725550301', email: 'desk@citygym.example',
    website: '/pages/city-gym', token: 'biz-citygym', added: '2024-02-10',
    categories: [{ id: 31, name: 'Classes' }],
    locations: [{ name: 'City Gym Centre', address: 'Narva mnt 7', city: 'Tallinn', zip: '10117',
      email: '', phone: '+3725550301', latitude: '59.4380', longitude: '24.7600' }] },
  { id: 4, name: 'Delta Pharmacy', title: 'Your neighbourhood pharmacy', category: 'Health & Sports',
    description: 'Medicines, advice and health products.', card: 104, related: [3],
    logo: 'delta-logo', cover: 'delta-cover', phone: '+3725550401', email: 'info@delta.example',
    website: '/pages/delta-pharmacy', token: 'biz-delta', added: '2022-08-01',
    categories: [{ id: 41, name: 'Health tips' }],
    locations: [{ name: 'Delta Kesklinn', address: 'Tartu mnt 2', city: 'Tallinn', zip: '10115',
      email: 'info@delta.example', phone: '', latitude: '59.4330', longitude: '24.7550' }] },
  { id: 5, name: 'Elm Street Bakery', title: 'Bread baked at dawn', category: 'Food & Drink',
    description: 'Rye bread, cinnamon buns and cakes to order.', card: 105, related: [6, 1],
    logo: 'elm-logo', cover: 'elm-cover', phone: '+3725550501', email: 'bake@elm.example',
    website: '/pages/elm-street-bakery', token: 'biz-elm', added: '2024-06-20',
    categories: [{ id: 51, name: 'Daily bread' }, { id: 52, name: 'Cakes' }],
    locations: [{ name: 'Elm Street Bakery', address: 'Pärnu mnt 20', city: 'Tallinn', zip: '10141',
      email: 'bake@elm.example', phone: '+3725550501', latitude: '59.4320', longitude: '24.7430' }] },
  { id: 6, name: 'Fjord Fish Market', title: 'Fresh from the Baltic', category: 'Food & Drink',
    description: 'Fish, smoked fish and seafood.', card: 105, related: [5],
    logo: 'fjord-logo', cover: 'fjord-cover', phone: '+3725550601', email: 'fish@fjord.example',
    website: '/pages/fjord-fish-market', token: 'biz-fjord', added: '2021-04-04',
    categories: [{ id: 61, name: 'Catch of the day' }],
    locations: [{ name: 'Fjord at Balti jaam', address: 'Kopli 1', city: 'Tallinn', zip: '10412',
      email: 'fish@fjord.example', phone: '+3725550601', latitude: '59.4400', longitude: '24.7370' }] },
];

// Offer media: a string is an image name; {video} is a video (type "video", only its `url`, as
// Media reads a video). The first media is always an image.
const OFFERS = [
  { id: 401, business: 1, category: 11, name: 'Free cookie with every latte', text: 'Order any latte and get a cookie on us. Questions? Call +3725550101.',
    start_time: '2024-01-01T08:00:00.000Z', stop_time: '2030-12-31T20:00:00.000Z',
    link: { name: 'Read more', url: '/pages/offer-401' }, media: ['offer-401'] },
  { id: 402, business: 1, category: 12, type: 'video', name: 'Meet our baristas', text: 'A short film about our team.',
    start_time: '2024-03-01T08:00:00.000Z', stop_time: '',
    media: ['offer-402', { video: 'offer-402.mp4' }] },
  { id: 403, business: 2, category: 21, name: 'Summer reading: -20%', text: 'All paperbacks 20% off.',
    start_time: '2024-06-01T08:00:00.000Z', stop_time: '2030-08-31T20:00:00.000Z',
    media: ['offer-403-a', 'offer-403-b', 'offer-403-c'] },
  { id: 404, business: 3, category: 31, name: 'Morning classes', text: 'Yoga and spinning from 7am.',
    start_time: '2024-02-01T05:00:00.000Z', stop_time: '', media: ['offer-404'] },
  { id: 405, business: 4, category: 41, name: 'Flu season kit', text: 'Vitamins and tea at a bundle price.',
    start_time: '2024-10-01T08:00:00.000Z', stop_time: '2030-03-31T20:00:00.000Z', media: ['offer-405'] },
  { id: 406, business: 5, category: 51, name: 'Rye bread every morning', text: 'Baked at 5am, gone by noon.',
    start_time: '2024-01-15T05:00:00.000Z', stop_time: '2030-12-31T20:00:00.000Z', media: ['offer-406'] },
  { id: 407, business: 6, category: 61, name: 'Herring days', text: 'Baltic herring at half price (ended).',
    start_time: '2020-06-01T08:00:00.000Z', stop_time: '2020-06-30T20:00:00.000Z', media: ['offer-407'] },
];

// Bonus programs (BusinessBonus): `start` is a new member's amount; vouchers are below.
const BONUSES = [
  { id: 201, businesses: [1], type: 'stamps', name: 'Coffee stamps', description: 'Every 10th coffee is free.',
    unit: 'stamps', total: 10, reward: 'Free coffee', start: 1, expires: '2030-12-31T21:59:59.000Z' },
  { id: 202, businesses: [2], type: 'points', name: 'Reader points', description: '1 point per euro.',
    unit: 'pts', total: 0, reward: '', start: 0, expires: '' },
  { id: 203, businesses: [3], type: 'money', name: 'Gym balance', description: 'Prepaid balance for classes.',
    unit: 'EUR', total: 0, reward: '', start: 0, expires: '' },
  { id: 204, businesses: [4], type: 'points', name: 'Health points', description: 'Points for every purchase.',
    unit: 'pts', total: 0, reward: '', start: 10, expires: '' },
  { id: 205, businesses: [5, 6], type: 'money', name: 'Market money', description: '5% back at both shops.',
    unit: 'EUR', total: 0, reward: '', start: 0, expires: '' },
  { id: 206, businesses: [5], type: 'stamps', name: 'Bun stamps', description: '8 buns, the 9th is free.',
    unit: 'stamps', total: 8, reward: 'Free bun', start: 0, expires: '2030-06-30T20:59:59.000Z' },
];

// Seed memberships (user email, card) with their per-user values.
const SEED_MEMBERSHIPS = [
  { email: 'seed@example.com', card: 101, number: 'AC000001', group: 'Gold', transactions: 12, bonuses: { 201: 7 } },
  { email: 'seed@example.com', card: 105, number: 'MF000001', group: 'Friend', transactions: 3, bonuses: { 205: 12.5, 206: 2 } },
];

// Stickers resolve to a membership: its card and owner.
const STICKERS = [
  { uuid: 'sticker-aroma-seed', email: 'seed@example.com', card: 101 },
  { uuid: 'sticker-market-seed', email: 'seed@example.com', card: 105 },
];

// Vouchers (single use). claimed_by: an e-mail for one already used in the seed.
const VOUCHERS = [
  { uuid: 'voucher-aroma-valid', business: 1, bonus: { id: 301, name: '5 EUR off', amount: 5, unit: 'EUR', expires: '2030-12-31T21:59:59.000Z' } },
  { uuid: 'voucher-booknook-expired', business: 2, bonus: { id: 302, name: '3 EUR off', amount: 3, unit: 'EUR', expires: '2020-01-31T12:00:00.000Z' } },
  { uuid: 'voucher-aroma-used', business: 1, claimed_by: 'seed@example.com', bonus: { id: 303, name: '2 EUR off', amount: 2, unit: 'EUR', expires: '2030-06-30T20:59:59.000Z' } },
];

// ---------------------------------------------------------------------------------------------
// State
// ---------------------------------------------------------------------------------------------
const state = {
  users: [],              // user records (see newUser)
  tokens: new Map(),      // token -> { userId, expires (ms), seen: Set of business ids sent }
  members: [],            // { userId, cardId, number, group, active, transactions, bonuses, type, metadata, joined }
  prefs: new Map(),       // "userId:businessId" -> { notification, newsletter, meta, categories }
  vouchers: VOUCHERS.map((v) => ({ ...v, claimedBy: null })),
  statistics: [],         // { kind, id, user, latitude, longitude, at }
  locations: [],          // { user, latitude, longitude, at }
  forgot: [],             // { email, at }
  nextUserId: 1,
  nextNumber: {},         // cardId -> counter for generated numbers
};

const byId = (list, id) => list.find((x) => x.id === id);
const cardOf = (id) => byId(CARDS, id);
const businessOf = (id) => byId(BUSINESSES, id);
const cardBusinesses = (card) => BUSINESSES.filter((b) => b.card === card.id);
const userByEmail = (email) => state.users.find((u) => u.email.toLowerCase() === String(email).trim().toLowerCase());
const membership = (userId, cardId) => state.members.find((m) => m.userId === userId && m.cardId === cardId);
const fullName = (u) => `${u.first_name} ${u.last_name}`.trim();
const iso = (ms) => new Date(ms).toISOString();

function prefsOf(userId, businessId) {
  const key = `${userId}:${businessId}`;
  if (!state.prefs.has(key)) {
    state.prefs.set(key, { notification: true, newsletter: true, meta: { email_receipt: '0' }, categories: {} });
  }
  return state.prefs.get(key);
}

// App sends birthdays as Y-M-D without padding (1990-1-5); answers use the Joda dateTime
// format. Noon UTC keeps the same calendar date on devices from UTC-11 to UTC+11.
function birthdayToTimestamp(s) {
  const m = /^(\d{4})-(\d{1,2})-(\d{1,2})$/.exec(String(s).trim());
  if (!m) return null;
  const d = new Date(Date.UTC(+m[1], +m[2] - 1, +m[3], 12));
  return d.getUTCMonth() === +m[2] - 1 && d.getUTCDate() === +m[3] ? d.toISOString() : null;
}

function phoneCode() {
  const chars = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  return Array.from(crypto.randomBytes(6), (b) => chars[b % chars.length]).join('');
}

function newUser(f) {
  const user = {
    id: state.nextUserId++, email: String(f.email || '').trim(), password: f.password || '',
    country: f.country || '', language: f.language || '', gender: f.gender || 'female',
    first_name: '', last_name: '', birthday: '', phone_country: '', phone_number: '',
    phone_verified: false, phone_code: null, email_verified: false, messages_unread: 0,
    notification_token: f.notification_token || '', facebook_token: '',
    location: null,
  };
  state.users.push(user);
  return user;
}

function linkFacebook(user, fbToken) {
  for (const u of state.users) if (u.facebook_token === fbToken) u.facebook_token = '';
  user.facebook_token = fbToken;
}

function nextCardNumber(card) {
  for (;;) {
    const n = (state.nextNumber[card.id] = (state.nextNumber[card.id] || 0) + 1);
    const number = card.prefix + String(n).padStart(6, '0');
    if (!state.members.some((m) => m.cardId === card.id && m.number === number)) return number;
  }
}

function addMember(userId, card, number, extra = {}) {
  const bonuses = {};
  for (const bonus of BONUSES) {
    if (bonus.businesses.some((id) => businessOf(id).card === card.id)) bonuses[bonus.id] = bonus.start;
  }
  const m = { userId, cardId: card.id, number, group: card.group, active: true, transactions: 0,
    type: card.type, metadata: '', joined: Date.now(), ...extra, bonuses: { ...bonuses, ...extra.bonuses } };
  state.members.push(m);
  return m;
}

function issueToken(user) {
  const token = crypto.randomBytes(24).toString('hex');
  const expires = Date.now() + TOKEN_DAYS * 24 * 3600 * 1000;
  state.tokens.set(token, { userId: user.id, expires, seen: new Set() });
  return { user: { access_token: token, expires: iso(expires) } };
}

function seed() {
  for (const s of SEED_USERS) {
    const u = newUser(s);
    Object.assign(u, s, { birthday: birthdayToTimestamp(s.birthday) || '' });
  }
  for (const s of SEED_MEMBERSHIPS) {
    addMember(userByEmail(s.email).id, cardOf(s.card), s.number, { group: s.group, transactions: s.transactions, bonuses: s.bonuses });
  }
  for (const v of state.vouchers) if (v.claimed_by) v.claimedBy = userByEmail(v.claimed_by).id;
}

// ---------------------------------------------------------------------------------------------
// JSON shapes (contract §4)
// ---------------------------------------------------------------------------------------------
let baseUrl = `http://${HOST}:${PORT}`;
const abs = (p) => (p && p.startsWith('/') ? baseUrl + p : p || '');
const mediaUrl = (name) => `${baseUrl}/media/${name}${/\.\w+$/.test(name) ? '' : '.png'}`;
const image = (name) => ({ type: 'image', normal: mediaUrl(name), small: mediaUrl(`${name}-small`), thumbnail: mediaUrl(`${name}-thumb`) });
const mediaJson = (m) => (typeof m === 'string' ? image(m)
  : { type: 'video', url: mediaUrl(m.video) });

function cardJson(card, member, businesses) {
  return {
    id: card.id, type: card.type, name: card.name, description: card.description,
    number: member ? member.number : '', group: member ? member.group : card.group,
    active: member ? member.active : true, accepted: true, token: card.token,
    terms: abs(card.terms), poll: abs(card.poll), ask_existing_number: card.ask_existing_number,
    logo: image(card.logo), transactions: member ? member.transactions : 0, businesses,
  };
}

function offerJson(o) {
  const json = { id: o.id, business: o.business, name: o.name, text: o.text, type: o.type || '',
    start_time: o.start_time, stop_time: o.stop_time, comments: { count: 0 }, likes: { count: 0, liked: false },
    media: o.media.map(mediaJson) };
  if (o.link) json.link = { name: o.link.name, url: abs(o.link.url) };
  return json;
}

// Fields shared by every business object: user-specific flags included, lists left out.
function businessSummary(b, user) {
  const p = prefsOf(user.id, b.id);
  return {
    id: b.id, name: b.name, title: b.title, category: b.category, description: b.description,
    logo: image(b.logo), cover: image(b.cover), phone: b.phone, email: b.email, website: abs(b.website),
    token: b.token, joined: !!membership(user.id, b.card), notification: p.notification, newsletter: p.newsletter,
  };
}

function bonusesJson(b, user) {
  const member = membership(user.id, b.card);
  const card = cardOf(b.card);
  const common = { business: b.name, business_id: b.id, card_logo: image(card.logo) };
  const list = [];
  if (member) {
    for (const bonus of BONUSES.filter((x) => x.businesses.includes(b.id))) {
      list.push({ id: bonus.id, type: bonus.type, name: bonus.name, description: bonus.description, unit: bonus.unit,
        total: bonus.total, reward: bonus.reward, amount: member.bonuses[bonus.id] ?? bonus.start, expires: bonus.expires, ...common });
    }
  }
  for (const v of state.vouchers.filter((x) => x.business === b.id && x.claimedBy === user.id)) list.push(voucherBonus(v));
  return list;
}

function voucherBonus(v) {
  const b = businessOf(v.business);
  return { id: v.bonus.id, type: 'voucher', name: v.bonus.name, description: '', unit: v.bonus.unit, total: 0,
    reward: '', amount: v.bonus.amount, expires: v.bonus.expires, business: b.name, business_id: b.id,
    card_logo: image(cardOf(b.card).logo) };
}

function businessFull(b, user, session) {
  const p = prefsOf(user.id, b.id);
  const card = cardOf(b.card);
  return {
    ...businessSummary(b, user),
    customer_meta_data: { ...p.meta },
    categories: b.categories.map((c) => ({ id: c.id, name: c.name, subscribed: p.categories[c.id] ?? true })),
    // Only businesses the app has already been sent under this token (contract §7.12).
    related: b.related.filter((id) => session.seen.has(id)).map((id) => ({ id })),
    offers: OFFERS.filter((o) => o.business === b.id).map(offerJson),
    bonuses: bonusesJson(b, user),
    card: cardJson(card, membership(user.id, card.id), cardBusinesses(card).map((x) => ({ id: x.id }))),
  };
}

// Whether the app that sent this User-Agent is older than MIN_APP_VERSION, comparing the dotted
// numbers in turn. A User-Agent without a readable version is not asked to update.
function mustUpdate(userAgent) {
  const m = /^Eldelin\/(\d+(?:\.\d+)*)/.exec(userAgent || '');
  if (!MIN_APP_VERSION || !m) return false;
  const have = m[1].split('.').map(Number);
  const need = MIN_APP_VERSION.split('.').map(Number);
  for (let i = 0; i < Math.max(have.length, need.length); i++) {
    if ((have[i] || 0) !== (need[i] || 0)) return (have[i] || 0) < (need[i] || 0);
  }
  return false;
}

function meJson(user, session, userAgent) {
  const members = state.members.filter((m) => m.userId === user.id).sort((a, b) => a.joined - b.joined);
  const businessIds = new Set();
  const cards = members.map((m) => {
    const card = cardOf(m.cardId);
    const businesses = cardBusinesses(card);
    businesses.forEach((b) => { businessIds.add(b.id); session.seen.add(b.id); });
    return cardJson(card, m, businesses.map((b) => businessSummary(b, user)));
  });
  const u = user;
  return { user: {
    id: u.id, email: u.email, phone_country: u.phone_country, phone_number: u.phone_number,
    first_name: u.first_name, last_name: u.last_name, gender: u.gender, birthday: u.birthday,
    language: u.language, country: u.country, email_verified: u.email_verified, phone_verified: u.phone_verified,
    facebook_connected: !!u.facebook_token, messages_unread: u.messages_unread, force_update: mustUpdate(userAgent),
    cards, offers: OFFERS.filter((o) => businessIds.has(o.business)).map(offerJson),
  } };
}

const sortedBusinesses = () => [...BUSINESSES].sort((a, b) => a.name.localeCompare(b.name));
const listEntry = (b, user) => ({ ...businessSummary(b, user), card: { id: b.card }, related: b.related.map((id) => ({ id })) });

// ---------------------------------------------------------------------------------------------
// Routes. Paths are relative to /v1. Handlers get ctx = { f (form + query params), user,
// session, token, userAgent, args } and return a JSON object.
// ---------------------------------------------------------------------------------------------
const fail = (code, message, extra) => ({ error: { code, message, ...extra } });
const OK = { success: true };
const PUBLIC = true;

const needBusiness = (ctx) => businessOf(parseInt(ctx.args[0], 10));

const routes = [
  ['GET', /^\/me$/, (c) => meJson(c.user, c.session, c.userAgent)],

  ['POST', /^\/me$/, (c) => {
    const { f, user } = c;
    let birthday = user.birthday;
    if ('birthday' in f) {
      birthday = f.birthday.trim() === '' ? '' : birthdayToTimestamp(f.birthday);
      if (birthday === null) return fail(400, 'birthday must be Y-M-D');
    }
    if ('gender' in f && f.gender && !['male', 'female'].includes(f.gender)) return fail(400, 'gender must be male or female');
    for (const k of ['country', 'language', 'gender', 'first_name', 'last_name']) if (k in f) user[k] = f[k].trim();
    user.birthday = birthday;
    if (f.phone_number !== undefined && f.phone_number.trim() !== '') {
      const number = f.phone_number.replace(/\s+/g, '');
      const country = (f.phone_country || '').trim();
      if (number !== user.phone_number || country !== user.phone_country) {
        Object.assign(user, { phone_number: number, phone_country: country, phone_verified: false, phone_code: phoneCode() });
        console.log(`phone code for ${user.email}: ${user.phone_code}`);
      }
    }
    return { user: { phone_verified: user.phone_verified } };
  }],

  ['POST', /^\/me\/password$/, ({ f, user }) => {
    if ((f.password || '') !== user.password) return fail(403, 'current password is wrong');
    if (!f.new_password || f.new_password.length < 8) return fail(400, 'new password must be at least 8 characters');
    user.password = f.new_password;
    return OK;
  }],

  ['POST', /^\/login$/, ({ f }) => {
    const email = (f.email || '').trim();
    let user;
    if (email) {
      user = userByEmail(email);
      if (!user || !f.password || user.password !== f.password) return fail(403, 'wrong e-mail or password');
    } else if (f.facebook_token) {
      user = state.users.find((u) => u.facebook_token === f.facebook_token);
      if (!user) return fail(404, 'no account for this Facebook user');
    } else {
      return fail(400, 'e-mail and password or facebook_token required');
    }
    if ('notification_token' in f) user.notification_token = f.notification_token;
    return issueToken(user);
  }, PUBLIC],

  ['POST', /^\/signup$/, ({ f }) => {
    const email = (f.email || '').trim();
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return fail(400, 'valid e-mail required');
    if (userByEmail(email)) return fail(409, 'user exists');
    if (!f.facebook_token && (f.password || '').length < 8) return fail(400, 'password must be at least 8 characters');
    const user = newUser({ ...f, email });
    if (f.facebook_token) linkFacebook(user, f.facebook_token);
    return issueToken(user);
  }, PUBLIC],

  ['POST', /^\/forgot$/, ({ f }) => {
    const user = userByEmail(f.forgot || '');
    if (!f.forgot || !user) return fail(404, 'no user with this e-mail');
    state.forgot.push({ email: user.email, at: iso(Date.now()) });
    console.log(`password reset requested for ${user.email}`);
    return { forgot: { success: true } };
  }, PUBLIC],

  // Signup3 and VerifyPhoneActivity: 401 here would crash Signup3 (null handler), so a missing
  // or bad token answers 403 (generic alert).
  ['POST', /^\/me\/phone\/verify$/, ({ f, token }) => {
    const session = sessionOf(token);
    if (!session) return fail(403, 'not logged in');
    const user = byId(state.users, session.userId);
    const code = (f.code || '').trim().toUpperCase();
    if (user.phone_code && code === user.phone_code) {
      Object.assign(user, { phone_verified: true, phone_code: null });
      return OK;
    }
    if (!user.phone_code && user.phone_verified) return OK;
    return fail(404, 'wrong code');
  }, PUBLIC],

  ['POST', /^\/me\/facebook$/, ({ f, user }) => {
    if (!f.token) return fail(400, 'token required');
    linkFacebook(user, f.token);
    return OK;
  }],

  ['DELETE', /^\/me\/facebook$/, ({ user }) => {
    user.facebook_token = '';
    return OK;
  }],

  ['POST', /^\/me\/location$/, ({ f, user }) => {
    if (!f.latitude || !f.longitude) return fail(400, 'latitude and longitude required');
    user.location = { latitude: f.latitude, longitude: f.longitude };
    state.locations.push({ user: user.email, latitude: f.latitude, longitude: f.longitude, at: iso(Date.now()) });
    return OK;
  }],

  ['GET', /^\/logout$/, ({ token }) => {
    state.tokens.delete(token);
    return OK;
  }],

  ['GET', /^\/businesses$/, ({ f, user, session }) => {
    const all = sortedBusinesses();
    all.forEach((b) => session.seen.add(b.id));
    if (f.show !== 'categories') return { businesses: all.map((b) => listEntry(b, user)) };
    const members = (b) => state.members.filter((m) => m.cardId === b.card).length;
    const pick = (list) => list.slice(0, 3).map((b) => listEntry(b, user));
    return {
      categories: [...new Set(all.map((b) => b.category))].sort().map((name) => ({ name })),
      businesses: {
        all: all.map((b) => listEntry(b, user)),
        new: pick([...all].sort((a, b) => b.added.localeCompare(a.added))),
        top: pick([...all].sort((a, b) => members(b) - members(a) || a.name.localeCompare(b.name))),
      },
    };
  }],

  ['GET', /^\/businesses\/(-?\d+)$/, (c) => {
    const b = needBusiness(c);
    if (!b) return fail(404, 'no such business');
    c.session.seen.add(b.id);
    return { business: businessFull(b, c.user, c.session) };
  }],

  ['GET', /^\/businesses\/(-?\d+)\/locations$/, (c) => {
    const b = needBusiness(c);
    return b ? { locations: b.locations.map((l) => ({ ...l })) } : fail(404, 'no such business');
  }],

  ['POST', /^\/businesses\/(-?\d+)\/join$/, (c) => {
    const b = needBusiness(c);
    if (!b) return fail(404, 'no such business');
    const card = cardOf(b.card);
    if (membership(c.user.id, card.id)) return fail(409, 'already a member');
    let number = (c.f.number || '').replace(/\s+/g, '');
    if (!number) {
      if (card.type !== 'automatic') return fail(400, 'number required');
      number = nextCardNumber(card);
    }
    if (!/^[\x20-\x7e]+$/.test(number)) return fail(400, 'number must be printable ASCII');
    if (state.members.some((m) => m.cardId === card.id && m.number === number)) return fail(409, 'number already in use');
    addMember(c.user.id, card, number, { type: c.f.type || card.type, metadata: c.f.metadata || '' });
    return { join: { joined: true } };
  }],

  ['PUT', /^\/businesses\/(-?\d+)\/(notification|newsletter)$/, (c) => {
    const b = needBusiness(c);
    if (!b) return fail(404, 'no such business');
    prefsOf(c.user.id, b.id)[c.args[1]] = c.f.subscribe === '1';
    return OK;
  }],

  ['POST', /^\/businesses\/(-?\d+)\/metadata$/, (c) => {
    const b = needBusiness(c);
    if (!b) return fail(404, 'no such business');
    if (!c.f.field) return fail(400, 'field required');
    prefsOf(c.user.id, b.id).meta[c.f.field] = c.f.value || '';
    return OK;
  }],

  ['PUT', /^\/businesses\/(-?\d+)\/offers\/categories\/(-?\d+)$/, (c) => {
    const b = needBusiness(c);
    const category = b && b.categories.find((x) => x.id === parseInt(c.args[1], 10));
    if (!category) return fail(404, 'no such business or category');
    prefsOf(c.user.id, b.id).categories[category.id] = c.f.subscribe === '1';
    return OK;
  }],

  ['PUT', /^\/statistics\/(businesses|cards|offers)\/(-?\d+)$/, (c) => {
    const id = parseInt(c.args[1], 10);
    const list = { businesses: BUSINESSES, cards: CARDS, offers: OFFERS }[c.args[0]];
    if (!byId(list, id)) return fail(404, `no such ${c.args[0].slice(0, -1)}`);
    state.statistics.push({ kind: c.args[0], id, user: c.user.email, latitude: c.f.latitude || '',
      longitude: c.f.longitude || '', at: iso(Date.now()) });
    return OK;
  }],

  // E26 (and the unused E14). An NFC URL arrives whole; its last path segment is tried too.
  ['GET', /^\/(?:uuid\/stickers|identify)\/(.+)$/, (c) => {
    const uuid = c.args[0];
    const sticker = STICKERS.find((s) => s.uuid === uuid || s.uuid === uuid.replace(/\/+$/, '').split('/').pop());
    const owner = sticker && userByEmail(sticker.email);
    const member = owner && membership(owner.id, sticker.card);
    if (!member) return fail(404, 'unknown sticker');
    const card = cardOf(sticker.card);
    const businesses = cardBusinesses(card);
    return { identify: {
      card: { ...cardJson(card, member, businesses.map((b) => ({ id: b.id }))), business: businesses[0].id },
      user: { name: fullName(owner) },
    } };
  }],

  ['GET', /^\/uuid\/vouchers\/(.+)$/, (c) => {
    const v = state.vouchers.find((x) => x.uuid === c.args[0]);
    if (!v) return fail(404, 'unknown voucher');
    if (Date.parse(v.bonus.expires) < Date.now()) return fail(410, 'voucher expired');
    if (v.claimedBy !== null) return fail(409, 'voucher already scanned', { business: v.business });
    v.claimedBy = c.user.id;
    return { bonus: voucherBonus(v), business: businessSummary(businessOf(v.business), c.user) };
  }],
];

function sessionOf(token) {
  const s = token ? state.tokens.get(token) : null;
  if (!s) return null;
  if (s.expires < Date.now()) { state.tokens.delete(token); return null; }
  return byId(state.users, s.userId) ? s : null;
}

// ---------------------------------------------------------------------------------------------
// Non-API pages: placeholder images, poll page, terms and other pages, debug state.
// ---------------------------------------------------------------------------------------------
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const byte of buf) c = CRC_TABLE[(c ^ byte) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function pngChunk(type, data) {
  const head = Buffer.alloc(4);
  head.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([head, body, crc]);
}
const pngCache = new Map();
// A 64x64 solid-colour PNG whose colour is derived from the requested name.
function placeholderPng(name) {
  if (pngCache.has(name)) return pngCache.get(name);
  const [r, g, b] = crypto.createHash('md5').update(name).digest();
  const size = 64;
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // colour type RGB
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const png = Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), pngChunk('IHDR', ihdr),
    pngChunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), pngChunk('IEND', Buffer.alloc(0))]);
  pngCache.set(name, png);
  return png;
}

const esc = (s) => String(s).replace(/[&<>"']/g, (ch) => `&#${ch.charCodeAt(0)};`);
const page = (title, body) => `<!DOCTYPE html><html><head><meta charset="utf-8">`
  + `<meta name="viewport" content="width=device-width"><title>${esc(title)}</title></head>`
  + `<body><h1>${esc(title)}</h1>${body}</body></html>`;

// The app sets window.eldelin.app = __eldelin_android after the page loads, which needs
// window.eldelin to exist; close(true, metadata) hands the answers back (contract §8).
function pollPage(card) {
  return page(`${card.name} poll`, `<p>How often do you visit us?</p>
<p><select id="answer"><option>daily</option><option>weekly</option><option>rarely</option></select></p>
<p><button id="send" onclick="finish(true)">Send</button> <button id="cancel" onclick="finish(false)">Cancel</button></p>
<script>
window.eldelin = window.eldelin || {};
function finish(ok) {
  var app = window.eldelin.app || window.__eldelin_android;
  var metadata = JSON.stringify({ card: ${card.id}, visits: document.getElementById('answer').value });
  app.close(ok, ok ? metadata : '');
}
</script>`);
}

function debugState() {
  return {
    users: state.users.map((u) => ({
      id: u.id, email: u.email, first_name: u.first_name, last_name: u.last_name,
      phone_country: u.phone_country, phone_number: u.phone_number, phone_verified: u.phone_verified,
      phone_code: u.phone_code, facebook_token: u.facebook_token, notification_token: u.notification_token,
      location: u.location, cards: state.members.filter((m) => m.userId === u.id).map((m) => ({ id: m.cardId, number: m.number, metadata: m.metadata })),
    })),
    statistics: state.statistics, locations: state.locations, forgot: state.forgot,
  };
}

// ---------------------------------------------------------------------------------------------
// HTTP plumbing
// ---------------------------------------------------------------------------------------------
// Query strings are raw (the app encodes nothing): split on & and the first =.
function parseQuery(s) {
  const out = {};
  for (const part of s.split('&')) {
    if (!part) continue;
    const i = part.indexOf('=');
    out[i < 0 ? part : part.slice(0, i)] = i < 0 ? '' : part.slice(i + 1);
  }
  return out;
}
// Bodies are application/x-www-form-urlencoded whatever the Content-Type header says.
function parseForm(s) {
  const dec = (x) => { try { return decodeURIComponent(x.replace(/\+/g, ' ')); } catch (e) { return x; } };
  const out = {};
  for (const [k, v] of Object.entries(parseQuery(s))) out[dec(k)] = dec(v);
  return out;
}

function send(res, status, type, body) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(body, 'utf8');
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': buf.length });
  res.end(buf);
}
const sendJson = (res, obj) => send(res, 200, 'application/json; charset=utf-8', JSON.stringify(obj));

function handle(req, res, rawBody) {
  const url = req.url;
  const q = url.indexOf('?');
  const path = q < 0 ? url : url.slice(0, q);
  const query = q < 0 ? {} : parseQuery(url.slice(q + 1));

  if (req.method === 'GET' && path.startsWith('/media/')) return send(res, 200, 'image/png', placeholderPng(path));
  if (req.method === 'GET' && path === '/_debug/state') return sendJson(res, debugState());
  if (req.method === 'GET' && /^\/poll\/\d+$/.test(path)) {
    const card = cardOf(parseInt(path.slice(6), 10));
    return card ? send(res, 200, 'text/html; charset=utf-8', pollPage(card)) : send(res, 404, 'text/plain', 'no such poll\n');
  }
  if (req.method === 'GET' && path.startsWith('/pages/')) {
    const name = path.slice(7);
    const title = name === 'terms' ? 'Terms and conditions' : name.replace(/-/g, ' ');
    const text = name === 'terms' ? 'By joining you agree to share your name and card number with the business.'
      : 'This page stands in for the real one.';
    return send(res, 200, 'text/html; charset=utf-8', page(title, `<p>${esc(text)}</p>`));
  }
  if (!path.startsWith('/v1/')) return send(res, 404, 'text/plain', 'not found\n');

  const apiPath = path.slice(3);
  const form = req.method === 'POST' || req.method === 'PUT' ? parseForm(rawBody) : {};
  const { access_token: token, ...params } = query;
  const ctx = { f: { ...params, ...form }, token, userAgent: req.headers['user-agent'] };
  let result = fail(404, `no endpoint ${req.method} ${apiPath}`);
  for (const [method, re, fn, isPublic] of routes) {
    const m = re.exec(apiPath);
    if (!m) continue;
    if (method !== req.method) { result = fail(405, `method ${req.method} not allowed on ${apiPath}`); continue; }
    ctx.args = m.slice(1);
    if (!isPublic) {
      ctx.session = sessionOf(token);
      if (!ctx.session) { result = fail(401, 'missing, unknown or expired access token'); break; }
      ctx.user = byId(state.users, ctx.session.userId);
    }
    try {
      result = fn(ctx);
    } catch (e) {
      console.error(e);
      result = fail(500, `server error: ${e.message}`);
    }
    break;
  }
  console.log(`${req.method} ${apiPath} -> ${result.error ? `error ${result.error.code}` : 'ok'}`);
  sendJson(res, result);
}

seed();
// No 'checkContinue' listener: Node answers "Expect: 100-continue" with 100 Continue itself.
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8')));
});
server.listen(PORT, HOST, () => {
  const { port } = server.address();
  baseUrl = `http://${HOST}:${port}`;
  console.log(`listening on ${HOST}:${port}`);
});
