"""Stand-in for the PIC microcontroller: a plain device double on a pseudo-terminal, not the PIC.

Usage: python3 stubs/fake_pic.py LINK

LINK becomes a symbolic link to the pseudo-terminal's device side. Each frame written to it
(the bytes between "&" and "$") is answered with an ack, then with a message back:
  PIC18  &[M]:sender:command:message:id$          ->  &[A]id$  then  &[M]PIC:command:message$
  DsPic  &picId:length:command:message:ackId:check$  ->  &AackId$  then the same frame
"""
import os
import pty
import sys
import tty


def answer(frame):
    if frame.startswith("[M]:"):
        _, command, rest = frame[4:].split(":", 2)
        message, msg_id = rest.rsplit(":", 1)
        return ["[A]" + msg_id, "[M]PIC:" + command + ":" + message]
    fields = frame.split(":")
    if len(fields) == 6:
        return ["A" + fields[4], frame]
    return []


def main():
    link = sys.argv[1]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("fake PIC ready on " + link, flush=True)
    buffer = b""
    while True:
        buffer += os.read(master, 1024)
        while b"$" in buffer:
            frame, buffer = buffer.split(b"$", 1)
            if b"&" in frame:
                text = frame[frame.index(b"&") + 1:].decode("ascii", "replace")
                for reply in answer(text):
                    os.write(master, ("&" + reply + "$").encode("ascii"))


if __name__ == "__main__":
    main()
