#!/usr/bin/env python3
"""Stand-in for the restaurant's booking server, for running RezervMasa here (not the real server).

Serves, under /api on 127.0.0.1, the calls that data/RezervApi.kt makes, on in-memory data seeded
from seed.json, plus the two calls the customers' side would send:
  POST /api/tables/{ulid}/service-requests  {"type": "bill"|"assistance", "payment", "note"}
  POST /api/tables/{ulid}/orders            {"lines": [{"name", "qty", "price", "comment"}], "notes"}
Usage: python3 stubs/server.py [PORT] [SEED]   (default 8080 and stubs/seed.json)
"""
import json
import os
import re
import secrets
import sys
import threading
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ACTIVE = {"pending", "confirmed", "seated"}
LABELS = {"pending": "În așteptare", "confirmed": "Confirmată", "seated": "La masă",
          "completed": "Finalizată", "cancelled": "Anulată", "no_show": "No-show"}
KINDS = {"bill": "Cere nota de plată", "assistance": "Cere ajutor"}
LOCK = threading.Lock()
TOKENS = {}  # token -> tenant slug
COUNTER = [0]


class Fail(Exception):
    def __init__(self, code, body):
        super().__init__(code)
        self.code, self.body = code, body


def invalid(field, message):
    return Fail(422, {"message": message, "errors": {field: [message]}})


def next_id():
    COUNTER[0] += 1
    return COUNTER[0]


def new_ulid():
    return "01K" + secrets.token_hex(12).upper()[:23]


def load(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    today = date.today()
    for t in seed["tenants"]:
        tables = {tb["id"]: tb for tb in t["tables"]}
        for tb in t["tables"]:
            tb.setdefault("occupied", False)
        t["reservations"] = [dict(
            ulid=new_ulid(), table_id=r["table"], persons=r["persons"], name=r["name"],
            phone=r["phone"], status=r["status"], notes=r["notes"],
            starts=datetime.combine(today + timedelta(days=r["day"]),
                                    datetime.strptime(r["time"], "%H:%M").time()))
            for r in t["reservations"]]
        t["requests"] = [request_for(tables[r["table"]], r) for r in t["requests"]]
        t["orders"] = [order_for(tables[o["table"]], o) for o in t["orders"]]
    return seed


def request_for(table, body):
    kind = body.get("type") or "assistance"
    if kind not in KINDS:
        raise invalid("type", "Tipul cererii nu este valid.")
    return {"id": next_id(), "type": kind, "message": f"{KINDS[kind]} la {table['name']}",
            "payment": body.get("payment") or "", "note": body.get("note") or "",
            "room": table["room"], "table": table["name"], "at": datetime.now(), "done": False}


def order_for(table, body):
    lines = [{"name": l["name"], "qty": int(l.get("qty", 1)), "price": float(l.get("price", 0)),
              "comment": l.get("comment") or ""} for l in body.get("lines") or []]
    if not lines:
        raise invalid("lines", "Comanda nu are produse.")
    return {"id": next_id(), "table": table["name"], "time": datetime.now().strftime("%H:%M"),
            "notes": body.get("notes") or "", "total": sum(l["qty"] * l["price"] for l in lines),
            "message": f"Comandă nouă la {table['name']}", "lines": lines, "done": False}


class Store:
    def __init__(self, seed):
        self.tenants = {t["slug"]: t for t in seed["tenants"]}
        self.accounts = {a["email"].lower(): a for a in seed["accounts"]}

    def login(self, body):
        account = self.accounts.get(str(body.get("email", "")).strip().lower())
        if not account or account["password"] != body.get("password"):
            raise invalid("email", "Datele de autentificare nu sunt corecte.")
        slug = str(body.get("tenant_slug") or "").strip()
        if not slug:
            if len(account["tenants"]) > 1:
                raise Fail(409, {"message": "Alege restaurantul.", "tenants": [
                    {"name": self.tenants[s]["name"], "slug": s} for s in account["tenants"]]})
            slug = account["tenants"][0]
        if slug not in account["tenants"]:
            raise invalid("tenant_slug", "Contul nu are acces la acest restaurant.")
        token = secrets.token_hex(20)
        TOKENS[token] = slug
        tenant = self.tenants[slug]
        return {"token": token, "tenant": {"name": tenant["name"], "slug": slug}}

    @staticmethod
    def ends(tenant, r):
        return r["starts"] + timedelta(minutes=tenant["reservation_minutes"])

    def guest(self, tenant, r):
        return {"name": r["name"], "persons": r["persons"], "start": r["starts"].strftime("%H:%M"),
                "end": self.ends(tenant, r).strftime("%H:%M"), "phone": r["phone"],
                "status_label": LABELS[r["status"]], "notes": r["notes"]}

    def floor(self, tenant):
        now = datetime.now()
        tables = []
        for tb in tenant["tables"]:
            current = [r for r in tenant["reservations"] if r["table_id"] == tb["id"]
                       and r["status"] in ACTIVE and r["starts"].date() == now.date()
                       and self.ends(tenant, r) > now]
            tables.append({"ulid": tb["ulid"], "name": tb["name"], "seats": tb["seats"], "room": tb["room"],
                           "status": "occupied" if tb["occupied"] else "free",
                           "reservation": {"customer_name": current[0]["name"]} if current else None})
        requests = [dict({k: v for k, v in r.items() if k not in ("at", "done")},
                         ago=f"acum {int((now - r['at']).total_seconds() // 60)} min")
                    for r in tenant["requests"] if not r["done"]]
        orders = [{k: v for k, v in o.items() if k != "done"} for o in tenant["orders"] if not o["done"]]
        return {"location": {"id": tenant["location_id"]}, "local_orders": tenant["local_orders"],
                "requests": requests, "tables": tables, "orders": orders}

    def day(self, tenant, tb, day):
        booked = [r for r in tenant["reservations"]
                  if r["table_id"] == tb["id"] and r["starts"].date() == day and r["status"] in ACTIVE]
        booked.sort(key=lambda r: r["starts"])
        hours = []
        for h in range(tenant["opens"], tenant["closes"]):
            start = datetime.combine(day, datetime.min.time()) + timedelta(hours=h)
            inside = [r for r in booked if r["starts"] < start + timedelta(hours=1) and self.ends(tenant, r) > start]
            hours.append({"label": f"{h:02d}:00 - {h + 1:02d}:00", "start": f"{h:02d}:00",
                          "status": "taken" if inside else "free",
                          "reservations": [self.guest(tenant, r) for r in inside]})
        return {"date": day.isoformat(), "location_id": tenant["location_id"],
                "table": {k: tb[k] for k in ("id", "ulid", "name", "room", "seats")},
                "hours": hours, "reservations": [self.guest(tenant, r) for r in booked]}

    def book(self, tenant, body):
        tb = self.find(tenant["tables"], "id", str(body.get("table_id")), "Masa")
        name = str(body.get("customer_name") or "").strip()
        if not name:
            raise invalid("customer_name", "Numele clientului este obligatoriu.")
        try:
            persons = int(body.get("persons"))
        except (TypeError, ValueError):
            persons = 0
        if persons < 1:
            raise invalid("persons", "Numărul de persoane este obligatoriu.")
        try:
            starts = datetime.strptime(f"{body.get('date')} {body.get('time')}", "%Y-%m-%d %H:%M")
        except ValueError:
            raise invalid("time", "Data sau ora nu sunt valide.")
        ends = starts + timedelta(minutes=tenant["reservation_minutes"])
        for r in tenant["reservations"]:
            if r["table_id"] == tb["id"] and r["status"] in ACTIVE and r["starts"] < ends and self.ends(tenant, r) > starts:
                raise invalid("time", "Intervalul ales este deja ocupat.")
        r = dict(ulid=new_ulid(), table_id=tb["id"], persons=persons, name=name,
                 phone=str(body.get("customer_phone") or ""), notes=str(body.get("notes") or ""),
                 status=body.get("status") if body.get("status") in LABELS else "confirmed", starts=starts)
        tenant["reservations"].append(r)
        return {"data": self.row(tenant, r)}

    def row(self, tenant, r):
        return {"ulid": r["ulid"], "customer_name": r["name"], "customer_phone": r["phone"],
                "persons": r["persons"], "starts_at": r["starts"].astimezone().isoformat(),
                "status": r["status"], "notes": r["notes"],
                "tables": [{"name": self.find(tenant["tables"], "id", str(r["table_id"]), "Masa")["name"]}]}

    @staticmethod
    def find(items, key, value, what):
        for item in items:
            if str(item[key]) == value:
                return item
        raise Fail(404, {"message": f"{what} nu există."})


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PATCH(self):
        self.handle_any("PATCH")

    def handle_any(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            with LOCK:
                code, out = self.route(method, url.path, query, body)
        except Fail as e:
            code, out = e.code, e.body
        except (ValueError, KeyError, TypeError) as e:
            code, out = 400, {"message": f"Cerere greșită: {e}"}
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method, path, query, body):
        m = re.fullmatch(r"/api(/.*)", path)
        if not m:
            raise Fail(404, {"message": "Nu există."})
        path = m.group(1)
        if (method, path) == ("POST", "/login"):
            return 200, STORE.login(body)
        customer = re.fullmatch(r"/tables/([^/]+)/(service-requests|orders)", path)
        if method == "POST" and customer:
            for tenant in STORE.tenants.values():
                for tb in tenant["tables"]:
                    if tb["ulid"] == customer.group(1):
                        make = request_for if customer.group(2) == "service-requests" else order_for
                        item = make(tb, body)
                        tenant["requests" if make is request_for else "orders"].append(item)
                        return 201, {"id": item["id"]}
            raise Fail(404, {"message": "Masa nu există."})
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        if token not in TOKENS:
            raise Fail(401, {"message": "Sesiunea a expirat. Autentifică-te din nou."})
        tenant = STORE.tenants[TOKENS[token]]
        day = date.fromisoformat(query["date"]) if query.get("date") else date.today()
        if (method, path) == ("POST", "/logout"):
            del TOKENS[token]
            return 200, {"message": "Deconectat."}
        if (method, path) == ("GET", "/floor"):
            return 200, STORE.floor(tenant)
        if (method, path) == ("GET", "/reservations"):
            rows = sorted((r for r in tenant["reservations"] if r["starts"].date() == day), key=lambda r: r["starts"])
            return 200, {"data": [STORE.row(tenant, r) for r in rows[:int(query.get("per_page", 15))]]}
        if (method, path) == ("POST", "/reservations"):
            return 201, STORE.book(tenant, body)
        m = re.fullmatch(r"/tables/([^/]+)/(day|occupy|release)", path)
        if m:
            tb = STORE.find(tenant["tables"], "ulid", m.group(1), "Masa")
            if method == "GET" and m.group(2) == "day":
                return 200, STORE.day(tenant, tb, day)
            if method == "POST" and m.group(2) != "day":
                tb["occupied"] = m.group(2) == "occupy"
                return 200, {"message": "Salvat."}
        m = re.fullmatch(r"/(service-requests|table-orders)/(\d+)/done", path)
        if method == "POST" and m:
            items = tenant["requests" if m.group(1) == "service-requests" else "orders"]
            STORE.find(items, "id", m.group(2), "Cererea")["done"] = True
            return 200, {"message": "Rezolvat."}
        m = re.fullmatch(r"/reservations/([^/]+)/status", path)
        if method == "PATCH" and m:
            r = STORE.find(tenant["reservations"], "ulid", m.group(1), "Rezervarea")
            if body.get("status") not in LABELS:
                raise invalid("status", "Starea nu este validă.")
            r["status"] = body["status"]
            return 200, {"data": STORE.row(tenant, r)}
        raise Fail(404, {"message": "Nu există."})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    STORE = Store(load(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "seed.json")))
    print(f"stand-in booking server on http://127.0.0.1:{port}/api", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
