"""Stand-in for the two outside servers, the device platform (/device) and the DSS (/dss), on localhost:8090.

Usage: python3 stubs/stand_in.py ROWS_JSON_FILE
The rows file is read again on each request; accepted DSS batches are printed, one line a batch.
"""
import json
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


def device(body):
    form = parse_qs(body.decode())
    try:
        since = form["lastChangeTime"][0]
        datetime.strptime(since, "%Y-%m-%d %H:%M:%S")
        limit = int(form.get("rows", ["100"])[0])
    except (KeyError, ValueError):
        return {"result": 1, "msg": "lastChangeTime (yyyy-MM-dd HH:mm:ss) and a numeric rows are required"}
    with open(sys.argv[1]) as f:
        rows = sorted((r for r in json.load(f) if r["lastChangeTime"] > since), key=lambda r: r["lastChangeTime"])
    return {"result": 0, "msg": "", "data": {"rows": rows[:limit]}}


def dss(body):
    try:
        batch = json.loads(body)
    except ValueError:
        return {"rc": 1, "err": "body is not JSON"}
    if not isinstance(batch, list):
        return {"rc": 1, "err": "body is not a JSON array"}
    for i, record in enumerate(batch):
        values = record.get("factorValues") or {}
        if not isinstance(record.get("datetime"), (int, float)) or not record.get("deviceCode") \
                or not record.get("deviceType") or not values.get("JDLJW-region") or not values.get("JDLJW-street"):
            return {"rc": 1, "err": "record %d lacks datetime, deviceCode, deviceType, region or street" % i}
    print(json.dumps(batch), flush=True)
    return {"rc": 0}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        routes = {"/device": device, "/dss": dss}
        if self.path not in routes:
            self.send_error(404)
            return
        answer = json.dumps(routes[self.path](body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


HTTPServer(("localhost", 8090), Handler).serve_forever()
