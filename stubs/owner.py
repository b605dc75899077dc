# Stand-in for the app owner's Supabase-style backend (POST /rest/v1/rpc/<name>) and its codes list
# (GET /codes.json). The licence calls (activate, get_playlist, trial_days_left) always refuse.
# Usage: python3 stubs/owner.py [--port 8082] [--config stubs/owner.json] [--state stubs/state/devices.json]
# Serves on 127.0.0.1 only; the "apikey" header must equal owner.json "apikey". Devices persist in the state file.
import argparse, json, os, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CONFIG = os.path.join(HERE, "owner.json")
STATE = os.path.join(HERE, "state", "devices.json")
LOCK = threading.Lock()
DEVICES = {}  # device id -> {device_id, code_hash, app_version, platform, blocked, first_epoch, last_epoch}


def load_config():
    with open(CONFIG, encoding="utf-8") as f:
        return json.load(f)


def save_devices():
    os.makedirs(os.path.dirname(STATE), exist_ok=True)
    tmp = STATE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(list(DEVICES.values()), f, indent=1)
    os.replace(tmp, STATE)


class Refused(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def check_secret(cfg, body):
    if body.get("p_secret") != cfg["admin_secret"]:
        raise Refused(401, "wrong secret")


def heartbeat(cfg, body):
    did = str(body.get("p_device_id") or "").strip()
    if not did:
        raise Refused(400, "p_device_id missing")
    now = int(time.time())
    d = DEVICES.setdefault(did, {"device_id": did, "blocked": False, "first_epoch": now})
    d.update(code_hash=str(body.get("p_code_hash") or ""), app_version=str(body.get("p_version") or ""),
             platform=str(body.get("p_platform") or ""), last_epoch=now)
    save_devices()
    return d["blocked"]


def admin_devices(cfg, body):
    check_secret(cfg, body)
    return sorted(DEVICES.values(), key=lambda d: -d["last_epoch"])


def admin_block(cfg, body):
    check_secret(cfg, body)
    d = DEVICES.get(str(body.get("p_device_id") or ""))
    if d is None:
        raise Refused(404, "unknown device")
    d["blocked"] = body.get("p_blocked") in (True, "true", 1)
    save_devices()
    return True


RPC = {
    "heartbeat": heartbeat,
    "get_contact": lambda cfg, body: cfg["contact"],
    "get_control": lambda cfg, body: cfg["control"],
    "trial_days_left": lambda cfg, body: 0,                                # grants no trial days
    "admin_devices": admin_devices,
    "admin_block": admin_block,
    "activate": lambda cfg, body: {"ok": False, "reason": "invalid"},      # licence server: always refuses
    "get_playlist": lambda cfg, body: {"ok": False},                       # licence server: always refuses
}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, obj, code=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.split("?")[0] == "/codes.json":
            return self.send_json({"codes": load_config().get("codes", [])})
        self.send_json({"message": "not found"}, 404)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        cfg = load_config()
        prefix = "/rest/v1/rpc/"
        fn = RPC.get(self.path[len(prefix):]) if self.path.startswith(prefix) else None
        if self.headers.get("apikey") != cfg["apikey"]:
            return self.send_json({"message": "Invalid API key"}, 401)
        if fn is None:
            return self.send_json({"message": "function not found"}, 404)
        try:
            body = json.loads(raw or b"{}")
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send_json({"message": "body is not a JSON object"}, 400)
        try:
            with LOCK:
                out = fn(cfg, body)
        except Refused as e:
            return self.send_json({"message": str(e)}, e.code)
        self.send_json(out)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8082)
    ap.add_argument("--config", default=CONFIG)
    ap.add_argument("--state", default=STATE)
    a = ap.parse_args()
    CONFIG, STATE = a.config, a.state
    if os.path.exists(STATE):
        with open(STATE, encoding="utf-8") as f:
            DEVICES.update((d["device_id"], d) for d in json.load(f))
    print("owner stand-in on http://127.0.0.1:%d" % a.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()
