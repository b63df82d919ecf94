#!/usr/bin/env python3
# Stand-in for the home's host box (a device that can't be had here). It is not that device: it
# speaks only the LAN protocol the app's code shows (KeepService, UdpDiscoveryUtils,
# com.ixrario.host.ssdp, SendDataUtils), on a loopback address, and drives no bus or device.
# - discovery: the text "AMXBOX_IP_FOUND" on UDP 9999 is answered to the sender with
#   "SM_ID:<serial>" and "LOCATION:<address>" lines; an SSDP M-SEARCH (ST ixrario-amxbox:device) on
#   UDP 1900 with a reply carrying the same lines;
# - commands: TcpPayload JSON ({"handle","type","time","payload"}) on UDP 11252, answered to the
#   sender's address on the app's port 11252: 1001 register -> a handle; 1005 heartbeat; 2001/2004
#   control -> one 2002 state report per control, built from it; 1003 -> the named files are fetched
#   from the app's config server (loopback URLs only) and the result answered (code 0 or 1); a
#   command under an unknown handle -> 1002 release_handle. Every command is logged as
#   "recv <type> <json>", every fetch as "fetched <url> <status> <bytes>".
# Standard library only. Start: python3 stubs/host/host.py --sn SERIAL [--ip 127.0.0.2] [--log FILE]
import argparse, ipaddress, json, secrets, selectors, signal, socket, sys, threading, time
import urllib.request
from urllib.parse import urlsplit

APP_PORT = 11252           # where the app listens (KeepService.udpPort)
LOG = sys.stderr
LOG_LOCK = threading.Lock()

def log(line):
    with LOG_LOCK:
        LOG.write(line + "\n")
        LOG.flush()

def udp(ip, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    # The app binds the same ports on the wildcard address (with SO_REUSEADDR); this socket's own
    # address is more specific, so datagrams to it come here and the app's to it.
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((ip, port))
    return s

def envelope(handle, typ, payload):
    return json.dumps(dict(handle=handle, type=typ, time=str(int(time.time() * 1000)),
                           payload=payload), ensure_ascii=False).encode("utf-8")

class Host:
    def __init__(self, sn, ip):
        self.sn, self.ip = sn, ip
        self.handles = set()
        self.cmd = udp(ip, 11252)

    def found(self):
        return ("SM_ID:%s\r\nLOCATION:%s\r\n" % (self.sn, self.ip)).encode()

    def discovery(self, sock):
        data, addr = sock.recvfrom(2048)
        if data.strip() == b"AMXBOX_IP_FOUND":
            sock.sendto(self.found(), addr)

    def ssdp(self, sock):
        data, addr = sock.recvfrom(2048)
        text = data.decode("utf-8", "replace")
        if text.startswith("M-SEARCH") and "ixrario-amxbox:device" in text:
            head = "HTTP/1.1 200 OK\r\nST:ixrario-amxbox:device\r\nUSN:uuid:%s\r\n" % self.sn
            sock.sendto(head.encode() + self.found() + b"\r\n", addr)

    def answer(self, addr, handle, typ, payload):
        self.cmd.sendto(envelope(handle, typ, payload), (addr[0], APP_PORT))

    def command(self, sock):
        data, addr = sock.recvfrom(65536)
        text = data.decode("utf-8", "replace")
        try:
            msg = json.loads(text)
            typ, handle, payload = str(msg.get("type")), msg.get("handle"), msg.get("payload")
        except (ValueError, AttributeError):
            log("bad %s" % text)
            return
        log("recv %s %s" % (typ, text))
        if typ == "1001":
            p = payload or {}
            if p.get("sn") == self.sn and p.get("password") == "BOX_CONNECT":
                token = secrets.token_hex(4)
                self.handles.add(token)
                self.answer(addr, "0000", "1001", dict(code=0, handle=token))
            else:
                self.answer(addr, "0000", "1001", dict(code=1))
            return
        if handle not in self.handles:
            self.answer(addr, handle, "1002", dict(cmd="release_handle"))
            return
        if typ == "1005":
            self.answer(addr, handle, "1005", dict(code=0))
        elif typ in ("2001", "2004"):
            for c in payload or []:
                state = dict(st=c.get("st"), si=c.get("si"), fn=c.get("fn"), fv=c.get("fv"), type=0)
                self.answer(addr, handle, "2002", state)
        elif typ == "1003":
            threading.Thread(target=self.fetch, args=(addr, handle, payload or {}),
                             daemon=True).start()

    def fetch(self, addr, handle, payload):
        code = 0 if payload else 1
        for url in payload.values():
            try:
                host = urlsplit(str(url)).hostname or ""
                if not ipaddress.ip_address(socket.gethostbyname(host)).is_loopback:
                    raise ValueError("not a loopback address: %s" % host)
                with urllib.request.urlopen(str(url), timeout=10) as r:
                    body = r.read()
                json.loads(body.decode("utf-8"))
                log("fetched %s %d %d" % (url, r.status, len(body)))
            except Exception as e:
                log("fetched %s failed %s" % (url, e))
                code = 1
        self.answer(addr, handle, "1003", dict(code=code))

def main():
    global LOG
    ap = argparse.ArgumentParser(description="Stand-in for the home's host box (loopback only).")
    ap.add_argument("--sn", required=True, help="the host's serial number (a home's deviceSn)")
    ap.add_argument("--ip", default="127.0.0.2", help="its loopback address (not the app's)")
    ap.add_argument("--log", help="append log lines to this file; default stderr")
    args = ap.parse_args()
    if not ipaddress.ip_address(args.ip).is_loopback:
        sys.exit("--ip must be a loopback address")
    if args.log:
        LOG = open(args.log, "a", encoding="utf-8")
    host = Host(args.sn, args.ip)
    sel = selectors.DefaultSelector()
    sel.register(udp(args.ip, 9999), selectors.EVENT_READ, host.discovery)
    sel.register(udp(args.ip, 1900), selectors.EVENT_READ, host.ssdp)
    sel.register(host.cmd, selectors.EVENT_READ, host.command)
    running = [True]
    def stop(*_):
        running[0] = False
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    log("host %s on %s" % (args.sn, args.ip))
    while running[0]:
        for key, _ in sel.select(timeout=0.5):
            try:
                key.data(key.fileobj)
            except OSError as e:
                log("error %s" % e)
    log("stopped")

if __name__ == "__main__":
    main()
