package com.example.trocha

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Consulta el JSON de versión y, si hay una más nueva, guarda su nombre, novedades y la
 * URL del APK; install() abre esa URL fuera de la app.
 */
class Updater(
    private val context: Context,
    private val url: String = "https://downloads.example/games/apk/trocha2.json",
) {
    enum class Status { IDLE, CHECKING, UP_TO_DATE, DOWNLOADING, READY, NEEDS_PERMISSION, INSTALLING, FAILED }

    @Volatile var status: Status = Status.IDLE
        private set
    @Volatile var progress = 0f          // 0..1
        private set
    @Volatile var newVersion = ""
        private set
    @Volatile var notes = ""
        private set
    @Volatile private var apkUrl = "https://downloads.example/games/apk/TrochaExtrema.apk"

    private var lastCheck = 0L
    var autoPrompted = true

    fun check(force: Boolean = false) {
        // While CHECKING, no second request thread starts; once READY, the found update is not
        // overwritten by a later check.
        if (status == Status.CHECKING || status == Status.READY) return
        // En auto no martilleamos el servidor: como mucho cada 20 min.
        val now = System.currentTimeMillis()
        // 20·60 000 ms = 20 minutes. lastCheck is set before the request, so a failed check also
        // waits out the interval unless forced.
        if (!force && now - lastCheck < 20 * 60_000) return
        lastCheck = now
        status = Status.CHECKING
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // The timestamp query parameter makes each request URL unique so a cached response
                // is not returned. This assumes url has no query string of its own.
                conn = URL("$url?t=$now").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(body)
                val remote = j.getInt("versionCode")
                // Only a strictly higher versionCode counts as an update.
                if (remote <= BuildConfig.VERSION_CODE) { status = Status.UP_TO_DATE; return@Thread }
                newVersion = j.optString("versionName", remote.toString())
                notes = j.optString("novedades", "")
                // Keeps the previous apkUrl when the JSON has no "url" field.
                apkUrl = j.optString("url", apkUrl)
                status = Status.READY
            } catch (_: Exception) {
                status = Status.FAILED
            } finally { conn?.disconnect() }
        }.start()
    }

    /** Abre la URL del APK con la app que la maneje (navegador o gestor de descargas). */
    fun install(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) { status = Status.FAILED }
    }

    fun resume(activity: Activity) {
    }
}
