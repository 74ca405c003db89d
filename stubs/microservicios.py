# Stand-in for the t3b microservices on 127.0.0.1:9100: /oauth/token signs JWTs, the rest is echoed.
import base64, hashlib, hmac, json, os
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

KEY = os.environ.get("CONFIG_SECURITY_OAUTH_JWT_KEY", "secreto_t3b").encode()
USERS = {"admin": "ROLE_ADMIN", "andres": "ROLE_USER"}


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        self.send_response(status)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())

    def do_GET(self):
        self.answer(200, {"method": self.command, "path": self.path, "userida": self.headers["userida"]})

    def do_POST(self):
        if self.path != "/oauth/token":
            return self.do_GET()
        if not str(self.headers["Authorization"]).startswith("Basic "):
            return self.answer(401, {"error": "unauthorized"})
        form = dict(parse_qsl(self.rfile.read(int(self.headers["Content-Length"] or 0)).decode()))
        user = form.get("username")
        if form.get("grant_type") != "password" or user not in USERS or form.get("password") != "12345":
            return self.answer(400, {"error": "invalid_grant"})
        claims = json.dumps({"user_name": user, "authorities": [USERS[user]]})
        signed = b64(b'{"alg":"HS256","typ":"JWT"}') + "." + b64(claims.encode())
        signature = b64(hmac.new(KEY, signed.encode(), hashlib.sha256).digest())
        self.answer(200, {"access_token": signed + "." + signature})


HTTPServer(("127.0.0.1", 9100), Handler).serve_forever()
