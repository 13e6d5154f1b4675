#!/usr/bin/env python3
"""Escribe las ocho rutas de src/main/assets/rutas/ en el formato TRCH que lee RouteMap.

Trocha suave de par x ritmo metros (curvas, pendiente), terreno cercano y lejano que sube desde la
trocha, capa de bosque según el bioma y cauces como posiciones s. Uso: python3 tools/rutas.py"""
import math, os, struct

# archivo, par, ritmo (m/s), lat0, lon0, altura base, bosque (0..255), cauces (fracciones del largo)
# El ritmo (largo / par) sale de la velocidad de una bajada limpia en esa ruta (autopiloto, sin
# caídas), que los obstáculos de cada bioma frenan distinto: esa bajada termina en unos 0,9 del par.
RUTAS = [
    ("tatacoa", 185, 9.34, 3.2330, -75.1680, 440, 0, []),
    ("barichara", 241, 9.48, 6.6360, -73.2230, 1330, 30, []),
    ("candelaria", 252, 9.46, 5.5520, -73.6120, 2150, 40, []),
    ("minca", 285, 5.48, 11.1430, -74.1190, 650, 220, [0.3, 0.7]),
    ("cocora", 262, 7.11, 4.6380, -75.4870, 2400, 120, [0.45]),
    ("patios", 275, 6.47, 4.7210, -73.9690, 2720, 200, [0.35, 0.8]),
    ("oceta", 390, 5.19, 5.7600, -72.8200, 3500, 10, [0.25, 0.6]),
    ("nevados", 216, 8.15, 4.8920, -75.3220, 4400, 0, []),
]
PASO, CELDA, CELDA_LEJOS = 5.0, 20.0, 150.0


def ruta(par, ritmo, k):
    """Puntos (x, norte, y) cada PASO metros: rumbo que ondula y bajada con lomas."""
    n = int(par * ritmo / PASO) + 1
    x = y = 0.0
    pts = []
    for i in range(n):
        s = i * PASO
        rumbo = 0.6 * k + 0.8 * math.sin(s / 48 + k) + 0.3 * math.sin(s / 21)
        alto = 100 - 0.045 * s + 4 * math.sin(s / 90 + k)
        pts.append((x, y, alto))
        x += PASO * math.sin(rumbo)
        y += PASO * math.cos(rumbo)
    return pts


def altura(pts, x, y):
    """La altura de la trocha más cercana; plano hasta 15 m y luego lomas que suben."""
    d2, h = min(((px - x) ** 2 + (py - y) ** 2, ph) for px, py, ph in pts[::2])
    d = max(0.0, math.sqrt(d2) - 15)
    return h + 0.12 * d + 5 * math.sin(x / 70) * math.sin(y / 90) * min(1.0, d / 40)


def grilla(pts, celda, margen):
    x0 = min(p[0] for p in pts) - margen
    y0 = min(p[1] for p in pts) - margen
    w = int((max(p[0] for p in pts) + margen - x0) / celda) + 1
    h = int((max(p[1] for p in pts) + margen - y0) / celda) + 1
    return x0, y0, w, h


def escribir(nombre, par, ritmo, lat, lon, base, bosque, cauces, k):
    pts = ruta(par, ritmo, k)
    n = len(pts)
    largo = sum(math.dist(pts[i][:2], pts[i - 1][:2]) for i in range(1, n))
    out = b"TRCH" + struct.pack("<idd", 1, lat, lon) + struct.pack("<fi", base, n)
    for c in range(3):
        out += struct.pack("<%df" % n, *[p[c] for p in pts])
    gx0, gy0, gw, gh = grilla(pts, CELDA, 300)
    alturas, monte = [], []
    for j in range(gh):
        for i in range(gw):
            x, y = gx0 + i * CELDA, gy0 + j * CELDA
            alturas.append(round(altura(pts, x, y) * 4))
            monte.append(int(bosque * (0.6 + 0.4 * math.sin(x / 55) * math.cos(y / 65))) if bosque else 0)
    out += struct.pack("<iifff", gw, gh, gx0, gy0, CELDA)
    out += struct.pack("<%dh" % len(alturas), *alturas) + bytes(monte)
    fx0, fy0, fw, fh = grilla(pts, CELDA_LEJOS, 3000)
    lejos = [round(altura(pts, fx0 + i * CELDA_LEJOS, fy0 + j * CELDA_LEJOS))
             for j in range(fh) for i in range(fw)]
    out += struct.pack("<iifff", fw, fh, fx0, fy0, CELDA_LEJOS)
    out += struct.pack("<%dh" % len(lejos), *lejos)
    out += struct.pack("<i%df" % len(cauces), len(cauces), *[f * largo for f in cauces])
    with open(os.path.join(DESTINO, nombre + ".trch"), "wb") as f:
        f.write(out)


DESTINO = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "rutas")
if __name__ == "__main__":
    os.makedirs(DESTINO, exist_ok=True)
    for k, r in enumerate(RUTAS):
        escribir(*r, k)
