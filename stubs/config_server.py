#!/usr/bin/env python3
"""Stand-in for the app's remote config server, which can't be had here (stdlib only).

Serves on 127.0.0.1, port 8765 by default (the app's config_url setting):
  /config.json  the config: splash image, app version, web-resource version, zip URL and SHA-256
  /web.zip      a zip built from stubs/web/, whose SHA-256 the config gives
  /splash.png   the splash image stubs/splash.png
  /files/NAME   a file to download, named by Content-Disposition
Usage: python3 stubs/config_server.py [PORT] [--app-version V] [--web-version N] [--force]
"""
import argparse
import hashlib
import io
import json
import os
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def build_zip():
    buf = io.BytesIO()
    root = os.path.join(HERE, "web")
    with zipfile.ZipFile(buf, "w") as z:
        for d, _, files in os.walk(root):
            for f in files:
                z.write(os.path.join(d, f), os.path.relpath(os.path.join(d, f), root))
    return buf.getvalue()


def main():
    ap = argparse.ArgumentParser(description="Stand-in remote config server")
    ap.add_argument("port", type=int, nargs="?", default=8765)
    ap.add_argument("--app-version", default="1.0", help="the app is 1.0: a higher one offers an app update")
    ap.add_argument("--web-version", type=int, default=0, help="the app starts at 0: a higher one offers web.zip")
    ap.add_argument("--force", action="store_true", help="mark both updates as forced")
    a = ap.parse_args()
    base = "http://127.0.0.1:%d" % a.port
    zipdata = build_zip()
    config = json.dumps({
        "homeUrl": "",
        "splashImage": base + "/splash.png",
        "app": {"version": a.app_version, "title": "发现新版本", "description": "修复若干问题",
                "force": a.force, "url": base + "/files/app-" + a.app_version + ".apk"},
        "web": {"version": a.web_version, "description": "网页资源更新", "force": a.force,
                "url": base + "/web.zip", "sha256": hashlib.sha256(zipdata).hexdigest()},
    }, ensure_ascii=False).encode("utf-8")

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            headers = {}
            if self.path == "/config.json":
                body = config
            elif self.path == "/web.zip":
                body = zipdata
            elif self.path == "/splash.png":
                with open(os.path.join(HERE, "splash.png"), "rb") as f:
                    body = f.read()
            elif self.path.startswith("/files/"):
                name = self.path[len("/files/"):]
                body = ("%s\n" % name).encode("utf-8") * 1000
                headers["Content-Disposition"] = 'attachment; filename="%s"' % name
            else:
                self.send_error(404)
                return
            self.send_response(200)
            for k, v in headers.items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    print("config server on %s/config.json" % base, flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
