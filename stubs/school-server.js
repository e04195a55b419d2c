// Stand-in for the school's server, for running and testing the staff app on this machine.
// It keeps its state in memory while it runs, starting from a data file (stubs/school.json):
// staff sign-in with a session cookie, the open exams' class lists, mark sheets, mark uploads with
// stamps and conflicts, the app's latest release and its file, and a page for the web view.
// Usage: node stubs/school-server.js [port, 8480] [data file]
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8480);
const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'school.json'), 'utf8'));
const sessions = new Map();   // cookie value -> staff member
const marks = new Map();      // "exam|subject|student" -> { score, flag, papers, stamp, entered_by, out_of }
let lastStamp = 0;

class Refusal extends Error { constructor(status, message) { super(message); this.status = status; } }
const refuse = (status, message) => { throw new Refusal(status, message); };
const find = (list, id, what) => list.find((x) => x.id === id) || refuse(404, `No such ${what}.`);

const profile = (u) => ({
  user: { id: u.id, name: u.name, username: u.username, mustChangePassword: !!u.mustChangePassword },
  school: { name: data.school.name }, permissions: u.permissions,
});
const manager = (u) => u.permissions.includes('exams.manage');
const filled = (m) => !!m && (m.flag !== '' || m.score !== null || m.papers.some((p) => p !== null));

const sid = (req) => (/(?:^|;\s*)sid=([^;]+)/.exec(req.headers.cookie || '') || [])[1];
const signedIn = (req) => sessions.get(sid(req)) || refuse(401, 'Your session has ended. Sign in again.');

/** The class of an exam that this user may enter, with its stream and subject. */
function classOf(u, examId, streamId, subjectId) {
  const exam = find(data.exams, examId, 'exam');
  const cls = exam.classes.find((c) => c.stream_id === streamId && c.subject_id === subjectId) || refuse(404, 'No such class in this exam.');
  if (cls.teacher_id !== u.id && !manager(u)) refuse(403, "You don't teach this class.");
  return { exam, cls, stream: find(data.streams, streamId, 'class'), subject: find(data.subjects, subjectId, 'subject') };
}

function classes(u) {
  return {
    exams: data.exams.filter((e) => e.status === 'OPEN').map((e) => ({
      id: e.id, name: e.name, year: e.year, term: e.term, out_of: e.out_of, status: e.status,
      classes: e.classes.filter((c) => manager(u) || c.teacher_id === u.id).map((c) => {
        const stream = find(data.streams, c.stream_id, 'class'), subject = find(data.subjects, c.subject_id, 'subject');
        return {
          stream_id: c.stream_id, subject_id: c.subject_id, class: stream.name, short: subject.short, subject: subject.name,
          teacher_id: c.teacher_id, students: stream.students.length,
          entered: stream.students.filter((s) => filled(marks.get(`${e.id}|${c.subject_id}|${s.id}`))).length,
        };
      }),
    })),
  };
}

function sheet(u, q) {
  const { exam, stream, subject } = classOf(u, q.get('exam'), q.get('stream'), q.get('subject'));
  return {
    exam: { out_of: exam.out_of }, papers: subject.papers || [],
    students: stream.students.map((s) => {
      const m = marks.get(`${exam.id}|${subject.id}|${s.id}`);
      return { id: s.id, adm_no: s.adm_no, name: s.name, score: m ? m.score : null, flag: m ? m.flag : '',
        papers: m ? m.papers : null, stamp: m ? m.stamp : null, out_of: m ? m.out_of : null };
    }),
  };
}

/** Takes a sheet's marks whole, or refuses them whole; a mark whose seen stamp is stale is a conflict. */
function upload(u, q, body) {
  const { exam, stream, subject } = classOf(u, q.get('exam'), body.stream_id, body.subject_id);
  const outOf = Number(body.out_of);
  if (!(outOf > 0 && outOf <= 1000)) refuse(400, 'The total must be above 0 and at most 1000.');
  const number = (v, most, who) => {
    if (v === null || v === undefined || v === '') return null;
    const n = Number(v);
    if (!Number.isFinite(n) || n < 0) refuse(400, `${who}: "${v}" is not a mark.`);
    if (n > most) refuse(400, `${who}: ${n} is above the total of ${most}.`);
    return n;
  };
  const stamp = `v${++lastStamp}`, conflicts = [], saves = [];
  for (const mark of body.marks || []) {
    const student = find(stream.students, mark.student_id, 'student');
    const key = `${exam.id}|${subject.id}|${student.id}`, now = marks.get(key);
    if ((mark.seen ?? null) !== (now ? now.stamp : null)) {
      conflicts.push({ student_id: student.id, score: now ? now.score : null, flag: now ? now.flag : '',
        papers: now ? now.papers : null, stamp: now ? now.stamp : null, entered_by: now ? now.entered_by : '' });
      continue;
    }
    const who = `${student.name} (Adm ${student.adm_no})`, flag = mark.flag || '';
    if (flag && !['ABSENT', 'EXEMPT'].includes(flag)) refuse(400, `${who}: unknown flag ${flag}.`);
    const papers = (subject.papers || []).map((p, i) => number(flag ? null : (mark.papers || [])[i], p.out_of, who));
    const m = { score: (subject.papers || flag) ? null : number(mark.score, outOf, who), flag, papers, stamp, entered_by: u.name, out_of: outOf };
    saves.push([key, m]);
  }
  for (const [key, m] of saves) filled(m) ? marks.set(key, m) : marks.delete(key);
  return { stamp, conflicts };
}

function route(req, q, body) {
  const p = q.pathname;
  if (req.method === 'POST' && p === '/api/auth/login') {
    const u = String(body.school || '').toUpperCase() === data.school.code &&
      data.staff.find((s) => s.username === body.username && s.password === body.password);
    if (!u) refuse(401, 'Wrong school code, username or password.');
    const started = crypto.randomBytes(16).toString('hex');
    sessions.set(started, u);
    return [profile(u), `sid=${started}; Path=/; HttpOnly`];
  }
  if (p === '/api/auth/logout') {
    sessions.delete(sid(req));
    return [{ ok: true }];
  }
  if (p === '/api/app/release') {
    const r = data.release;
    if (q.searchParams.get('app') !== r.app) refuse(404, 'No such app.');
    return [{ version_code: r.version_code, version_name: r.version_name, notes: r.notes, required: r.required,
      url: `/downloads/${r.app}-${r.version_name}.apk` }];
  }
  const u = signedIn(req);
  if (p === '/api/auth/me') return [profile(u)];
  if (req.method === 'POST' && p === '/api/auth/password') {
    if (body.current !== u.password) refuse(400, 'The current password is wrong.');
    if (String(body.next || '').length < 8) refuse(400, 'The new password must have at least 8 characters.');
    u.password = body.next;
    u.mustChangePassword = false;
    return [{ ok: true }];
  }
  if (p === '/api/marks/classes') return [classes(u)];
  if (p === '/api/marks/sheet') return [sheet(u, q.searchParams)];
  if (req.method === 'POST' && p === '/api/marks/upload') return [upload(u, q.searchParams, body)];
  refuse(404, 'Not found.');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const q = new URL(req.url, 'http://stub');
    if (req.method === 'GET' && q.pathname === `/downloads/${data.release.app}-${data.release.version_name}.apk`) {
      // The release's file: bytes of the size the data file gives, standing in for a signed package.
      const file = Buffer.alloc(data.release.size, `${data.release.app} ${data.release.version_name}\n`);
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': file.length });
      return res.end(file);
    }
    if (req.method === 'GET' && q.pathname === '/') {
      res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
      return res.end(`<!doctype html><title>${data.school.name}</title><h1>${data.school.name}</h1><p>Full school system</p>`);
    }
    let reply;
    try {
      const [obj, cookie] = route(req, q, chunks.length ? JSON.parse(Buffer.concat(chunks)) : {});
      reply = [200, obj, cookie ? { 'Set-Cookie': cookie } : {}];
    } catch (e) {
      reply = [e.status || 400, { error: e instanceof Refusal ? e.message : `Bad request: ${e.message}` }, {}];
    }
    res.writeHead(reply[0], { 'Content-Type': 'application/json', ...reply[2] });
    res.end(JSON.stringify(reply[1]));
  });
}).listen(port, '127.0.0.1', () => console.log(`School server stub on http://127.0.0.1:${port}`));
