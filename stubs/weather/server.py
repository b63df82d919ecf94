#!/usr/bin/env python3
# Stand-in for the weather service that WeatherApi names (https://tianqiapi.com/api/, version v6).
# It is not that service: it answers GET /api/?city=<name> from data.json beside this file, one
# entry per city with the fields WeatherJson reads (an empty city gets the file's first entry,
# as the real service answers the caller's own city; an unknown one gets its error answer). It
# speaks HTTPS with the certificate that cert.sh makes, listens on 127.0.0.1 only and reads no
# app key. Standard library only.
#
# Start: python3 stubs/weather/server.py [--port 443] [--cert target/weather/cert.pem]
#        [--key target/weather/key.pem] [--data FILE] [--log FILE]
# tianqiapi.com resolves to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
import argparse, json, os, signal, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CITIES = []
LOG = sys.stderr

def answer(city):
    """The data entry for a city; the first entry for an empty one; None for an unknown one."""
    if not city:
        return CITIES[0] if CITIES else None
    return next((c for c in CITIES if c.get("city") == city), None)

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "weather-stand-in/1.0"
    timeout = 30

    def log_message(self, fmt, *args):
        LOG.write("%s\n" % (fmt % args))
        LOG.flush()

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/api":
            return self.reply(404, {"errcode": 404, "errmsg": "not found: " + url.path})
        city = (parse_qs(url.query).get("city") or [""])[0]
        found = answer(city)
        self.reply(200, found if found else {"errcode": 100, "errmsg": "城市不存在: " + city})

    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

class Server(ThreadingHTTPServer):
    daemon_threads = True

def main():
    global CITIES, LOG
    ap = argparse.ArgumentParser(description="Stand-in for the weather service (127.0.0.1, HTTPS).")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", default="target/weather/cert.pem")
    ap.add_argument("--key", default="target/weather/key.pem")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--log", help="append request lines to this file; default stderr")
    args = ap.parse_args()
    if args.log:
        LOG = open(args.log, "a", encoding="utf-8")
    with open(args.data, encoding="utf-8") as f:
        CITIES = json.load(f)["cities"]
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    srv = Server(("127.0.0.1", args.port), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    stop = lambda *_: threading.Thread(target=srv.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    LOG.write("listening 127.0.0.1:%d\n" % args.port)
    LOG.flush()
    try:
        srv.serve_forever(poll_interval=0.5)
    finally:
        srv.server_close()

if __name__ == "__main__":
    main()
