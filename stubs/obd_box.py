"""Stand-in for the OBD box (a device): an ELM327-style OBD-II adapter with a
firmware bootloader, served on a pseudo-terminal for the Java SDK to open as
its serial port.

Usage:
  python3 stubs/obd_box.py LINK [--version STR] [--rpm N] [--speed N]
      [--vin STR] [--dtc CODES] [--distance KM] [--image FILE]
      [--no-protocol] [--silent]

LINK becomes a symlink to the pseudo-terminal's slave (e.g. /dev/pts/3); once
it exists the box prints "obd_box: LINK -> /dev/pts/N". The link is removed on
exit (SIGTERM / SIGINT). --dtc takes a comma-separated list like P0133,C0300.
"""
import argparse
import os
import select
import signal
import sys
import time
import tty

PROMPT = b"\r\r>"
BOOT_ANSWER = b"\x15B\r"      # NAK 'B' CR: "bootloader ready"
ACK, NAK = b"\x06\r", b"\x15\r"
FRAME_LEN = 264
NO_PROTOCOL = "SEARCHING...\rUNABLE TO CONNECT"


def encode_dtc(code):
    """'P0133' -> two bytes: (T<<6)|(d1<<4)|d2, (d3<<4)|d4."""
    t = "PCBU".index(code[0])
    d = [int(c, 16) for c in code[1:5]]
    return [((t << 6) | (d[0] << 4) | d[1]) & 0xFF, (d[2] << 4) | d[3]]


class Box:
    def __init__(self, args):
        self.args = args
        self.codes = [c for c in (args.dtc or "").upper().split(",") if c]
        self.distance = args.distance
        self.echo = True
        self.boot = False      # bootloader mode?
        self.line = b""        # ELM327 input until CR
        self.buf = b""         # bootloader input
        self.image = []
        self.expected = 1

    def feed(self, data):
        """Handle received bytes; return the bytes to send back as a list of writes."""
        out = []
        while data:
            if self.boot:
                self.buf += data
                data = self.boot_step(out)  # leftover after an end frame
                continue
            byte, data = data[:1], data[1:]
            if byte != b"\r":
                self.line += byte
                continue
            raw, self.line = self.line.replace(b"\n", b""), b""
            cmd = raw.replace(b" ", b"").decode("latin-1").upper()
            if not cmd:
                continue
            if cmd == "ATBOOT":
                self.boot, self.buf = True, b""
                self.image, self.expected = [], 1
                out.append(BOOT_ANSWER)
                continue
            echo = raw + b"\r" if self.echo else b""
            out.append(echo + self.answer(cmd).encode("latin-1") + PROMPT)
        return out

    def answer(self, cmd):
        """Body of the ELM327 reply to one command (lines joined by CR)."""
        a = self.args
        if cmd == "ATZ":
            self.echo = True
            return a.version
        if cmd == "ATI":
            return a.version
        if cmd == "ATE0":
            self.echo = False
            return "OK"
        if cmd == "ATSP0":
            return "OK"
        if cmd.startswith("AT"):
            return "?"
        if a.no_protocol:
            return NO_PROTOCOL
        if cmd == "0100":
            return "41 00 BE 3F B8 13"
        if cmd == "010C":
            v = min(max(a.rpm * 4, 0), 0xFFFF)
            return "41 0C %02X %02X" % (v >> 8, v & 0xFF)
        if cmd == "010D":
            return "41 0D %02X" % min(max(a.speed, 0), 0xFF)
        if cmd == "0131":
            v = min(max(self.distance, 0), 0xFFFF)
            return "41 31 %02X %02X" % (v >> 8, v & 0xFF)
        if cmd == "0902":
            if not a.vin:
                return "NO DATA"
            data = b"\0\0\0" + a.vin.encode("ascii", "replace").ljust(17)[:17]
            return "\r".join("49 02 %02X " % (i + 1) + " ".join(
                "%02X" % b for b in data[4 * i:4 * i + 4]) for i in range(5))
        if cmd == "03":
            raw = [b for c in self.codes for b in encode_dtc(c)] or [0] * 6
            raw += [0] * (-len(raw) % 6)
            return "\r".join("43 " + " ".join("%02X" % b for b in raw[i:i + 6])
                             for i in range(0, len(raw), 6))
        if cmd == "04":
            self.codes, self.distance = [], 0
            return "44"
        return "?"

    def boot_step(self, out):
        """Consume bootloader frames from self.buf; return bytes left for ELM mode."""
        while self.buf:
            if self.buf.startswith(b"ATBOOT\r"):
                self.buf = self.buf[7:]
                out.append(BOOT_ANSWER)
            elif b"ATBOOT\r".startswith(self.buf):
                break                          # maybe a partial "ATBOOT\r"
            elif self.buf[0] not in (0x01, 0x04):
                self.buf = self.buf[1:]        # garbage between frames
            elif len(self.buf) < FRAME_LEN:
                break                          # wait for the rest of the frame
            else:
                frame, self.buf = self.buf[:FRAME_LEN], self.buf[FRAME_LEN:]
                if frame[0] == 0x04:
                    out.append(ACK)
                    self.finish_image()
                    rest, self.buf = self.buf, b""
                    self.boot, self.echo, self.line = False, True, b""
                    return rest
                data = frame[4:260]
                ok = (frame[1] * 256 + frame[2] == self.expected
                      and frame[3] == frame[2] ^ 0xFF
                      and frame[260] == sum(data) & 0xFF)
                if ok:
                    self.image.append(data)
                    self.expected += 1
                out.append(ACK if ok else NAK)
        return b""

    def finish_image(self):
        image = b"".join(self.image)
        target = self.args.image or "(not written)"
        if self.args.image:
            with open(self.args.image, "wb") as f:
                f.write(image)
        print("obd_box: image %d bytes -> %s" % (len(image), target), flush=True)


def main():
    p = argparse.ArgumentParser(description="Stand-in for the OBD box (ELM327 + bootloader).")
    p.add_argument("link")
    p.add_argument("--version", default="ELM327 v1.5")
    p.add_argument("--rpm", type=int, default=0)
    p.add_argument("--speed", type=int, default=0)
    p.add_argument("--vin")
    p.add_argument("--dtc")
    p.add_argument("--distance", type=int, default=0)
    p.add_argument("--image")
    p.add_argument("--no-protocol", action="store_true")
    p.add_argument("--silent", action="store_true")
    args = p.parse_args()

    master, slave = os.openpty()   # slave stays open: reopening the port never hangs up
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGINT, lambda *_: sys.exit(0))
    print("obd_box: %s -> %s" % (args.link, os.ttyname(slave)), flush=True)

    box = Box(args)
    try:
        while True:
            try:
                if not select.select([master], [], [], 1.0)[0]:
                    continue
                data = os.read(master, 4096)
            except OSError:            # e.g. EIO: never give up
                time.sleep(0.05)
                continue
            if not data:
                time.sleep(0.05)
                continue
            if args.silent:
                continue
            for reply in box.feed(data):
                try:
                    os.write(master, reply)
                except OSError:
                    pass
    finally:
        if os.path.islink(args.link):
            os.remove(args.link)


if __name__ == "__main__":
    main()
