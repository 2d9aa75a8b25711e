#!/usr/bin/env python3
"""Stand-in for the app's upload server, which cannot be had here.

    python3 stubs/upload_server.py [PORT]      (PORT defaults to 8080)

Takes the multipart POST that the app sends to /hyce/file/uploadFileImg.do, also when the
request line carries the absolute URL (the app reaches it as its HTTP proxy), stores the
"file" part under stubs/uploads/ and answers the JSON that the app reads:
{"status": "true", "errorMsg": "", "filePath": "<where it stored the file>"}.
"""
import email.parser
import email.policy
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

UPLOAD_PATH = "/hyce/file/uploadFileImg.do"
STORE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "uploads")


def file_part(content_type, body):
    """The "file" part of a multipart/form-data body, as (filename, bytes), or None."""
    head = b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n"
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
    if not message.is_multipart():
        return None
    for part in message.iter_parts():
        if part.get_param("name", header="content-disposition") == "file":
            return part.get_filename() or "upload", part.get_payload(decode=True) or b""
    return None


class Handler(BaseHTTPRequestHandler):

    def do_POST(self):
        if urlsplit(self.path).path != UPLOAD_PATH:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        part = file_part(self.headers.get("Content-Type", ""), body)
        if part is None or not part[1]:
            self.answer("false", "no file in the request", "")
            return
        os.makedirs(STORE, exist_ok=True)
        path = os.path.join(STORE, uuid.uuid4().hex + "_" + os.path.basename(part[0]))
        with open(path, "wb") as f:
            f.write(part[1])
        self.answer("true", "", path)

    def answer(self, status, error_msg, file_path):
        data = json.dumps({"status": status, "errorMsg": error_msg,
                           "filePath": file_path}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"upload server on port {port}, storing under {STORE}", flush=True)
    ThreadingHTTPServer(("", port), Handler).serve_forever()
