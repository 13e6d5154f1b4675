/*
 * Checks Updater against a local ServidorTrocha whose update JSON release() replaces. A check runs
 * in the background, so the tests poll status until it leaves CHECKING. The first test follows an
 * update from a resumed App to the offered dialog and the ACTION_VIEW intent, and shows the update
 * is offered only once. The second covers throttling, a forced check, the fixed download URL used
 * when the JSON has none, and failure once the server is down.
 */
package com.example.trocha

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.example.trocha.stubs.ServidorTrocha
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop()
     * shuts down.
     */
    private val server = ServidorTrocha().start()

    @After
    fun stop() = server.shutdown()

    private fun waitWhileChecking(u: Updater) {
        // Gives up after 10 s, so the next assertion fails on CHECKING instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (u.status == Updater.Status.CHECKING && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun release(code: Int, url: Boolean = true) {
        server.version = JSONObject().put("versionCode", code).put("versionName", "1.$code")
            .put("novedades", "Rutas nuevas").also { if (url) it.put("url", server.base + "/TrochaExtrema.apk") }
    }

    @Test
    fun resumeChecksAndOffersANewerVersionOnce() {
        val current = App(server.base, server.actualizacion)
        waitWhileChecking(current.activity.updater)
        // The server's default JSON announces the build's own version, so there is nothing newer
        // to offer.
        assertEquals(Updater.Status.UP_TO_DATE, current.activity.updater.status)
        current.frames(1f)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The test expects version code 6 to count as newer than this build.
        release(6)
        val app = App(server.base, server.actualizacion)
        waitWhileChecking(app.activity.updater)
        assertEquals(Updater.Status.READY, app.activity.updater.status)
        app.frames(1f)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Nueva versión 1.6", shadowOf(dialog).title)
        assertEquals("Rutas nuevas", shadowOf(dialog).message)
        // Accepting opens the JSON's url in a VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.frames(0.05f)
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(server.base + "/TrochaExtrema.apk", opened.dataString)
        app.controller.pause().resume()
        app.frames(1f)
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)         // no se ofrece otra vez
    }

    @Test
    fun checkIsThrottledUnlessForcedAndFailsWithoutServer() {
        val u = Updater(RuntimeEnvironment.getApplication(), server.actualizacion)
        u.check(); waitWhileChecking(u)
        assertEquals(Updater.Status.UP_TO_DATE, u.status)
        release(7, url = false)
        u.check(); waitWhileChecking(u)
        assertEquals(Updater.Status.UP_TO_DATE, u.status)    // menos de 20 min: no consulta
        u.check(force = true); waitWhileChecking(u)
        assertEquals(Updater.Status.READY, u.status)
        val activity = App(server.base, server.actualizacion).activity
        u.install(activity)                                  // sin "url" queda la de siempre
        assertEquals("https://downloads.example/games/apk/TrochaExtrema.apk",
            shadowOf(activity).nextStartedActivity.dataString)

        // Created while the server is up, but it only checks after shutdown, so it must end
        // FAILED.
        val down = Updater(RuntimeEnvironment.getApplication(), server.actualizacion)
        server.shutdown()
        down.check(); waitWhileChecking(down)
        assertEquals(Updater.Status.FAILED, down.status)
    }
}
