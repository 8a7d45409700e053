#!/usr/bin/env python3
"""Stands in for the game's server, which cannot be had here.

Answers the JSON posts that the app makes (the URLs in src/main/res/values/strings.xml), computed
from what it receives and kept in memory while it runs. Standard library only.
Usage: python3 stubs/server.py [port]    (localhost; port 18080 by default)
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

# id, code, names by language
COUNTRIES = [
    (392, "JP", {"en": "Japan", "ja": "日本"}),
    (250, "FR", {"en": "France", "ja": "フランス", "fr": "France"}),
    (840, "US", {"en": "United States", "ja": "アメリカ合衆国"}),
]
profiles = {}  # uuid -> profile
mails = {}  # mail -> uuid
orders = set()  # order ids whose receipt was taken


def login(req):
    return {"status": "SUCCESS", "ssid": uuid.uuid4().hex,
            "usertype": "1" if req.get("uuid") in profiles else "0"}


def country(req):
    lang = req.get("l", "en")
    return {"status": "SUCCESS",
            "country": [[str(id), code, "", "", names.get(lang, names["en"])] for id, code, names in COUNTRIES]}


def profile(req):
    if not req.get("nickname") or not req.get("country_id"):
        return {"status": "ERROR"}
    profiles[req.get("uuid")] = req
    return {"status": "SUCCESS"}


def mail(req):
    if mails.get(req.get("mailtext"), req.get("uuid")) != req.get("uuid"):
        return {"status": "ERROR"}
    mails[req.get("mailtext")] = req.get("uuid")
    return {"status": "SUCCESS"}


def receipt(req):
    try:
        order = json.loads(req.get("itempurchase") or "{}").get("orderId")
    except ValueError:
        order = None
    taken = req.get("googleappstatus") == "0" and order and order not in orders
    if taken:
        orders.add(order)
    return {"status": "SUCCESS" if taken else "ERROR", "payload": req.get("payload")}


ROUTES = {"/login": login, "/country": country, "/profile_regist": profile, "/mail_regist": mail,
          "/receipt": receipt}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            req = None
        if route is None or not isinstance(req, dict):
            self.send_error(404 if route is None else 400)
            return
        body = json.dumps(route(req)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    HTTPServer(("localhost", port), Handler).serve_forever()
