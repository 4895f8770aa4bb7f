#!/usr/bin/env python3
"""Stand-in for the app server (Q.h.api_url): H5 package version check, package download and
file upload, on this machine.

usage: python3 stubs/app_server.py [port] [packages folder]   (defaults 8080 and stubs/h5)

GET  /version/index/version/<v>/os/android/  {"code":"0000","down":".../down/<n>.zip"} for the
     highest package n in the folder when n > v, else {"code":"0001"}
GET  /down/<n>.zip  the folder's <n>/ zipped on the fly, entries named <n>/...
POST any other path  the body is stored in an uploads folder beside the packages folder
"""
import io
import json
import os
import re
import sys
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
PACKAGES = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "h5"))
UPLOADS = os.path.join(os.path.dirname(PACKAGES), "uploads")


def newest_package():
    numbers = [int(n) for n in os.listdir(PACKAGES) if n.isdigit() and os.path.isdir(os.path.join(PACKAGES, n))]
    return max(numbers, default=0)


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        version = re.fullmatch(r"/version/index/version/(\d+)/os/android/?", self.path)
        down = re.fullmatch(r"/down/(\d+)\.zip", self.path)
        if version:
            n = newest_package()
            answer = {"code": "0001"}
            if n > int(version.group(1)):
                answer = {"code": "0000", "down": "http://%s/down/%d.zip" % (self.headers["Host"], n)}
            self.send(200, json.dumps(answer).encode(), "application/json")
        elif down and os.path.isdir(os.path.join(PACKAGES, down.group(1))):
            folder = os.path.join(PACKAGES, down.group(1))
            data = io.BytesIO()
            with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as zf:
                for root, _, files in os.walk(folder):
                    for name in files:
                        path = os.path.join(root, name)
                        zf.write(path, os.path.join(down.group(1), os.path.relpath(path, folder)))
            self.send(200, data.getvalue(), "application/zip")
        else:
            self.send(404, b"not found", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        os.makedirs(UPLOADS, exist_ok=True)
        with open(os.path.join(UPLOADS, "%d.bin" % time.time_ns()), "wb") as f:
            f.write(body)
        self.send(200, b'{"code":"0000"}', "application/json")


if __name__ == "__main__":
    print("app server stand-in on port %d, packages in %s" % (PORT, PACKAGES), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
