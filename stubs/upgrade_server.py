"""Stand-in for the firmware upgrade server that the Android OBD SDK asks for new box firmware.

Start:  python3 stubs/upgrade_server.py PORT FOLDER
  Listens on 127.0.0.1:PORT (PORT 0 = pick a free port) and prints one line
  "upgrade_server: http://127.0.0.1:<port>" to stdout. Runs until killed (SIGTERM is clean).
  FOLDER holds zips named <MODEL>_<VERSION>.zip (e.g. MAPBAR627H_v1.6.1040.zip), each with
  one entry <name>/<name>.bin. The folder is re-read on every request.

POST /newVersion/queryUpgradeFile  (form fields: version, vin, ...; header "token")
  -> {"code": 1401|1204|206|200, "data": [...]}
GET /firmware/<zipname>  -> the zip bytes, 404 otherwise.
"""
import json
import os
import re
import signal
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

FOLDER = "."


def vkey(version):
    """Numeric sort key of a version string: v1.10 -> (1, 10)."""
    return tuple(int(n) for n in re.findall(r"\d+", version))


def firmware_zips():
    """List (zipname, model, version) for every <MODEL>_<VERSION>.zip in FOLDER."""
    out = []
    for name in sorted(os.listdir(FOLDER)):
        if name.endswith(".zip") and "_" in name and os.path.isfile(os.path.join(FOLDER, name)):
            model, version = name[:-4].rsplit("_", 1)
            out.append((name, model, version))
    return out


class Handler(BaseHTTPRequestHandler):
    def send_body(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply(self, code, data=()):
        body = json.dumps({"code": code, "data": list(data)}).encode()
        self.send_body(200, body, "application/json")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8", "replace"))
        if self.path.split("?")[0] != "/newVersion/queryUpgradeFile":
            return self.send_body(404, b"not found", "text/plain")
        if not (self.headers.get("token") or "").strip():
            return self.reply(1401)
        tokens = (form.get("version") or [""])[0].split()
        # Zips whose model is a whole token of the reported version string.
        candidates = [z for z in firmware_zips() if z[1] in tokens]
        if not candidates:
            return self.reply(1204)
        newer = []
        for name, model, version in candidates:
            i = tokens.index(model)
            reported = tokens[i + 1] if i + 1 < len(tokens) else ""
            if vkey(version) > vkey(reported):
                newer.append((vkey(version), name, model, version))
        if not newer:
            return self.reply(206)
        _, name, model, version = max(newer)
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        self.reply(200, [{
            "version": version,
            "version_info": "%s firmware %s" % (model, version),
            "down_url": "http://%s/firmware/%s" % (host, name),
            "version_type": 1,
            "bin_must_update": 0,
        }])

    def do_GET(self):
        path = unquote(self.path.split("?")[0])
        name = path[len("/firmware/"):] if path.startswith("/firmware/") else ""
        # Only plain file names that are actually listed in FOLDER (no traversal).
        if name and "/" not in name and "\\" not in name and name in os.listdir(FOLDER):
            full = os.path.join(FOLDER, name)
            if os.path.isfile(full):
                with open(full, "rb") as f:
                    return self.send_body(200, f.read(), "application/zip")
        self.send_body(404, b"not found", "text/plain")


def main():
    global FOLDER
    if len(sys.argv) != 3:
        sys.exit("usage: python3 upgrade_server.py PORT FOLDER")
    FOLDER = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # SIGTERM -> clean exit
    print("upgrade_server: http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
