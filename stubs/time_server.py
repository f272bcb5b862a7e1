#!/usr/bin/python3
# Stand-in for the internet time server time-c.nist.gov: RFC 868 TIME protocol over TCP on
# 127.0.0.1:37. Each connection gets 4 bytes (big-endian unsigned seconds since 1900-01-01 00:00 UTC)
# and is closed. The time is this machine's clock, or `--fixed yyyyMMddHHmm` (UTC); on each connection
# a yyyyMMddHHmm (UTC) value in DATA/fixed_time (DATA = $STUB_DATA, default stubs/data) overrides both.
import argparse
import calendar
import os
import re
import socketserver
import struct
import time

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.abspath(os.environ.get("STUB_DATA") or os.path.join(HERE, "data"))
FIXED_FILE = os.path.join(DATA, "fixed_time")
SECONDS_1900_TO_1970 = 2208988800


def parse_fixed(value):
    """yyyyMMddHHmm (UTC) -> Unix seconds; ValueError if malformed."""
    if not re.fullmatch(r"\d{12}", value):
        raise ValueError("expected yyyyMMddHHmm, got %r" % value)
    return calendar.timegm(time.strptime(value, "%Y%m%d%H%M"))


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        seconds = self.server.fixed if self.server.fixed is not None else int(time.time())
        try:
            with open(FIXED_FILE) as f:
                seconds = parse_fixed(f.read().strip())
        except FileNotFoundError:
            pass
        except ValueError as e:
            print("ignoring", FIXED_FILE, ":", e, flush=True)
        try:
            self.request.sendall(struct.pack(">I", (seconds + SECONDS_1900_TO_1970) & 0xFFFFFFFF))
        except OSError:
            pass


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    parser = argparse.ArgumentParser(description="RFC 868 time server stand-in on 127.0.0.1:37")
    parser.add_argument("--fixed", metavar="yyyyMMddHHmm", help="answer this UTC time instead of the clock")
    args = parser.parse_args()
    try:
        fixed = parse_fixed(args.fixed) if args.fixed else None
    except ValueError as e:
        parser.error(str(e))
    server = Server(("127.0.0.1", 37), Handler)
    server.fixed = fixed
    print("time server on 127.0.0.1:37, fixed:", args.fixed, "override file:", FIXED_FILE, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
