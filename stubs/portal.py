#!/usr/bin/env python3
"""Stand-in for the media portal the app calls at BASE (not the real service).

Serves the catalog in catalog.json and the small media files in media/ on 127.0.0.1, with the
JSON shapes MainActivity reads.  Usage: python3 stubs/portal.py PORT PRIVATE_PASSWORD
"""
import base64, datetime, difflib, json, os, re, secrets, sys, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "catalog.json"), encoding="utf-8"))
TITLES = DATA["movies"] + DATA["series"]
PAGE = 3
TOKENS = set()


def b64(text):
    return base64.urlsafe_b64encode(text.encode()).decode().rstrip("=")


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4)).decode()


class Portal(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def send(self, code, body, ctype="application/json; charset=utf-8", extra=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def summary(self, item):
        return {k: item[k] for k in ("id", "title", "year", "rating")}

    def sources(self, sources):
        return [{"name": s["name"], "eps": [{"t": e["t"], "u": self.base() + e["u"]} for e in s["eps"]]} for s in sources]

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[7:] in TOKENS

    def do_POST(self):
        if self.path != "/api/private-shorts/login":
            return self.send(404, {"ok": False, "error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            body = {}
        if body.get("password") != self.server.password:
            return self.send(200, {"ok": False, "error": "密码错误"})
        token = secrets.token_hex(16)
        TOKENS.add(token)
        self.send(200, {"ok": True, "token": token})

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        path = url.path
        if path == "/api/daily":
            day = datetime.date.today().toordinal()
            movie, tv = DATA["movies"][day % len(DATA["movies"])], DATA["series"][day % len(DATA["series"])]
            return self.send(200, {"movie": self.summary(movie), "tv": self.summary(tv)})
        if path == "/api/search":
            word = q.get("q", "").strip().lower()
            items = [t for t in TITLES if word and word in t["title"].lower()]
            loose = not items
            if loose:
                near = difflib.get_close_matches(word, [t["title"] for t in TITLES], n=5, cutoff=0.3)
                items = [t for n in near for t in TITLES if t["title"] == n]
            return self.send(200, {"ok": True, "items": [self.summary(t) for t in items], "total": len(items), "loose": loose})
        if path == "/api/play":
            found = [t for t in TITLES if t["title"] == q.get("title") and q.get("id", t["id"]) == t["id"]]
            if not found:
                return self.send(200, {"ok": False, "error": "未找到「%s」的片源" % q.get("title", "")})
            return self.send(200, {"ok": True, "sources": self.sources(found[0]["sources"])})
        if path == "/api/live":
            return self.send(200, {"groups": [{"name": g["name"], "channels": [{"name": c["name"], "url": self.base() + c["url"]} for c in g["channels"]]} for g in DATA["live"]]})
        if path.startswith("/api/private-shorts/"):
            if not self.authorized():
                return self.send(401, {"ok": False, "error": "unauthorized"})
            shorts = DATA["shorts"]
            if path.endswith("/feed"):
                # Pages overlap by one item, as a live feed that shifts between calls does.
                page = max(1, int(q.get("page", "1") or 1))
                start = (page - 1) * PAGE
                items = [{"id": s["id"], "title": s["title"]} for s in shorts[start:start + PAGE + 1]]
                return self.send(200, {"ok": True, "items": items, "hasMore": start + PAGE < len(shorts)})
            if path.endswith("/play"):
                found = [s for s in shorts if s["id"] == q.get("id")]
                if not found:
                    return self.send(200, {"ok": False, "error": "短剧不存在"})
                eps = [{"t": "第%d集" % (i + 1), "u": self.base() + u} for i, u in enumerate(found[0]["eps"])]
                return self.send(200, {"ok": True, "sources": [{"name": "短剧", "eps": eps}]})
        if path == "/api/stream":
            return self.stream(q)
        if path.startswith("/go/"):
            return self.send(302, b"", "text/plain", [("Location", "/media/" + path[4:] + ("?" + url.query if url.query else ""))])
        if path.startswith("/media/"):
            return self.media(os.path.basename(path))
        self.send(404, {"ok": False, "error": "not found"})

    def stream(self, q):
        try:
            source = unb64(q.get("u", ""))
            with urllib.request.urlopen(source, timeout=15) as r:
                body, ctype = r.read(), r.headers.get("Content-Type", "application/octet-stream")
        except Exception as e:
            return self.send(502, {"ok": False, "error": str(e)})
        if body.lstrip().startswith(b"#EXTM3U"):
            def entry(ref):
                full = urllib.parse.urljoin(source, ref)
                return full if q.get("m") == "list" else self.base() + "/api/stream?u=" + b64(full)
            lines = []
            for line in body.decode("utf-8").splitlines():
                if line.strip() and not line.startswith("#"):
                    line = entry(line.strip())
                else:
                    line = re.sub(r'URI="([^"]+)"', lambda m: 'URI="%s"' % entry(m.group(1)), line)
                lines.append(line)
            return self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")
        self.send(200, body, ctype)

    def media(self, name):
        file = os.path.join(HERE, "media", name)
        if not os.path.isfile(file):
            return self.send(404, b"missing", "text/plain")
        data = open(file, "rb").read()
        ctype = {"m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t"}.get(name.rsplit(".", 1)[-1], "video/mp4")
        m = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        if not m or m.groups() == ("", ""):
            return self.send(200, data, ctype, [("Accept-Ranges", "bytes")])
        first, last = m.groups()
        start = int(first) if first else max(0, len(data) - int(last))
        end = min(int(last), len(data) - 1) if first and last else len(data) - 1
        if start > end:
            return self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % len(data))])
        self.send(206, data[start:end + 1], ctype, [("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Portal)
    server.password = sys.argv[2]
    print("portal on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
