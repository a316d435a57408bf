#!/usr/bin/env python3
"""Stand-in for the ad server, which can't be had here: a plain local server, not the real one.

Serves /api/zero/updatetime and /api/zero/ads from zero_ads.json beside it, on 127.0.0.1:PORT.
Requests for http://ads.server.example reach it through the JVM's proxy setting
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); plain requests to it work too.

    python3 stubs/zero_ad_server.py PORT
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "zero_ads.json")


def next_ad(ads, last_id):
    """The ad after the one whose id was shown last (the first when none matches), or None."""
    ids = [ad["id"] for ad in ads]
    start = ids.index(last_id) + 1 if last_id in ids else 0
    return dict(ads[start], need_show=True) if start < len(ads) else None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = urlsplit(self.path)  # an absolute URI when it comes through a proxy setting
        query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        with open(DATA_FILE, encoding="utf-8") as f:
            app = json.load(f).get(query.get("appid"), {})

        if parts.path == "/api/zero/updatetime":
            body = {"update_time": app["update_time"]} if "update_time" in app else {}
        elif parts.path == "/api/zero/ads":
            body = next_ad(app.get("ads", {}).get(query.get("type"), []), query.get("id")) or {}
        else:
            self.send_error(404)
            return

        data = json.dumps(body).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("zero ad server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
