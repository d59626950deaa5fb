#!/usr/bin/env python3
"""Stand-in del panel Xtream y del servidor de actualizaciones (el real no se tiene aquí).

Uso: python3 stubs/panel.py PUERTO [catalogo.json]

Escucha en 127.0.0.1 y responde desde el catálogo, que vuelve a leer en cada pedido:
- /player_api.php?username=&password=[&action=…]: cuenta, categorías, canales, películas,
  series (get_series_info) y guía corta (get_short_epg), con los filtros category_id,
  series_id y stream_id; una clave errónea, o una cuenta inactiva o vencida en las
  listas, recibe auth 0.
- /live|movie|series/<usuario>/<clave>/<id>.<ext>: un tono WAV PCM de 16 bits que se
  genera aquí; no hay segmentador HLS, así que .m3u8 responde 404.
- /app-tv.json y /app-tv.apk: el manifiesto de actualización, con el SHA-256 del archivo
  que se sirve (ruta "archivo" del catálogo, relativa a la carpeta de trabajo).
"""
import base64
import hashlib
import json
import math
import os
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

CATALOGO = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "catalogo.json")


def tono(segundos=60, frecuencia=8000):
    muestras = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / frecuencia)))
                        for i in range(frecuencia))
    datos = muestras * segundos
    return (b"RIFF" + struct.pack("<I", 36 + len(datos)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, frecuencia, frecuencia * 2, 2, 16)
            + b"data" + struct.pack("<I", len(datos)) + datos)


WAV = tono()


def cuenta(cat, usuario, clave):
    for u in cat["usuarios"]:
        if u["username"] == usuario and u["password"] == clave:
            return u
    return None


def vigente(u):
    return u is not None and u["status"] == "Active" and (
        not u["exp_date"] or int(u["exp_date"]) > time.time())


def guia(canal):
    ahora = int(time.time()) // 1800 * 1800
    return [{"title": base64.b64encode(titulo.encode()).decode(),
             "start_timestamp": str(ahora + i * 3600 - 1800),
             "stop_timestamp": str(ahora + i * 3600 + 1800)}
            for i, titulo in enumerate(canal.get("guia", []))]


def episodios(serie):
    return {temporada: [{"id": "%s%s%02d" % (serie["series_id"], temporada, n + 1),
                         "episode_num": n + 1, "title": titulo, "season": int(temporada),
                         "container_extension": "mp4"} for n, titulo in enumerate(titulos)]
            for temporada, titulos in serie.get("temporadas", {}).items()}


def api(cat, q):
    u = cuenta(cat, q.get("username", ""), q.get("password", ""))
    accion = q.get("action")
    if accion is None:
        if u is None:
            return {"user_info": {"auth": 0}}
        info = {k: v for k, v in u.items() if k != "password"}
        return {"user_info": dict(info, auth=1), "server_info": {"timestamp_now": int(time.time())}}
    if not vigente(u):
        return {"user_info": {"auth": 0}}
    listas = {"get_live_streams": "live", "get_vod_streams": "movie", "get_series": "series"}
    if accion.endswith("_categories"):
        return cat["categorias"][accion[4:-11]]
    if accion in listas:
        filas = [dict(f, stream_type=listas[accion]) for f in cat[listas[accion]]]
        return [f for f in filas if q.get("category_id") in (None, f["category_id"])]
    if accion == "get_series_info":
        serie = [s for s in cat["series"] if str(s["series_id"]) == q.get("series_id")]
        return {"info": serie[0] if serie else {}, "episodes": episodios(serie[0]) if serie else []}
    if accion == "get_short_epg":
        canal = [c for c in cat["live"] if str(c["stream_id"]) == q.get("stream_id")]
        return {"epg_listings": guia(canal[0]) if canal else []}
    return []


class Panel(BaseHTTPRequestHandler):
    def responder(self, codigo, cuerpo, tipo):
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_GET(self):
        with open(CATALOGO, encoding="utf-8") as archivo:
            cat = json.load(archivo)
        url = urlparse(self.path)
        partes = [unquote(p) for p in url.path.strip("/").split("/")]
        nueva = cat["actualizacion"]
        if partes == ["player_api.php"]:
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            return self.responder(200, json.dumps(api(cat, q)).encode(), "application/json")
        if len(partes) == 4 and partes[0] in ("live", "movie", "series"):
            identificador, _, ext = partes[3].partition(".")
            ids = {"live": [c["stream_id"] for c in cat["live"]],
                   "movie": [p["stream_id"] for p in cat["movie"]],
                   "series": [e["id"] for s in cat["series"] for t in episodios(s).values() for e in t]}
            if (vigente(cuenta(cat, partes[1], partes[2])) and ext != "m3u8"
                    and identificador in map(str, ids[partes[0]])):
                return self.responder(200, WAV, "audio/wav")
        elif partes == ["app-tv.json"]:
            with open(nueva["archivo"], "rb") as apk:
                suma = hashlib.sha256(apk.read()).hexdigest()
            cuerpo = {"versionCode": nueva["versionCode"], "versionName": nueva["versionName"],
                      "url": "http://%s/app-tv.apk" % self.headers["Host"], "sha256": suma}
            return self.responder(200, json.dumps(cuerpo).encode(), "application/json")
        elif partes == ["app-tv.apk"] and os.path.exists(nueva["archivo"]):
            with open(nueva["archivo"], "rb") as apk:
                return self.responder(200, apk.read(), "application/vnd.android.package-archive")
        self.responder(404, b"no encontrado", "text/plain")


if __name__ == "__main__":
    servidor = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Panel)
    print("Panel de prueba en http://127.0.0.1:%d" % servidor.server_port, flush=True)
    servidor.serve_forever()
