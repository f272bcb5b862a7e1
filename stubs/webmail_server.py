#!/usr/bin/python3
# Stand-in for the webmail sign-in https://webmail.aruba.it/authenticate.php: HTTPS on 127.0.0.1:443
# with the key and self-signed certificate that start.sh makes in DATA/webmail/ (DATA = $STUB_DATA,
# default stubs/data); company_server.py serves through TLSServer too. POST /authenticate.php
# checks login/password against webmail_accounts.txt (lines "address password") and answers an HTML
# page with a sessionid field, or "Login non riuscito".
import hmac
import os
import re
import secrets
import ssl
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.abspath(os.environ.get("STUB_DATA") or os.path.join(HERE, "data"))
ACCOUNTS = os.path.join(HERE, "webmail_accounts.txt")
CERT = os.path.join(DATA, "webmail", "cert.pem")
KEY = os.path.join(DATA, "webmail", "key.pem")

OK_PAGE = """<html><head><title>Webmail</title></head><body>
<p>Accesso effettuato</p>
<input type="hidden" name="sessionid" value="%s">
</body></html>
"""
FAIL_PAGE = """<html><head><title>Webmail</title></head><body>
<p>Login non riuscito</p>
</body></html>
"""


def account_ok(login, password):
    with open(ACCOUNTS, encoding="utf-8") as f:
        for line in f:
            words = line.strip().split(None, 1)
            if len(words) == 2 and not words[0].startswith("#") and words[0].lower() == login.lower():
                return hmac.compare_digest(words[1].encode("utf-8"), password.encode("utf-8"))
    return False


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # so "Expect: 100-continue" is answered; every answer closes
    timeout = 30

    def answer(self, status, html):
        data = html.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(404, "<html><body>Not found</body></html>\n")

    def do_POST(self):
        if urllib.parse.urlsplit(self.path).path != "/authenticate.php":
            return self.do_GET()
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        m = re.search(r'charset="?([\w.:-]+)', self.headers.get("Content-Type", ""), re.I)
        try:
            form = urllib.parse.parse_qs(body.decode("latin-1"), keep_blank_values=True,
                                         encoding=m.group(1) if m else "utf-8", errors="replace")
        except LookupError:
            form = urllib.parse.parse_qs(body.decode("latin-1"), keep_blank_values=True, errors="replace")
        login, password = form.get("login", [""])[0], form.get("password", [""])[0]
        if login and password and account_ok(login, password):
            self.answer(200, OK_PAGE % secrets.token_hex(16))
        else:
            self.answer(200, FAIL_PAGE)


class TLSServer(ThreadingHTTPServer):
    def __init__(self, address, handler):  # serves with CERT and KEY
        super().__init__(address, handler)
        context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
        context.load_cert_chain(CERT, KEY)
        self.socket = context.wrap_socket(self.socket, server_side=True, do_handshake_on_connect=False)

    def finish_request(self, request, client_address):
        try:  # handshake here, in the request's thread, not in accept()
            request.settimeout(self.RequestHandlerClass.timeout)
            request.do_handshake()
        except (ssl.SSLError, OSError) as e:
            print("%s TLS handshake failed: %s" % (client_address[0], e), flush=True)
            return
        super().finish_request(request, client_address)


def main():
    server = TLSServer(("127.0.0.1", 443), Handler)
    print("webmail server on https://127.0.0.1:443 with", CERT, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
