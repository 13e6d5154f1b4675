package com.example.trocha

import android.content.Context
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

// Cliente del multijugador: REST para perfil, amigos y tiempos; WebSocket para ver a los
// demás en la pista. Toda la red pasa por este archivo: las vistas no abren URLs, no
// conocen tokens ni formatos.
class Online(context: Context, val base: String = BASE) {

    private val prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE)
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // Mantiene viva la conexión del WebSocket y detecta cuando ya está muerta.
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    val token: String get() = prefs.getString("token", "") ?: ""
    val registered get() = token.isNotEmpty()

    /** El perfil propio, guardado en el celular. Null hasta que se registre. */
    var me: Profile? = prefs.getString("perfil", null)?.let { Profile(JSONObject(it)) }
        private set

    /** Los demás jugadores en la ruta actual, por id. */
    val ghosts = ConcurrentHashMap<Int, Ghost>()
    /**
     * Written only by joinTrack and forget; -1 means no route wanted, and tick() reconnects only
     * while it is 0 or more.
     */
    @Volatile private var wantRoute = -1
    /** Cuántos van en cada ruta. */
    @Volatile var perRoute = IntArray(Routes.COUNT)
        private set

    /** Crea la cuenta en el servidor y guarda el token y el perfil. */
    fun register(apodo: String, ciudad: String, camiseta: Int, bici: Int): Profile {
        val o = JSONObject(
            call("POST", "/api/trocha/registro", JSONObject()
                .put("apodo", apodo).put("ciudad", ciudad)
                .put("camiseta", camiseta).put("bici", bici), auth = false)
        )
        prefs.edit().putString("token", o.getString("token")).apply()
        return saveMe(o.getJSONObject("perfil"))
    }

    private fun forget() {
        // Also clearing wantRoute stops tick() from reconnecting after the session is dropped.
        prefs.edit().remove("token").remove("perfil").apply()
        me = null
        wantRoute = -1
    }

    private fun saveMe(o: JSONObject): Profile {
        // The profile is stored as raw JSON and read back into me when the app starts.
        prefs.edit().putString("perfil", o.toString()).apply()
        return Profile(o).also { me = it }
    }

    fun refreshMe(): Profile = saveMe(obj("GET", "/api/trocha/yo"))

    fun updateMe(camiseta: Int? = null, bici: Int? = null, ciudad: String? = null,
                 apodo: String? = null): Profile {
        // Only the fields given are sent; null arguments leave the server's values unchanged.
        val body = JSONObject()
        camiseta?.let { body.put("camiseta", it) }
        bici?.let { body.put("bici", it) }
        ciudad?.let { body.put("ciudad", it) }
        apodo?.let { body.put("apodo", it) }
        return saveMe(obj("PATCH", "/api/trocha/yo", body))
    }

    // --- Sociales ------------------------------------------------------------
    fun search(q: String): JSONArray =
        arr("/api/trocha/usuarios?q=" + q.urlEnc())
    fun profile(id: Int): JSONObject = obj("GET", "/api/trocha/usuarios/$id")
    fun follow(id: Int, on: Boolean): JSONObject =
        obj(if (on) "POST" else "DELETE", "/api/trocha/usuarios/$id/seguir")
    fun friends(): JSONArray = arr("/api/trocha/yo/amigos")
    fun following(): JSONArray = arr("/api/trocha/yo/siguiendo")
    fun followers(): JSONArray = arr("/api/trocha/yo/seguidores")

    fun leaderboard(route: Int, friendsOnly: Boolean): JSONObject =
        obj("GET", "/api/trocha/clasificacion/$route?amigos=${if (friendsOnly) 1 else 0}")

    fun submitTime(route: Int, time: Float, crashes: Int, medal: Int, meters: Float): JSONObject =
        obj("POST", "/api/trocha/tiempos", JSONObject()
            .put("ruta", route).put("tiempo", time).put("caidas", crashes)
            .put("medalla", medal).put("metros", meters))

    // --- Presencia -----------------------------------------------------------
    /** Una foto barata de cuántos están corriendo dónde. No usa el WebSocket. */
    fun refreshCounts() {
        try {
            val o = JSONObject(call("GET", "/api/trocha/en-linea", auth = false))
            val arr = o.getJSONArray("porRuta")
            // Routes the server does not list count as 0 and extra entries are dropped, so the
            // array always holds Routes.COUNT values.
            perRoute = IntArray(Routes.COUNT) { if (it < arr.length()) arr.getInt(it) else 0 }
        } catch (_: Exception) { /* sin red, los conteos quedan como estaban */ }
    }

    // --- Pista (WebSocket) ---------------------------------------------------
    private var socket: WebSocket? = null
    @Volatile var connected = false
        private set
    @Volatile var lastError: String? = null
    @Volatile private var currentRoute = -1
    @Volatile var onTrack = 0
        private set

    /** Entra o sale de una ruta. Fuera de la pista no mandamos nada y no vemos a nadie. */
    fun joinTrack(route: Int) {
        if (!registered) return
        wantRoute = route
        val ws = socket
        if (route < 0) {
            ws?.send("""{"t":"salir"}""")
            currentRoute = -1
            ghosts.clear()
            onTrack = 0
            return
        }
        // Already connected: switch routes on the open socket. Otherwise connect() sends "entrar"
        // from onOpen using wantRoute.
        if (ws != null && connected) {
            ws.send("""{"t":"entrar","ruta":$route}""")
            currentRoute = route
            ghosts.clear()
            return
        }
        connect()
    }

    private fun connect() {
        // Only one socket at a time; lost() clears it before a reconnect can open another.
        if (socket != null || !registered) return
        val url = base.replace("https://", "wss://").replace("http://", "ws://") +
            "/api/trocha/ws?token=$token"
        // Under the lock, a failure that comes before the socket is stored waits for it, so lost()
        // clears it.
        synchronized(this) { socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, resp: Response) {
                connected = true
                lastError = null
                // Uses wantRoute at the moment of opening, so a route chosen while connecting is
                // not lost.
                if (wantRoute >= 0) {
                    ws.send("""{"t":"entrar","ruta":$wantRoute}""")
                    currentRoute = wantRoute
                }
            }
            override fun onMessage(ws: WebSocket, text: String) {
                try { handle(JSONObject(text)) } catch (_: Exception) { }
            }
            // Answers the server's close so onClosed fires and the state is reset in lost().
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // 4401: el servidor rechazó el token.
                if (code == 4401) forget()
                lost(ws)
            }
            override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) {
                lastError = "Sin conexión con el servidor"
                lost(ws)
            }
        }) }
    }

    private var reconnectAt = 0L
    private fun lost(ws: WebSocket) {
        // A callback from an old socket must not clear a newer one.
        synchronized(this) { if (socket === ws) socket = null }
        connected = false
        currentRoute = -1
        ghosts.clear()
        onTrack = 0
        // Se intenta de nuevo en 3 s desde tick().
        reconnectAt = System.currentTimeMillis() + 3000
    }

    private fun handle(m: JSONObject) {
        when (m.optString("t")) {
            "jugadores" -> {
                // Lists for a route we already left are ignored, so ghosts from the old track do
                // not come back after a switch.
                if (m.optInt("ruta") != currentRoute) return
                val arr = m.getJSONArray("lista")
                val seen = HashSet<Int>()
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    // Known ghosts keep their interpolated state; only new ids start from a fresh
                    // Ghost.
                    val g = ghosts.getOrPut(j.getInt("id")) { Ghost(j.getInt("id")) }
                    g.apodo = j.optString("apodo")
                    // If camiseta or bici is missing, the ghost keeps its previous value instead
                    // of falling to 0.
                    g.camiseta = j.optInt("camiseta", g.camiseta)
                    g.bici = j.optInt("bici", g.bici)
                    g.amigo = j.optBoolean("amigo")
                    g.sigo = j.optBoolean("sigo")
                    seen.add(g.id)
                }
                // Anyone not in this list has left the route, so their ghost is removed.
                ghosts.keys.retainAll(seen)
                // Without a total from the server, the count is the listed players plus one for
                // ourselves.
                onTrack = m.optInt("total", seen.size + 1)
            }
            "pos" -> {
                // Cada entrada: [id, s, u, h, v, inclinación, pedal, caído].
                val arr = m.getJSONArray("p")
                val now = System.currentTimeMillis()
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONArray(i)
                    // Positions for ids that no "jugadores" message has announced yet are skipped.
                    val g = ghosts[p.getInt(0)] ?: continue
                    g.ts = p.getDouble(1).toFloat(); g.tu = p.getDouble(2).toFloat()
                    g.th = p.getDouble(3).toFloat(); g.tv = p.getDouble(4).toFloat()
                    g.tl = p.getDouble(5).toFloat(); g.tc = p.getDouble(6).toFloat()
                    g.crashed = p.getInt(7) == 1
                    g.received = now
                }
            }
        }
    }

    /** Llamado desde el juego cada frame: manda tu posición cada 100 ms y
     *  acerca a los fantasmas a los últimos datos. */
    fun tick(game: Game) {
        val now = System.currentTimeMillis()
        // The first frame assumes about 60 fps, and long pauses are capped at 0.1 s so the
        // smoothing step cannot overshoot.
        val dt = if (lastTick == 0L) 0.016f else ((now - lastTick) / 1000f).coerceIn(0f, 0.1f)
        lastTick = now

        // Entra y sale solo, según el estado del juego.
        val busy = game.state == State.RIDING || game.state == State.COUNTDOWN || game.state == State.PAUSED
        // joinTrack only runs when the wanted route changes, not on every frame of a ride.
        if (busy && wantRoute != game.routeIndex) joinTrack(game.routeIndex)
        if (!busy && wantRoute >= 0) joinTrack(-1)
        // Reintenta la conexión tras una caída.
        if (socket == null && wantRoute >= 0 && now > reconnectAt) connect()

        val ws = socket
        // Sends at most about 10 times a second, and only after the server has accepted "entrar".
        if (ws != null && connected && currentRoute >= 0 && now - lastSend > 100) {
            lastSend = now
            val r = game.rider
            ws.send(
                """{"t":"pos","s":${"%.2f".format(Locale.US, r.s)},"u":${"%.2f".format(Locale.US, r.u)},""" +
                """"h":${"%.2f".format(Locale.US, r.h)},"v":${"%.2f".format(Locale.US, r.v)},""" +
                """"l":${"%.3f".format(Locale.US, r.lean)},"c":${"%.2f".format(Locale.US, r.crank)},""" +
                """"k":${r.crashed > 0f}}"""
            )
        }

        // A 10 Hz cada salto se notaría: se extrapola con la última velocidad (hasta 0,5 s)
        // y se suaviza hacia ahí. Si el error pasa de 30 se coloca directo.
        for (g in ghosts.values) {
            if (g.received == 0L) continue
            // Extrapolation stops at 0.5 s, so a ghost whose data stopped arriving freezes instead
            // of sliding on forever.
            val dead = ((now - g.received) / 1000f).coerceAtMost(0.5f)
            val pred = g.ts + g.tv * dead
            // A ghost's first sample, or a jump over 30 (for example a respawn), is snapped to
            // instead of blended.
            if (!g.placed || abs(pred - g.s) > 30f) { g.s = pred; g.u = g.tu; g.placed = true }
            // At 60 fps k is about 0.13, so each frame closes about 13% of the gap; with dt of
            // 0.125 s or more it jumps straight there.
            val k = (dt * 8f).coerceAtMost(1f)
            g.s += (pred - g.s) * k
            g.u += (g.tu - g.u) * k
            g.h += (g.th - g.h) * k
            g.v += (g.tv - g.v) * k
            g.lean += (g.tl - g.lean) * k
            g.crank += (g.tc - g.crank) * k
        }
    }

    private var lastSend = 0L
    private var lastTick = 0L

    // --- Helpers de red ------------------------------------------------------

    /** Hace la petición y devuelve el cuerpo. Si no es 2xx lanza ApiError con el "detail"
     *  del servidor; un 401 en una llamada con token borra la sesión. Métodos que no son
     *  GET, PATCH ni DELETE van como POST. */
    private fun call(method: String, path: String, body: JSONObject? = null,
                     auth: Boolean = true): String {
        val req = Request.Builder().url(base + path)
        if (auth) req.header("Authorization", "Bearer $token")
        val b = body?.toString()?.toRequestBody(jsonType)
        when (method) {
            "GET" -> req.get()
            "PATCH" -> req.patch(b ?: "{}".toRequestBody(jsonType))
            "DELETE" -> req.delete(b)
            else -> req.post(b ?: "{}".toRequestBody(jsonType))
        }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // A rejected token clears the session, so registered turns false and the socket stops
            // reconnecting.
            if (r.code == 401 && auth) forget()
            if (!r.isSuccessful) {
                // A body that is not JSON, or has no "detail", falls back to "Error" plus the
                // code.
                val msg = try { JSONObject(text).optString("detail", "Error ${r.code}") }
                          catch (_: Exception) { "Error ${r.code}" }
                throw ApiError(r.code, msg)
            }
            return text
        }
    }

    private fun obj(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(call(method, path, body))

    private fun arr(path: String): JSONArray = JSONArray(call("GET", path))

    /** Corre work en un hilo aparte; done recibe el resultado o un mensaje de error,
     *  en ese mismo hilo. */
    fun <T> async(work: () -> T, done: (T?, String?) -> Unit) {
        Thread {
            // If done itself throws, the catch calls done a second time with an error message.
            try { done(work(), null) }
            catch (e: ApiError) { done(null, e.message) }
            catch (_: Exception) { done(null, "Sin conexión. Revisa tu internet.") }
        }.start()
    }

    /** Error HTTP con el mensaje que mandó el servidor. */
    class ApiError(val code: Int, message: String) : IOException(message)

    private fun String.urlEnc() = URLEncoder.encode(this, "UTF-8")

    companion object {
        const val BASE = "https://servidor.example/juegos"
    }
}
