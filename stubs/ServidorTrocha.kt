// Stand-in del servidor del juego: no es el servidor real, que no se puede tener aquí. Sirve lo que
// llama Online (REST y el WebSocket de la pista) y el JSON de actualización, en 127.0.0.1, sobre
// mockwebserver. Guarda cuentas, seguidos, tiempos y quién va en cada ruta en memoria.
package com.example.trocha.stubs

import com.example.trocha.BuildConfig
import com.example.trocha.Routes
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ServidorTrocha {
    private class Tiempo(val tiempo: Double, val caidas: Int, val medalla: Int)

    private val server = MockWebServer()
    private val perfiles = LinkedHashMap<Int, JSONObject>()
    private val tokens = HashMap<String, Int>()
    private val sigue = HashSet<Pair<Int, Int>>()           // (quien, a quien)
    private val tiempos = HashMap<Int, HashMap<Int, Tiempo>>()
    private val pista = HashMap<Int, Pair<WebSocket, Int>>()  // id -> (socket, ruta)
    private val actualizacionPath = URI(BuildConfig.UPDATE_URL).path

    /** Versión que anuncia el JSON de actualización; por defecto la actual. */
    var version = JSONObject().put("versionCode", BuildConfig.VERSION_CODE)
        .put("versionName", BuildConfig.VERSION_NAME).put("novedades", "").put("url", BuildConfig.NUEVA_URL)

    val base: String get() = server.url("").toString().trimEnd('/')
    val actualizacion: String get() = base + actualizacionPath

    fun start(): ServidorTrocha {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = atender(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, detail: String) = json(code, JSONObject().put("detail", detail))

    private fun atender(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path == actualizacionPath) return json(200, version)
        if (path == "/api/trocha/en-linea")
            return json(200, JSONObject().put("porRuta", JSONArray(List(Routes.COUNT) { r -> pista.values.count { it.second == r } })))
        if (path == "/api/trocha/ws") return MockResponse().withWebSocketUpgrade(Socket(tokens[url.queryParameter("token")]))
        val body = request.body.readUtf8().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }
        if (path == "/api/trocha/registro") {
            val apodo = body.optString("apodo").trim()
            libre(apodo, null)?.let { return it }
            val id = perfiles.size + 1
            perfiles[id] = JSONObject().put("id", id).put("apodo", apodo).put("ciudad", body.optString("ciudad"))
                .put("camiseta", body.optInt("camiseta")).put("bici", body.optInt("bici"))
            val token = UUID.randomUUID().toString()
            tokens[token] = id
            return json(200, JSONObject().put("token", token).put("perfil", perfiles[id]))
        }
        val yo = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return error(401, "Sesión no válida")
        val partes = path.removePrefix("/api/trocha/").split("/")
        return when {
            path == "/api/trocha/yo" && request.method == "PATCH" -> {
                if (body.has("apodo")) libre(body.getString("apodo").trim(), yo)?.let { return it }
                for (k in listOf("apodo", "ciudad", "camiseta", "bici")) if (body.has(k)) perfiles[yo]!!.put(k, body.get(k))
                json(200, perfiles[yo]!!)
            }
            path == "/api/trocha/yo" -> json(200, perfiles[yo]!!)
            path == "/api/trocha/yo/amigos" -> lista(perfiles.keys.filter { amigos(yo, it) })
            path == "/api/trocha/yo/siguiendo" -> lista(perfiles.keys.filter { yo to it in sigue })
            path == "/api/trocha/yo/seguidores" -> lista(perfiles.keys.filter { it to yo in sigue })
            path == "/api/trocha/usuarios" -> {
                val q = url.queryParameter("q").orEmpty()
                lista(perfiles.filterValues { it.getString("apodo").contains(q, ignoreCase = true) }.keys)
            }
            partes[0] == "usuarios" -> {
                val id = partes[1].toIntOrNull()
                if (id == null || id !in perfiles) return error(404, "No existe ese jugador")
                if (partes.size > 2) when (request.method) {
                    "POST" -> sigue.add(yo to id)
                    "DELETE" -> sigue.remove(yo to id)
                }
                json(200, JSONObject(perfiles[id].toString()).put("sigo", yo to id in sigue).put("amigo", amigos(yo, id)))
            }
            path == "/api/trocha/tiempos" -> {
                val ruta = body.getInt("ruta")
                val t = Tiempo(body.getDouble("tiempo"), body.optInt("caidas"), body.optInt("medalla"))
                val mejores = tiempos.getOrPut(ruta) { HashMap() }
                val antes = mejores[yo]
                if (antes == null || t.tiempo < antes.tiempo) mejores[yo] = t
                val mio = mejores[yo]!!.tiempo
                json(200, JSONObject().put("ruta", ruta).put("puesto", 1 + mejores.values.count { it.tiempo < mio })
                    .put("total", mejores.size))
            }
            partes[0] == "clasificacion" -> {
                val ruta = partes[1].toInt()
                val soloAmigos = url.queryParameter("amigos") == "1"
                val filas = (tiempos[ruta] ?: HashMap()).entries
                    .filter { !soloAmigos || it.key == yo || amigos(yo, it.key) }
                    .sortedBy { it.value.tiempo }
                    .map { (id, t) ->
                        JSONObject().put("id", id).put("apodo", perfiles[id]!!.getString("apodo"))
                            .put("tiempo", t.tiempo).put("caidas", t.caidas).put("medalla", t.medalla)
                    }
                json(200, JSONObject().put("ruta", ruta).put("lista", JSONArray(filas)))
            }
            else -> error(404, "No encontrado")
        }
    }

    private fun libre(apodo: String, yo: Int?): MockResponse? = when {
        apodo.isEmpty() -> error(400, "El apodo no puede estar vacío")
        perfiles.any { it.key != yo && it.value.getString("apodo").equals(apodo, ignoreCase = true) } ->
            error(409, "Ese apodo ya está en uso")
        else -> null
    }

    private fun amigos(a: Int, b: Int) = a != b && a to b in sigue && b to a in sigue

    private fun lista(ids: Collection<Int>) = json(200, JSONArray(ids.map { perfiles[it] }))

    /** Manda a cada uno en la ruta la lista de los demás. */
    private fun avisar(ruta: Int) {
        val aqui = pista.filterValues { it.second == ruta }
        for ((id, par) in aqui) {
            val otros = aqui.keys.filter { it != id }.map { o ->
                val p = perfiles[o]!!
                JSONObject().put("id", o).put("apodo", p.getString("apodo")).put("camiseta", p.getInt("camiseta"))
                    .put("bici", p.getInt("bici")).put("amigo", amigos(id, o)).put("sigo", id to o in sigue)
            }
            par.first.send(JSONObject().put("t", "jugadores").put("ruta", ruta).put("lista", JSONArray(otros))
                .put("total", aqui.size).toString())
        }
    }

    private inner class Socket(private val id: Int?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (id == null) webSocket.close(4401, "Sesión no válida")
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@ServidorTrocha) {
            if (id == null) return
            val m = JSONObject(text)
            when (m.optString("t")) {
                "entrar" -> {
                    val antes = pista[id]?.second
                    pista[id] = webSocket to m.getInt("ruta")
                    if (antes != null && antes != m.getInt("ruta")) avisar(antes)
                    avisar(m.getInt("ruta"))
                }
                "salir" -> salir(webSocket)
                "pos" -> {
                    val ruta = pista[id]?.second ?: return
                    val p = JSONArray().put(id)
                    for (k in listOf("s", "u", "h", "v", "l", "c")) p.put(m.getDouble(k))
                    p.put(if (m.optBoolean("k")) 1 else 0)
                    val msg = JSONObject().put("t", "pos").put("p", JSONArray().put(p)).toString()
                    for ((o, par) in pista) if (o != id && par.second == ruta) par.first.send(msg)
                }
            }
        }

        /** Saca al jugador de su ruta, si este socket es el suyo, y avisa a los que quedan. */
        private fun salir(webSocket: WebSocket) {
            val ruta = pista[id]?.takeIf { it.first === webSocket }?.second ?: return
            pista.remove(id)
            avisar(ruta)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(this@ServidorTrocha) { salir(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@ServidorTrocha) { salir(webSocket) }
        }
    }
}
