/*
 * Holds GLSL ES 3.00 vertex and fragment sources as string constants for the lit passes, the sky,
 * the shadow-map depth pass and particles. Every lit fragment shader is a version and precision
 * header followed by the private COMMON block, which supplies value noise, fbm, a filtered shadow
 * lookup, sun plus hemispheric ambient shading, distance fog and a tonemap. Those shaders share
 * one order: linearize colour with lin, build a normal, sample shadowAt, call shade, add
 * highlights, apply fog, and call tonemap last, which also converts back to gamma. Each vertex
 * shader writes world-space vPos, which the fragment stage reuses for shadows, fog and view
 * vectors. Attribute locations are fixed across shaders (0 position, 1 normal, 2 colour, info or
 * uv, 3 and 4 per-instance data, 5 tangent, 6 and 7 bone indices and weights), so buffer setup
 * must bind to these numbers.
 */
package com.example.trocha

/**
 * Todos los shaders del juego, en GLSL ES 3.00.
 */
object Shaders {

    /**
     * Iluminación compartida: sol con sombras suavizadas, cielo hemisférico,
     * niebla atmosférica, tonemapping ACES.
     */
    private const val COMMON = """
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform vec3 uSkyColor;
uniform vec3 uGroundColor;
uniform vec3 uFogColor;
uniform float uFogDensity;
uniform vec3 uCamPos;
uniform highp sampler2DShadow uShadow;
uniform mat4 uLightVP;
uniform float uTime;

vec3 lin(vec3 c) { return pow(c, vec3(2.2)); }

float hash2(vec2 p) {
    p = fract(p * vec2(123.34, 456.21));
    p += dot(p, p + 45.32);
    return fract(p.x * p.y);
}
float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash2(i), hash2(i + vec2(1.0, 0.0)), u.x), mix(hash2(i + vec2(0.0, 1.0)), hash2(i + vec2(1.0, 1.0)), u.x), u.y);
}
float fbm(vec2 p) {
    float v = 0.0;
    float a = 0.5;
    for (int i = 0; i < 4; i++) { v += a * noise(p); p *= 2.03; a *= 0.5; }
    return v;
}

float shadowAt(vec3 wp, vec3 n) {
    vec4 lp = uLightVP * vec4(wp + n * 0.08, 1.0);
    vec3 p = lp.xyz / lp.w * 0.5 + 0.5;
    if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0 || p.z > 1.0) return 1.0;
    float s = 0.0;
    float t = 1.0 / 2048.0;
    for (int x = -1; x <= 1; x++)
        for (int y = -1; y <= 1; y++)
            s += texture(uShadow, vec3(p.xy + vec2(float(x), float(y)) * t * 1.5, p.z - 0.0015));
    // Las sombras se desvanecen lejos del centro del mapa de sombras
    float edge = smoothstep(0.38, 0.5, max(abs(p.x - 0.5), abs(p.y - 0.5)));
    return mix(s / 9.0, 1.0, edge);
}

vec3 shade(vec3 albedo, vec3 n, vec3 wp, float sh, float ao) {
    float ndl = max(dot(n, uSunDir), 0.0);
    vec3 amb = mix(uGroundColor, uSkyColor, n.y * 0.5 + 0.5);
    return albedo * (uSunColor * ndl * sh + amb * ao);
}

vec3 fog(vec3 c, vec3 wp) {
    vec3 d = wp - uCamPos;
    float dist = length(d);
    float f = 1.0 - exp(-dist * uFogDensity);
    vec3 v = d / max(dist, 0.001);
    float s = pow(max(dot(v, uSunDir), 0.0), 6.0);
    vec3 fc = uFogColor + uSunColor * 0.25 * s;
    return mix(c, fc, clamp(f, 0.0, 1.0));
}

vec3 tonemap(vec3 x) {
    x *= 0.9;
    x = clamp((x * (2.51 * x + 0.03)) / (x * (2.43 * x + 0.59) + 0.14), 0.0, 1.0);
    return pow(x, vec3(1.0 / 2.2));
}
"""

    /** Un mesh suelto por llamada de dibujo. */
    const val OBJECT_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec3 aColor;
uniform mat4 uVP;
uniform mat4 uModel;
out vec3 vPos;
out vec3 vNormal;
out vec3 vColor;
void main() {
    vec4 wp = uModel * vec4(aPos, 1.0);
    vPos = wp.xyz;
    vNormal = mat3(uModel) * aNormal;
    vColor = aColor;
    gl_Position = uVP * wp;
}
"""

    /**
     * Matches the varyings of both OBJECT_VS and INSTANCE_VS, so either can feed it. Back faces
     * flip the normal, which lets thin two-sided geometry light from the viewer's side. The
     * translucency term uses -n, so a face pointing straight away from the sun gets albedo times
     * sun times 0.35 times uTranslucent, still scaled by the shadow. The Blinn-Phong highlight
     * uses exponent 40 weighted by uSpec; uSpec of zero removes it.
     */
    const val OBJECT_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
uniform vec3 uTint;
uniform float uSpec;
uniform float uTranslucent;
in vec3 vPos;
in vec3 vNormal;
in vec3 vColor;
out vec4 frag;
void main() {
    vec3 n = normalize(vNormal);
    if (!gl_FrontFacing) n = -n;
    vec3 albedo = lin(vColor * uTint);
    float sh = shadowAt(vPos, n);
    vec3 c = shade(albedo, n, vPos, sh, 1.0);
    // Luz que atraviesa las hojas
    c += albedo * uSunColor * uTranslucent * max(dot(-n, uSunDir), 0.0) * 0.35 * sh;
    vec3 v = normalize(uCamPos - vPos);
    vec3 h = normalize(v + uSunDir);
    c += uSunColor * pow(max(dot(n, h), 0.0), 40.0) * uSpec * sh;
    c = fog(c, vPos);
    frag = vec4(tonemap(c), 1.0);
}
"""

    /** Mesh instanciado con viento: posición, escala, giro y tinte por instancia. */
    const val INSTANCE_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec3 aColor;
layout(location = 3) in vec4 iPosScale;
layout(location = 4) in vec4 iRotTint;
uniform mat4 uVP;
uniform float uTime;
uniform float uWind;
out vec3 vPos;
out vec3 vNormal;
out vec3 vColor;
void main() {
    float c = cos(iRotTint.x);
    float s = sin(iRotTint.x);
    vec3 p = aPos * iPosScale.w;
    // Viento: se mece más arriba
    float sway = sin(uTime * 1.6 + iPosScale.x * 0.37 + iPosScale.z * 0.21) * uWind * max(aPos.y, 0.0) * 0.012;
    p.x += sway * iPosScale.w;
    p.z += sway * 0.5 * iPosScale.w;
    vec3 r = vec3(p.x * c - p.z * s, p.y, p.x * s + p.z * c);
    vPos = r + iPosScale.xyz;
    vNormal = vec3(aNormal.x * c - aNormal.z * s, aNormal.y, aNormal.x * s + aNormal.z * c);
    vColor = aColor * iRotTint.yzw;
    gl_Position = uVP * vec4(vPos, 1.0);
}
"""

    // ---- Terreno ----

    const val TERRAIN_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec3 aInfo;
uniform mat4 uVP;
out vec3 vPos;
out vec3 vNormal;
out vec3 vInfo;
void main() {
    vPos = aPos;
    vNormal = aNormal;
    vInfo = aInfo;
    gl_Position = uVP * vec4(aPos, 1.0);
}
"""

    /**
     * vInfo from TERRAIN_VS carries three per-vertex values. x darkens grass toward 0.62 and
     * lowers ambient toward 0.65 at 1. y is multiplied by 50 into a path distance. z above 0.5
     * skips the shadow lookup entirely. The bump pass takes central fbm differences 0.35 apart and
     * tilts the normal, and slope, rock and snow all read that tilted normal. Worked example: y of
     * 0.08 gives 4, and with mid 0.5 the test value is 5, partway between full dirt below 2.5 and
     * full grass above 6. Snow fades in over 80 units above uSnowLine, with big shifting the line
     * by up to 80 either way, and vanishes once slope reaches 0.75.
     */
    const val TERRAIN_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
uniform vec3 uGrass;
uniform vec3 uGrass2;
uniform vec3 uDirt;
uniform vec3 uRock;
uniform float uSnowLine;
uniform float uBase;
uniform int uBiome;
in vec3 vPos;
in vec3 vNormal;
in vec3 vInfo;
out vec4 frag;
void main() {
    vec3 n = normalize(vNormal);
    vec2 p = vPos.xz;
    // Relieve fino: pequeñas ondulaciones del suelo (no cambian la forma, solo la luz)
    float e = 0.35;
    float hx = fbm(p * 0.6 + vec2(e, 0.0)) - fbm(p * 0.6 - vec2(e, 0.0));
    float hz = fbm(p * 0.6 + vec2(0.0, e)) - fbm(p * 0.6 - vec2(0.0, e));
    n = normalize(n + vec3(-hx, 0.0, -hz) * 0.9);
    float big = fbm(p * 0.012);
    float mid = fbm(p * 0.09);
    float fine = noise(p * 1.7);
    float slope = 1.0 - n.y;
    // Pasto con variaciones
    vec3 grass = mix(lin(uGrass), lin(uGrass2), smoothstep(0.3, 0.75, big));
    grass *= 0.8 + 0.35 * mid;
    // Bosque: suelo más oscuro
    grass *= mix(1.0, 0.62, vInfo.x);
    vec3 col = grass;
    // Tierra cerca del camino
    float pathD = vInfo.y * 50.0;
    col = mix(lin(uDirt) * (0.85 + 0.3 * fine), col, smoothstep(2.5, 6.0, pathD + mid * 2.0));
    // Roca en pendientes fuertes
    float rock = smoothstep(0.32, 0.55, slope + (mid - 0.5) * 0.25);
    vec3 rc = lin(uRock) * (0.75 + 0.4 * mid) * (0.9 + 0.2 * fine);
    col = mix(col, rc, rock);
    // Estratos rojos del desierto
    if (uBiome == 0) col *= 0.88 + 0.22 * sin(vPos.y * 1.3 + mid * 3.0);
    // Nieve en lo más alto
    float alt = vPos.y + uBase;
    float snow = smoothstep(uSnowLine, uSnowLine + 80.0, alt + (big - 0.5) * 160.0) * smoothstep(0.75, 0.4, slope);
    col = mix(col, vec3(0.9, 0.93, 0.97), snow);
    float sh = vInfo.z > 0.5 ? 1.0 : shadowAt(vPos, n);
    vec3 c = shade(col, n, vPos, sh, 1.0 - vInfo.x * 0.35);
    c = fog(c, vPos);
    frag = vec4(tonemap(c), 1.0);
}
"""

    // ---- Agua ----

    const val WATER_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
in vec3 vPos;
in vec3 vNormal;
in vec3 vColor;
out vec4 frag;
void main() {
    vec2 p = vPos.xz;
    float w1 = noise(p * 1.3 + vec2(uTime * 0.9, uTime * 0.4));
    float w2 = noise(p * 3.1 - vec2(uTime * 0.6, uTime * 1.1));
    vec3 n = normalize(vec3((w1 - 0.5) * 0.5, 1.0, (w2 - 0.5) * 0.5));
    vec3 v = normalize(uCamPos - vPos);
    float fres = pow(1.0 - max(dot(n, v), 0.0), 3.0);
    vec3 deep = lin(vec3(0.16, 0.32, 0.30));
    vec3 c = mix(deep * (uSkyColor + uSunColor * 0.3), uSkyColor * 1.1, fres);
    vec3 h = normalize(v + uSunDir);
    c += uSunColor * pow(max(dot(n, h), 0.0), 120.0) * 2.0;
    // Espuma
    c += vec3(0.6) * smoothstep(0.78, 0.95, w1 * w2 * 1.6);
    c = fog(c, vPos);
    frag = vec4(tonemap(c), 0.85);
}
"""

    // ---- Camino ----

    const val TRACK_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
uniform vec3 uDirt;
uniform float uWetness;
in vec3 vPos;
in vec3 vNormal;
in vec3 vInfo;
out vec4 frag;
void main() {
    float u = vInfo.x;
    float s = vInfo.y;
    vec3 n = normalize(vNormal);
    vec2 q = vec2(u * 3.0, s * 0.35);
    float m = fbm(vec2(u * 1.5, s * 0.6));
    vec3 col = lin(uDirt) * (0.8 + 0.4 * m);
    // Surcos de las llantas
    float rut = exp(-pow((abs(u) - 0.32) * 9.0, 2.0));
    col *= 1.0 - rut * 0.28;
    // Piedritas
    float peb = step(0.86, noise(vec2(u * 18.0, s * 18.0)));
    col = mix(col, col * 1.5 + 0.03, peb * 0.7);
    // Humedad (selva, bosque, páramo)
    float wet = uWetness * smoothstep(0.5, 0.8, fbm(vec2(u * 0.8, s * 0.12)));
    col *= 1.0 - wet * 0.35;
    float edge = smoothstep(1.95, 1.1, abs(u) + (m - 0.5) * 0.6);
    float sh = shadowAt(vPos, n);
    vec3 c = shade(col, n, vPos, sh, 1.0);
    vec3 v = normalize(uCamPos - vPos);
    vec3 h = normalize(v + uSunDir);
    c += uSunColor * pow(max(dot(n, h), 0.0), 60.0) * wet * 0.6 * sh;
    c = fog(c, vPos);
    frag = vec4(tonemap(c), edge);
}
"""

    // ---- Piel (mesh con esqueleto) ----

    const val SKIN_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
layout(location = 5) in vec4 aTangent;
layout(location = 6) in vec4 aHuesos;
layout(location = 7) in vec4 aPesos;
uniform mat4 uVP;
uniform mat4 uModel;
uniform mat4 uHuesos[22];
out vec3 vPos;
out vec3 vNormal;
out vec4 vTangent;
out vec2 vUv;
void main() {
    mat4 s = uHuesos[int(aHuesos.x)] * aPesos.x + uHuesos[int(aHuesos.y)] * aPesos.y
           + uHuesos[int(aHuesos.z)] * aPesos.z + uHuesos[int(aHuesos.w)] * aPesos.w;
    vec4 wp = uModel * (s * vec4(aPos, 1.0));
    mat3 m = mat3(uModel) * mat3(s);
    vPos = wp.xyz;
    vNormal = m * aNormal;
    vTangent = vec4(m * aTangent.xyz, aTangent.w);
    vUv = vec2(aUv.x, 1.0 - aUv.y);      // Unity cuenta la textura desde abajo; OpenGL, desde arriba
    gl_Position = uVP * wp;
}
"""

    /**
     * Fed by SKIN_VS. A uColor alpha under 0.01 discards the whole draw's fragments. The tint mask
     * m is near 1 only for bright, nearly grey texels (lowest channel at or above 0.75, channel
     * spread at or below 0.05), scaled by uTenir. For example, base 0.8 grey gives m of 1, so the
     * texel becomes base times uCamiseta times 1.12. The tangent is made orthogonal to n and the
     * bitangent sign comes from tangent w. Shadows use the geometric normal, while lighting,
     * specular and the rim term use the mapped normal nn.
     */
    const val SKIN_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
uniform sampler2D uCol;
uniform sampler2D uNor;
uniform sampler2D uEsp;
uniform vec4 uColor;
uniform vec3 uCamiseta;
uniform float uTenir;
in vec3 vPos;
in vec3 vNormal;
in vec4 vTangent;
in vec2 vUv;
out vec4 frag;
void main() {
    if (uColor.a < 0.01) discard;
    vec3 base = texture(uCol, vUv).rgb * uColor.rgb;
    // La ropa blanca toma el color de la camiseta del perfil
    float mn = min(base.r, min(base.g, base.b));
    float mx = max(base.r, max(base.g, base.b));
    float m = smoothstep(0.5, 0.75, mn) * (1.0 - smoothstep(0.05, 0.16, mx - mn)) * uTenir;
    base = mix(base, base * uCamiseta * 1.12, m);
    vec3 n = normalize(vNormal);
    if (!gl_FrontFacing) n = -n;
    vec3 t = normalize(vTangent.xyz - n * dot(n, vTangent.xyz));
    vec3 b = cross(n, t) * vTangent.w;
    vec3 tn = texture(uNor, vUv).xyz * 2.0 - 1.0;
    vec3 nn = normalize(t * tn.x + b * tn.y + n * tn.z);
    vec3 albedo = lin(base);
    float sh = shadowAt(vPos, n);
    vec3 c = shade(albedo, nn, vPos, sh, 1.0);
    float esp = texture(uEsp, vUv).r;
    vec3 v = normalize(uCamPos - vPos);
    vec3 h = normalize(v + uSunDir);
    c += uSunColor * pow(max(dot(nn, h), 0.0), 36.0) * (0.04 + esp * 0.6) * sh;
    // borde iluminado por el cielo (rim)
    c += lin(uSkyColor) * pow(1.0 - max(dot(nn, v), 0.0), 3.0) * 0.12;
    c = fog(c, vPos);
    frag = vec4(tonemap(c), 1.0);
}
"""

    // ---- Mesh con textura y mapa de normales ----

    const val TEX_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
layout(location = 5) in vec4 aTangent;
uniform mat4 uVP;
uniform mat4 uModel;
out vec3 vPos;
out vec3 vNormal;
out vec4 vTangent;
out vec2 vUv;
out vec3 vTint;
uniform vec3 uTint;
void main() {
    vec4 wp = uModel * vec4(aPos, 1.0);
    vPos = wp.xyz;
    mat3 m = mat3(uModel);
    vNormal = m * aNormal;
    vTangent = vec4(m * aTangent.xyz, aTangent.w);
    vUv = vec2(aUv.x, 1.0 - aUv.y);      // Unity cuenta la textura desde abajo; OpenGL, desde arriba
    vTint = uTint;
    gl_Position = uVP * wp;
}
"""

    /**
     * Pairs with TEX_VS or TEX_INST_VS, since both emit vTint. The uArm red channel acts as
     * occlusion blended 85 percent, so red 0.4 gives ambient 0.49. Green is roughness, clamped to
     * 0.15..1, which moves the highlight exponent from 80 toward 4. It also scales the highlight
     * by (1 - rough) times 0.35, so fully rough texels get none. The sampled colour is linearized
     * before the tint multiplies it, so the tint acts in linear space.
     */
    const val TEX_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
uniform sampler2D uCol;
uniform sampler2D uNor;
uniform sampler2D uArm;
in vec3 vPos;
in vec3 vNormal;
in vec4 vTangent;
in vec2 vUv;
in vec3 vTint;
out vec4 frag;
void main() {
    vec3 n = normalize(vNormal);
    if (!gl_FrontFacing) n = -n;
    vec3 t = normalize(vTangent.xyz - n * dot(n, vTangent.xyz));
    vec3 b = cross(n, t) * vTangent.w;
    vec3 tn = texture(uNor, vUv).xyz * 2.0 - 1.0;
    vec3 nn = normalize(t * tn.x + b * tn.y + n * tn.z);
    vec3 arm = texture(uArm, vUv).rgb;
    vec3 albedo = lin(texture(uCol, vUv).rgb) * vTint;
    float sh = shadowAt(vPos, n);
    vec3 c = shade(albedo, nn, vPos, sh, mix(1.0, arm.r, 0.85));
    vec3 v = normalize(uCamPos - vPos);
    vec3 h = normalize(v + uSunDir);
    float rough = clamp(arm.g, 0.15, 1.0);
    c += uSunColor * pow(max(dot(nn, h), 0.0), mix(80.0, 4.0, rough)) * (1.0 - rough) * 0.35 * sh;
    c = fog(c, vPos);
    frag = vec4(tonemap(c), 1.0);
}
"""

    /** Mesh con textura instanciado, con viento. */
    const val TEX_INST_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
layout(location = 3) in vec4 iPosScale;
layout(location = 4) in vec4 iRotTint;
layout(location = 5) in vec4 aTangent;
uniform mat4 uVP;
uniform float uTime;
uniform float uWind;
out vec3 vPos;
out vec3 vNormal;
out vec4 vTangent;
out vec2 vUv;
out vec3 vTint;
vec3 rot(vec3 v, float c, float s) { return vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c); }
void main() {
    float c = cos(iRotTint.x);
    float s = sin(iRotTint.x);
    vec3 p = aPos * iPosScale.w;
    float sway = sin(uTime * 1.7 + iPosScale.x * 0.37 + iPosScale.z * 0.21) * uWind * max(aPos.y, 0.0) * 0.08;
    p.x += sway; p.z += sway * 0.6;
    vPos = rot(p, c, s) + iPosScale.xyz;
    vNormal = rot(aNormal, c, s);
    vTangent = vec4(rot(aTangent.xyz, c, s), aTangent.w);
    vUv = vec2(aUv.x, 1.0 - aUv.y);      // Unity cuenta la textura desde abajo; OpenGL, desde arriba
    vTint = iRotTint.yzw;
    gl_Position = uVP * vec4(vPos, 1.0);
}
"""

    // ---- Cielo y partículas ----

    /**
     * Triángulo que cubre la pantalla; el fragment shader reconstruye la
     * dirección de vista con la matriz inversa de la cámara.
     */
    const val SKY_VS = """#version 300 es
out vec2 vNdc;
void main() {
    vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2)) * 2.0 - 1.0;
    vNdc = p;
    gl_Position = vec4(p, 0.9999, 1.0);
}
"""

    /**
     * SKY_VS feeds this shader with vertex ids 0, 1 and 2, which become NDC (-1,-1), (3,-1) and
     * (-1,3), one triangle covering the screen at depth 0.9999. The view direction is the
     * difference between the unprojected near and far points of each pixel. Below the horizon the
     * colour is a flat uHorizon times 0.9. The sun adds three lobes: a narrow disc (power 900), a
     * halo (12) and a broad glow (3). Clouds sit on a virtual plane at d.xz / (d.y + 0.08); the
     * 0.08 keeps that value finite near the horizon. Coverage begins at fbm 0.85 when uClouds is 0
     * and at 0.40 when it is 1. Fog colour takes over near the horizon, up to 85 percent, because
     * there is no world position for fog().
     */
    const val SKY_FS = "#version 300 es\nprecision highp float;\n" + COMMON + """
uniform mat4 uInvVP;
uniform vec3 uZenith;
uniform vec3 uHorizon;
uniform float uClouds;
in vec2 vNdc;
out vec4 frag;
void main() {
    vec4 a = uInvVP * vec4(vNdc, -1.0, 1.0);
    vec4 b = uInvVP * vec4(vNdc, 1.0, 1.0);
    vec3 d = normalize(b.xyz / b.w - a.xyz / a.w);
    float h = clamp(d.y, -0.2, 1.0);
    vec3 col = mix(lin(uHorizon), lin(uZenith), pow(max(h, 0.0), 0.55));
    if (h < 0.0) col = lin(uHorizon) * 0.9;
    float sd = max(dot(d, uSunDir), 0.0);
    col += uSunColor * (pow(sd, 900.0) * 6.0 + pow(sd, 12.0) * 0.18 + pow(sd, 3.0) * 0.05);
    // Nubes sobre un plano
    if (d.y > 0.0) {
        vec2 cp = d.xz / (d.y + 0.08) * 380.0 + vec2(uTime * 2.5, uTime * 1.2);
        float c = fbm(cp * 0.0025) * 1.15 + fbm(cp * 0.009) * 0.3;
        float cover = smoothstep(0.85 - uClouds * 0.45, 1.25, c);
        vec3 cloud = mix(vec3(0.95), vec3(0.62, 0.66, 0.72), smoothstep(0.9, 1.3, c));
        cloud = lin(cloud) * (uSunColor * 0.55 + uSkyColor * 0.9) + uSunColor * pow(sd, 6.0) * 0.4;
        col = mix(col, cloud, cover * smoothstep(0.0, 0.18, d.y));
    }
    col = mix(col, uFogColor, smoothstep(0.12, -0.02, d.y) * 0.85);
    frag = vec4(tonemap(col), 1.0);
}
"""

    // ---- Shadow map ----

    /** Profundidad pura: el depth buffer ya es el resultado. FS vacío y válido. */
    const val DEPTH_FS = "#version 300 es\nprecision mediump float;\nvoid main() {}\n"

    /**
     * Pairs with DEPTH_FS for the shadow-map pass, where only depth is written. shadowAt later
     * projects world positions with uLightVP, so shadows line up only when the uVP bound here
     * equals that matrix. DEPTH_INSTANCE_VS applies the same scale, yaw and offset as INSTANCE_VS
     * but leaves out the wind term.
     */
    const val DEPTH_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
uniform mat4 uVP;
uniform mat4 uModel;
void main() { gl_Position = uVP * uModel * vec4(aPos, 1.0); }
"""

    /** Profundidad instanciada y con esqueleto. */
    const val DEPTH_INSTANCE_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 3) in vec4 iPosScale;
layout(location = 4) in vec4 iRotTint;
uniform mat4 uVP;
void main() {
    float c = cos(iRotTint.x);
    float s = sin(iRotTint.x);
    vec3 p = aPos * iPosScale.w;
    vec3 r = vec3(p.x * c - p.z * s, p.y, p.x * s + p.z * c);
    gl_Position = uVP * vec4(r + iPosScale.xyz, 1.0);
}
"""

    /**
     * Repeats the linear blend skinning of SKIN_VS, so the cast shadow follows the same pose as
     * the drawn mesh; any change to one must be made to the other. Bone indices arrive as floats
     * and are cast to int, so they must stay within 0..21 for the 22-entry uHuesos array. Because
     * the four matrices are summed with their weights, weights not totalling 1 scale the vertex.
     */
    const val DEPTH_SKIN_VS = """#version 300 es
layout(location = 0) in vec3 aPos;
layout(location = 6) in vec4 aHuesos;
layout(location = 7) in vec4 aPesos;
uniform mat4 uVP;
uniform mat4 uModel;
uniform mat4 uHuesos[22];
void main() {
    mat4 s = uHuesos[int(aHuesos.x)] * aPesos.x + uHuesos[int(aHuesos.y)] * aPesos.y
           + uHuesos[int(aHuesos.z)] * aPesos.z + uHuesos[int(aHuesos.w)] * aPesos.w;
    gl_Position = uVP * uModel * (s * vec4(aPos, 1.0));
}
"""

    /** Partículas como puntos; se mueven y se desvanecen según su edad. */
    const val PARTICLE_VS = """#version 300 es
layout(location = 0) in vec4 aPos;
layout(location = 1) in float aBirth;
uniform mat4 uVP;
uniform float uTime;
uniform float uScale;
out float vKind;
out float vAge;
void main() {
    float age = uTime - aBirth;
    float k = aPos.w;
    float seed = fract(sin(aBirth * 91.7 + aPos.x * 3.1) * 4375.5);
    vec3 p = aPos.xyz;
    p.y += age * (k > 1.5 ? 2.2 - age * 4.0 : 0.6);
    p.x += (seed - 0.5) * age * 1.6;
    p.z += (fract(seed * 7.3) - 0.5) * age * 1.6;
    vKind = k;
    vAge = age;
    vec4 cp = uVP * vec4(p, 1.0);
    gl_Position = cp;
    gl_PointSize = clamp(uScale * (0.35 + age * 1.2) / cp.w, 1.0, 120.0);
}
"""

    /**
     * Pairs with PARTICLE_VS. In that shader, kind above 1.5 moves up by age times (2.2 - 4 age),
     * rising until age 0.275 and then falling, while other kinds climb 0.6 per unit of age. The
     * squared distance r from the point centre discards corners beyond radius 0.5, giving round
     * sprites. Alpha falls from 1 at the centre to 0 at the rim and fades linearly to 0 at age
     * 1.2; for example, the centre at age 0.6 ends at 0.5 times 0.55, which is 0.275. Unlike the
     * lit shaders, the colours skip lin, fog and tonemap.
     */
    const val PARTICLE_FS = """#version 300 es
precision mediump float;
in float vKind;
in float vAge;
out vec4 frag;
void main() {
    vec2 c = gl_PointCoord - 0.5;
    float r = dot(c, c);
    if (r > 0.25) discard;
    float a = (1.0 - r * 4.0) * clamp(1.0 - vAge / 1.2, 0.0, 1.0);
    vec3 col = vKind < 0.5 ? vec3(0.72, 0.62, 0.48) : (vKind < 1.5 ? vec3(0.28, 0.2, 0.12) : vec3(0.85, 0.92, 1.0));
    frag = vec4(col, a * 0.55);
}
"""
}
