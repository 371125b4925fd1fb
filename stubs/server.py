#!/usr/bin/env python3
"""Stand-in for the provider's servers, which can't be had here: the configuration server
(R.string.api_path), the activation check (a licence server: it always refuses), the sign-up page,
the IPTV panel (panel_api.php, player_api.php), the M3U playlist and the streams.

Run: python3 stubs/server.py [port]   (default 8089, the port of api_path; listens on localhost)
Every URL it hands out is built from the request's Host header, so it points back at this machine.
"""
import base64
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

USERNAME, PASSWORD = "demo", "demo-pass"
LIVE_CATEGORIES = [("1", "News"), ("2", "Sports")]
MOVIE_CATEGORIES = [("11", "Action"), ("12", "Comedy")]
LIVE = [(101, "World News", "1"), (102, "Business Today", "1"), (103, "Weather Now", "1"),
        (201, "Football One", "2"), (202, "Tennis Live", "2"), (203, "Racing HD", "2")]
MOVIES = [(301, "The Long Chase", "11", "mp4"), (302, "Iron Harbour", "11", "mkv"),
          (401, "Laugh Track", "12", "mp4"), (402, "Office Days", "12", "avi")]
PROGRAMMES = ["Morning Show", "Headlines", "Documentary", "Magazine", "Evening Report", "Late Film"]


def b64(text):
    return base64.b64encode(text.encode()).decode()


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port)

    def send(self, code, body, ctype="application/json"):
        data = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def config(self):
        base = self.base()
        data = {"MainURL": base + "/", "Username": USERNAME, "Password": PASSWORD, "Version": "3",
                "UserAgent": "TellavelPlayer/1.0", "Banner": "", "Interstitial": "", "Website": base,
                "Facebook": "", "Message": "Welcome", "UrlUpdate": "", "BtName": "Update",
                "NotificationID": "1", "NotificationName": "Hello", "NotificationMSG": "Enjoy",
                "AboutMSG": "A stand-in provider.", "SignupURL": base + "/signup.html",
                "ValidateURL": base + "/validate.php", "M3uURL": base + "/playlist.m3u",
                "AdProvider": "0", "DonateLink": "", "PremiumLink": ""}
        encoded = b64(json.dumps({"DATA": [data]}))
        # the app deletes the character at index 2 before decoding
        return encoded[:2] + "x" + encoded[2:]

    def panel(self):
        host = self.headers.get("Host", "localhost")
        name, _, port = host.partition(":")
        channels = {}
        for num, (sid, title, cat) in enumerate(LIVE, 1):
            channels[str(sid)] = {"num": num, "name": title, "stream_type": "live", "stream_id": str(sid),
                                  "stream_icon": "%s/logo/%d.png" % (self.base(), sid), "category_id": cat,
                                  "live": "1", "container_extension": None}
        for num, (sid, title, cat, ext) in enumerate(MOVIES, len(LIVE) + 1):
            channels[str(sid)] = {"num": num, "name": title, "stream_type": "movie", "stream_id": str(sid),
                                  "stream_icon": "%s/logo/%d.png" % (self.base(), sid), "category_id": cat,
                                  "live": "0", "container_extension": ext}
        return {"user_info": {"username": USERNAME, "password": PASSWORD, "auth": 1, "status": "Active",
                              "exp_date": str(int(time.time()) + 30 * 86400), "is_trial": "0",
                              "active_cons": "0", "created_at": str(int(time.time()) - 86400),
                              "max_connections": "1", "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": {"url": name, "port": port or "80"},
                "categories": {"live": [{"category_id": c, "category_name": n, "parent_id": 0} for c, n in LIVE_CATEGORIES],
                               "movie": [{"category_id": c, "category_name": n, "parent_id": 0} for c, n in MOVIE_CATEGORIES]},
                "available_channels": channels}

    def epg(self, stream_id):
        if stream_id not in [str(c[0]) for c in LIVE]:
            return {"epg_listings": []}
        now = time.localtime()
        midnight = time.mktime((now.tm_year, now.tm_mon, now.tm_mday - 1, 0, 0, 0, 0, 0, -1))
        listings = []
        for i in range(36):  # yesterday, today and tomorrow, one programme every two hours
            start = int(midnight) + i * 7200
            title = PROGRAMMES[i % len(PROGRAMMES)]
            listings.append({"id": str(i), "title": b64(title), "description": b64(title + " on channel " + stream_id),
                             "start_timestamp": str(start), "stop_timestamp": str(start + 7200)})
        return {"epg_listings": listings}

    def playlist(self):
        lines = ["#EXTM3U"]
        names = dict(LIVE_CATEGORIES)
        for sid, title, cat in LIVE:
            lines.append('#EXTINF:-1 tvg-name="%s" tvg-logo="%s/logo/%d.png" group-title="%s",%s'
                         % (title, self.base(), sid, names[cat], title))
            lines.append("%s/live/%s/%s/%d.ts" % (self.base(), USERNAME, PASSWORD, sid))
        return "\n".join(lines) + "\n"

    def stream(self, parts):
        # /live/<user>/<pass>/<id>.ts or /movie/<user>/<pass>/<id>.<ext>
        if len(parts) == 4 and parts[1] == USERNAME and parts[2] == PASSWORD:
            sid, _, ext = parts[3].partition(".")
            if parts[0] == "live" and ext == "ts" and sid in [str(c[0]) for c in LIVE]:
                return True
            if parts[0] == "movie" and (sid, ext) in [(str(m[0]), m[3]) for m in MOVIES]:
                return True
        return False

    def do_POST(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length", 0))
        self.rfile.read(length)
        if url.path == "/api.php":
            if not self.headers.get("Authorization"):
                return self.send(401, '{"error":"unauthorized"}')
            return self.send(200, self.config(), "text/plain")
        if url.path == "/validate.php":
            return self.send(200, json.dumps({"status": 0, "message": "Invalid activation code"}))
        self.send(404, "not found", "text/plain")

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        valid = query.get("username") == USERNAME and query.get("password") == PASSWORD
        if url.path == "/signup.html":
            return self.send(200, "<html><body><h1>Sign up</h1><p>Ask your provider for an activation code.</p></body></html>", "text/html")
        if url.path == "/panel_api.php":
            return self.send(200, json.dumps(self.panel() if valid else {"user_info": {"auth": 0}}))
        if url.path == "/player_api.php" and query.get("action") == "get_simple_data_table":
            return self.send(200, json.dumps(self.epg(query.get("stream_id", "") if valid else "")))
        if url.path == "/playlist.m3u":
            return self.send(200, self.playlist(), "audio/x-mpegurl")
        if self.stream(url.path.strip("/").split("/")):
            return self.send(200, b"\x47" * 188 * 4, "video/mp2t")
        self.send(404, "not found", "text/plain")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
