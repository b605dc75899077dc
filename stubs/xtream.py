# Stand-in for an Xtream-Codes IPTV provider (player_api.php, stream/timeshift paths, M3U playlist).
# Usage: python3 stubs/xtream.py [--port 8081] [--catalog stubs/catalog.json]
# Serves on 127.0.0.1 only; every answer is computed from the catalogue file, re-read on each request.
# Point the app at http://127.0.0.1:8081 (user/password from catalog.json "user").
import argparse, base64, json, os, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

CATALOG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json")
# One MPEG-TS null packet: enough bytes to stand for a stream, no real media.
TS_BODY = b"\x47\x1f\xff\x10" + b"\xff" * 184


def load():
    with open(CATALOG, encoding="utf-8") as f:
        return json.load(f)


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def in_cat(item, q):
    cat = q.get("category_id")
    return not cat or str(item.get("category_id")) == cat


def find(items, key, value):
    return next((i for i in items if str(i[key]) == str(value)), None)


def user_info(u):
    exp = int(time.time()) + int(u.get("exp_in_days", 30)) * 86400
    return {"username": u["username"], "password": u["password"], "auth": 1, "status": u.get("status", "Active"),
            "exp_date": str(exp), "max_connections": str(u.get("max_connections", 1)),
            "active_cons": str(u.get("active_cons", 0))}


def live_item(c):
    return {"num": c.get("num", 0), "name": c["name"], "stream_type": "live", "stream_id": c["stream_id"],
            "stream_icon": c.get("stream_icon", ""), "category_id": str(c["category_id"]),
            "tv_archive": int(c.get("tv_archive", 0)), "tv_archive_duration": int(c.get("tv_archive_duration", 0))}


def vod_item(n, v):
    return {"num": n, "name": v["name"], "stream_type": "movie", "stream_id": v["stream_id"],
            "stream_icon": v.get("stream_icon", ""), "rating": v.get("rating", ""), "added": str(v.get("added", 0)),
            "category_id": str(v["category_id"]), "container_extension": v.get("container_extension", "mp4")}


def series_item(n, s):
    return {"num": n, "name": s["name"], "series_id": s["series_id"], "cover": s.get("cover", ""),
            "plot": s.get("plot", ""), "genre": s.get("genre", ""), "releaseDate": s.get("releaseDate", ""),
            "rating": s.get("rating", ""), "last_modified": str(s.get("last_modified", 0)),
            "category_id": str(s["category_id"])}


def vod_info(v):
    info = {k: v.get(k, "") for k in ("name", "plot", "genre", "cast", "director", "releasedate", "duration", "rating")}
    info.update(movie_image=v.get("stream_icon", ""), backdrop_path=[])
    return {"info": info, "movie_data": {"stream_id": v["stream_id"], "name": v["name"],
                                          "container_extension": v.get("container_extension", "mp4"),
                                          "category_id": str(v["category_id"])}}


def series_info(s):
    info = {k: s.get(k, "") for k in ("name", "plot", "genre", "releaseDate", "rating", "cast")}
    info.update(cover=s.get("cover", ""), backdrop_path=[])
    seasons, episodes = [], {}
    for num, eps in s.get("seasons", {}).items():
        seasons.append({"season_number": int(num), "name": "Season " + num, "episode_count": len(eps)})
        episodes[num] = [{"id": str(e["id"]), "episode_num": e["episode_num"], "title": e.get("title", ""),
                          "container_extension": e.get("container_extension", "mp4"), "season": int(num),
                          "info": {"movie_image": e.get("movie_image", ""), "plot": e.get("plot", ""),
                                   "duration": e.get("duration", "")}} for e in eps]
    return {"seasons": seasons, "info": info, "episodes": episodes}


def epg(c, first, count):
    """Hour-long programmes cycling through the channel's shows, slot 0 being the one on air now."""
    shows = c.get("shows") or [c["name"]]
    hour = int(time.time()) // 3600
    out = []
    for h in range(hour + first, hour + first + count):
        start, title = h * 3600, shows[h % len(shows)]
        out.append({"id": str(h), "epg_id": str(c["stream_id"]), "title": b64(title),
                    "description": b64("%s on %s" % (title, c["name"])),
                    "start": datetime.fromtimestamp(start).strftime("%Y-%m-%d %H:%M:%S"),
                    "end": datetime.fromtimestamp(start + 3600).strftime("%Y-%m-%d %H:%M:%S"),
                    "start_timestamp": str(start), "stop_timestamp": str(start + 3600)})
    return {"epg_listings": out}


def api(cat, q):
    act = q.get("action")
    if act is None:
        return {"user_info": user_info(cat["user"])}
    if act == "get_live_categories":
        return cat["live_categories"]
    if act == "get_vod_categories":
        return cat["vod_categories"]
    if act == "get_series_categories":
        return cat["series_categories"]
    if act == "get_live_streams":
        return [live_item(c) for c in cat["live"] if in_cat(c, q)]
    if act == "get_vod_streams":
        return [vod_item(n, v) for n, v in enumerate(cat["vod"], 1) if in_cat(v, q)]
    if act == "get_series":
        return [series_item(n, s) for n, s in enumerate(cat["series"], 1) if in_cat(s, q)]
    if act == "get_vod_info":
        v = find(cat["vod"], "stream_id", q.get("vod_id"))
        return vod_info(v) if v else {"info": [], "movie_data": []}
    if act == "get_series_info":
        s = find(cat["series"], "series_id", q.get("series_id"))
        return series_info(s) if s else {"seasons": [], "info": [], "episodes": []}
    if act in ("get_short_epg", "get_simple_data_table"):
        c = find(cat["live"], "stream_id", q.get("stream_id"))
        if not c:
            return {"epg_listings": []}
        if act == "get_short_epg":
            limit = q.get("limit", "4")
            return epg(c, 0, int(limit) if limit.isdigit() else 4)
        return epg(c, -12, 24)  # the day's guide: twelve hours back, twelve ahead
    return None


def stream_ids(cat, kind):
    if kind in ("live", "timeshift"):
        return {str(c["stream_id"]) for c in cat["live"] if kind == "live" or int(c.get("tv_archive", 0))}
    if kind == "movie":
        return {str(v["stream_id"]) for v in cat["vod"]}
    return {str(e["id"]) for s in cat["series"] for eps in s.get("seasons", {}).values() for e in eps}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        cat = load()
        u = cat["user"]
        if url.path in ("/player_api.php", "/playlist.m3u"):
            if q.get("username") != u["username"] or q.get("password") != u["password"]:
                if url.path == "/playlist.m3u":
                    return self.send(403, b"forbidden\n", "text/plain")
                return self.send_json({"user_info": {"auth": 0}})
            if url.path == "/playlist.m3u":
                return self.send(200, self.playlist(cat).encode("utf-8"), "audio/x-mpegurl")
            out = api(cat, q)
            return self.send_json(out) if out is not None else self.send_json({"error": "unknown action"}, 404)
        self.stream(cat, [unquote(p) for p in url.path.strip("/").split("/")])

    def playlist(self, cat):
        u = cat["user"]
        base = "http://%s/live/%s/%s/" % (self.headers.get("Host", "127.0.0.1"),
                                           quote(u["username"], safe=""), quote(u["password"], safe=""))
        groups = {str(g["category_id"]): g["category_name"] for g in cat["live_categories"]}
        lines = ["#EXTM3U"]
        for c in cat["live"]:
            lines.append('#EXTINF:-1 tvg-logo="%s" group-title="%s",%s'
                         % (c.get("stream_icon", ""), groups.get(str(c["category_id"]), ""), c["name"]))
            lines.append("%s%s.ts" % (base, c["stream_id"]))
        return "\n".join(lines) + "\n"

    def stream(self, cat, parts):
        u = cat["user"]
        kind = parts[0] if parts else ""
        shape = {"live": 4, "movie": 4, "series": 4, "timeshift": 6}.get(kind)
        if shape != len(parts) or parts[1] != u["username"] or parts[2] != u["password"]:
            return self.send(404, b"not found\n", "text/plain")
        if kind == "timeshift":
            try:
                datetime.strptime(parts[4], "%Y-%m-%d:%H-%M")
                ok = int(parts[3]) > 0 and parts[5].endswith(".ts")
            except ValueError:
                ok = False
            if not ok:
                return self.send(404, b"not found\n", "text/plain")
        sid, _, ext = parts[-1].rpartition(".")
        if sid not in stream_ids(cat, kind):
            return self.send(404, b"not found\n", "text/plain")
        if ext == "m3u8":
            body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n%s.ts\n#EXT-X-ENDLIST\n" % quote(sid)
            return self.send(200, body.encode("ascii"), "application/vnd.apple.mpegurl")
        if ext == "ts":
            return self.send(200, TS_BODY, "video/mp2t")
        self.send(200, b"\x00\x00\x00\x08free", "video/mp4")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8081)
    ap.add_argument("--catalog", default=CATALOG)
    a = ap.parse_args()
    CATALOG = a.catalog
    print("xtream stand-in on http://127.0.0.1:%d" % a.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()
