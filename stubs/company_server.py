#!/usr/bin/python3
# Stand-in for the company server app.company.example:20080 (user service at /Company/ and /api/,
# verify.php, upload_file.php for the CV, index2.php for project media), HTTPS on 127.0.0.1:20080 with
# the webmail stand-in's key and certificate, which start.sh makes for both host names.
# Users live in DATA/users.json (DATA = $STUB_DATA, default stubs/data), passwords as salted SHA-256.
# The real service sends e-mails (verification link, new password); this stand-in sends no mail:
# GET /Company/verify.php?email=X plays the verification link, and forpass changes no password.
import codecs
import hashlib
import hmac
import json
import os
import re
import secrets
import string
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler

from webmail_server import TLSServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.abspath(os.environ.get("STUB_DATA") or os.path.join(HERE, "data"))
USERS = os.path.join(DATA, "users.json")
LOCK = threading.Lock()
PUBLIC = ("uid", "uname", "fname", "lname", "email", "created_at", "verified", "cv", "Prj1", "Prj2", "Prj3")
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[A-Za-z]{2,}$")


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def load_users():
    if not os.path.exists(USERS):
        return []
    with open(USERS, encoding="utf-8") as f:
        return json.load(f)


def save_users(users):
    tmp = USERS + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(users, f, indent=1)
    os.replace(tmp, USERS)


def find(users, key, value):
    for u in users:
        if value and (u[key].lower() == value.lower() if key == "email" else u[key] == value):
            return u
    return None


def set_password(user, password):
    user["salt"] = secrets.token_hex(16)
    user["password_sha256"] = hashlib.sha256((user["salt"] + password).encode("utf-8")).hexdigest()


def password_ok(user, password):
    digest = hashlib.sha256((user["salt"] + password).encode("utf-8")).hexdigest()
    return hmac.compare_digest(digest, user["password_sha256"])


def public(user):
    return {k: str(user[k]) for k in PUBLIC}


def new_uid(users):
    while True:  # 23 characters, like PHP uniqid('', true)
        uid = "%013x.%09d" % (time.time_ns() // 1000, secrets.randbelow(10 ** 9))
        if not find(users, "uid", uid):
            return uid


def new_pid():
    return "".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(12))


def charset_of(content_type, default):
    m = re.search(r'charset="?([\w.:-]+)', content_type or "", re.I)
    try:
        return codecs.lookup(m.group(1)).name if m else default
    except LookupError:
        return default


def parse_multipart(content_type, body):
    """Returns ({name: text}, {name: (filename, bytes)}) or None if the body is not multipart/form-data."""
    m = re.search(r'boundary="?([^";\s]+)"?', content_type or "", re.I)
    if not (content_type or "").lower().startswith("multipart/form-data") or not m:
        return None
    fields, files = {}, {}
    for chunk in (b"\r\n" + body).split(b"\r\n--" + m.group(1).encode("latin-1"))[1:]:
        if chunk.startswith(b"--"):  # closing delimiter
            break
        head, sep, content = chunk.partition(b"\r\n\r\n")
        if not sep:
            return None
        headers = {}
        for line in head.split(b"\r\n")[1:]:  # [0] is the rest of the delimiter line
            key, _, value = line.decode("latin-1").partition(":")
            headers[key.strip().lower()] = value.strip()
        disp = headers.get("content-disposition", "")
        name = re.search(r'(?:^|;)\s*name="([^"]*)"', disp)
        filename = re.search(r'(?:^|;)\s*filename="([^"]*)"', disp)
        if not name:
            continue
        if filename:
            files[name.group(1)] = (filename.group(1), content)
        else:
            fields[name.group(1)] = content.decode(charset_of(headers.get("content-type"), "utf-8"), "replace")
    return fields, files


def safe_filename(name):
    name = re.split(r"[\\/]", name.replace("\0", ""))[-1].strip()
    return None if name in ("", ".", "..") else name


def store_file(uid, folder, filename, content):
    path = os.path.join(DATA, "uploads", uid, folder)
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, filename), "wb") as f:
        f.write(content)


def fail(error, msg, **extra):
    return dict(extra, success=0, error=error, error_msg=msg)


def user_service(form):
    tag = form.get("tag", "")
    email = form.get("email", "")
    with LOCK:
        users = load_users()
        user = find(users, "email", email)
        if tag == "login":
            if user and password_ok(user, form.get("password", "")):
                return {"tag": tag, "success": 1, "error": 0, "user": public(user)}
            return fail(1, "Incorrect email or password!", tag=tag)
        if tag == "register":
            values = {k: form.get(k, "") for k in ("fname", "lname", "email", "uname", "password")}
            if not all(values.values()):
                return fail(1, "Missing fields", tag=tag)
            if not EMAIL_RE.match(email):
                return fail(3, "Invalid email", tag=tag)
            if user:
                return fail(2, "User already existed", tag=tag)
            user = {"uid": new_uid(users), "uname": values["uname"], "fname": values["fname"],
                    "lname": values["lname"], "email": email, "created_at": now(), "verified": "0",
                    "cv": "0", "Prj1": "0", "Prj2": "0", "Prj3": "0"}
            set_password(user, values["password"])
            users.append(user)
            save_users(users)
            return {"tag": tag, "success": 1, "error": 0, "user": public(user)}
        if tag == "forpass":
            if not user:
                return fail(2, "Email does not exist", tag=tag)
            return {"tag": tag, "success": 1, "error": 0}  # no mail sent, password unchanged
        if tag == "chgpass":
            newpas = form.get("newpas", "")
            if not user or not newpas:
                return fail(1, "Password could not be changed", tag=tag)
            set_password(user, newpas)
            save_users(users)
            return {"tag": tag, "success": 1, "error": 0}
    return fail(1, "Unknown tag", tag=tag)


def verify(email):
    with LOCK:
        users = load_users()
        user = find(users, "email", email)
        if not user:
            return fail(2, "Email does not exist")
        user["verified"] = "1"
        save_users(users)
    return {"success": 1, "error": 0}


def upload_cv(fields, files):
    with LOCK:
        users = load_users()
        user = find(users, "uid", fields.get("unique_id", ""))
        if not user:
            return fail(1, "Unknown user")
        filename = safe_filename(files["file"][0]) if "file" in files else None
        if not filename:
            return fail(1, "Missing file")
        store_file(user["uid"], "cv", filename, files["file"][1])
        user["cv"] = now()
        save_users(users)
    return {"success": 1, "error": 0}


def upload_media(fields, files):
    kind, slot, name = fields.get("kind"), fields.get("project_id"), fields.get("project_name", "")
    with LOCK:
        users = load_users()
        user = find(users, "uid", fields.get("unique_id", ""))
        if not user:
            return fail(1, "Unknown user")
        if kind not in ("1", "2", "3") or slot not in ("1", "2", "3") or not name:
            return fail(1, "Bad kind, project_id or project_name")
        filename = safe_filename(files["file"][0]) if "file" in files else None
        if not filename:
            return fail(1, "Missing file")
        store_file(user["uid"], "progetto" + slot, filename, files["file"][1])
        old = user["Prj" + slot]  # "0" or status, 3 flags, "-", 12-char PID, name, ".", slot
        if len(old) > 18 and old[17:-2] == name and old[-2:] == "." + slot:
            pid, flags = old[5:17], list(old[1:4])
        else:
            pid, flags = new_pid(), ["0", "0", "0"]
        flags[int(kind) - 1] = "1"
        prj = "0" + "".join(flags) + "-" + pid + name + "." + slot
        user["Prj" + slot] = prj
        save_users(users)
    return {"success": 1, "error": 0, "PID": pid, "Prj": prj}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # so "Expect: 100-continue" is answered; every answer closes
    timeout = 60

    def answer(self, obj, status=200):
        data = json.dumps(obj).encode("ascii")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/Company/verify.php":
            return self.answer(fail(1, "Not found"), 404)
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        self.answer(verify(query.get("email", [""])[0]))

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        if path not in ("/Company/", "/api/", "/Company/upload_file.php", "/Company/index2.php"):
            return self.answer(fail(1, "Not found"), 404)
        try:
            body = self.read_body()
        except ValueError:
            return self.answer(fail(1, "Bad request body"), 400)
        ctype = self.headers.get("Content-Type", "")
        if path in ("/Company/", "/api/"):
            form = urllib.parse.parse_qs(body.decode("latin-1"), keep_blank_values=True,
                                         encoding=charset_of(ctype, "utf-8"), errors="replace")
            return self.answer(user_service({k: v[0] for k, v in form.items()}))
        parts = parse_multipart(ctype, body)
        if parts is None:
            return self.answer(fail(1, "Expected multipart/form-data"), 400)
        self.answer((upload_cv if path.endswith("upload_file.php") else upload_media)(*parts))


def main():
    os.makedirs(DATA, exist_ok=True)
    server = TLSServer(("127.0.0.1", 20080), Handler)
    print("company server on https://127.0.0.1:20080, data in", DATA, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
