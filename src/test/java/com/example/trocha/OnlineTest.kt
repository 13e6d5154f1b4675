package com.example.trocha

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import com.example.trocha.stubs.ServidorTrocha
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Online contra el stand-in del servidor en 127.0.0.1: cuentas, amigos, tiempos, presencia y fantasmas. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private var server = ServidorTrocha().start()

    @After
    fun stop() = server.shutdown()

    /** Cada jugador con sus propias preferencias, como en otro teléfono. */
    private class Phone(base: Context, val name: String) : ContextWrapper(base) {
        // Prefixing the file name with the player's name keeps each player's stored session apart,
        // while two Phones with the same name share it.
        override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences(name + file, mode)
    }

    private fun rider(name: String, base: String = server.base) = Online(Phone(RuntimeEnvironment.getApplication(), name), base)

    /**
     * Polls every 20 ms until done holds or ms pass, then returns the last check; used for results
     * that arrive on other threads.
     */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        return done()
    }

    @Test
    fun accountRegistersRefreshesUpdatesAndRefusesBadApodo() {
        val a = rider("a")
        // register returns the new profile, and from then on this Online counts as registered.
        assertEquals("Nairo", a.register("Nairo", "Tunja", 0x123456, 0x654321).apodo)
        assertTrue(a.registered)
        val empty = assertThrows(Online.ApiError::class.java) { rider("b").register(" ", "Cali", 0, 0) }
        assertEquals(400, empty.code)
        assertEquals("El apodo no puede estar vacío", empty.message)
        // The apodo check ignores letter case: "nairo" clashes with "Nairo".
        val taken = assertThrows(Online.ApiError::class.java) { rider("b").register("nairo", "Cali", 0, 0) }
        assertEquals("Ese apodo ya está en uso", taken.message)
        // A failed registration leaves no session for b.
        assertFalse(rider("b").registered)
        assertEquals("Sogamoso", a.updateMe(ciudad = "Sogamoso").ciudad)
        val again = rider("a")                                // el perfil queda en el teléfono
        assertEquals("Sogamoso", again.me!!.ciudad)
        // refreshMe reads the profile from the server, which still has the camiseta value passed
        // first to register.
        assertEquals(0x123456, again.refreshMe().camiseta)
    }

    @Test
    fun rejectedTokenForgetsAndErrorsWithoutDetailSayTheCode() {
        val a = rider("a")
        a.register("Lucho", "Bogotá", 1, 2)
        server.shutdown()
        server = ServidorTrocha().start()                     // otro servidor: no conoce el token
        // A fresh server has no record of a's token, so refreshMe fails with 401. The stored
        // session is dropped too, so a new Online for "a" is unregistered and has no me.
        val e = assertThrows(Online.ApiError::class.java) { rider("a", server.base).refreshMe() }
        assertEquals(401, e.code)
        assertFalse(rider("a").registered)
        assertNull(rider("a").me)

        // A 503 whose body is plain text gives a message built from the status code alone.
        val plain = MockWebServer()
        plain.enqueue(MockResponse().setResponseCode(503).setBody("caído"))
        plain.start()
        val o = Online(RuntimeEnvironment.getApplication(), plain.url("").toString().trimEnd('/'))
        assertEquals("Error 503", assertThrows(Online.ApiError::class.java) { o.search("x") }.message)
        plain.shutdown()
    }

    @Test
    fun asyncRunsOffTheUiThreadAndReportsErrors() {
        val o = rider("a")
        val results = java.util.concurrent.LinkedBlockingQueue<Pair<Any?, String?>>()
        // async runs the block on another thread and passes its result and error to the callback.
        // The blocking queue lets the test thread wait for that callback.
        o.async({ Thread.currentThread() }) { t, err -> results.put(t to err) }
        val (thread, err) = results.take()
        assertNotSame(Looper.getMainLooper().thread, thread)
        assertNull(err)
        // API failures reach the callback as the server's error text, and any other exception as
        // the fixed no-connection text, as the next three calls show.
        o.async({ o.profile(99) }) { r, e -> results.put(r to e) }
        assertEquals(null to "Sesión no válida", results.take())
        o.register("Egan", "Zipaquirá", 1, 2)
        o.async({ o.profile(99) }) { r, e -> results.put(r to e) }
        assertEquals(null to "No existe ese jugador", results.take())
        o.async<Any>({ throw IllegalStateException() }) { r, e -> results.put(r to e) }
        assertEquals(null to "Sin conexión. Revisa tu internet.", results.take())
    }

    @Test
    fun socialSearchProfileFollowAndFriendLists() {
        val a = rider("a"); val b = rider("b"); val c = rider("c")
        val ia = a.register("Rigo", "Urrao", 1, 1).id
        val ib = b.register("Rigoberta", "Medellín", 2, 2).id
        val ic = c.register("Santi", "Cali", 3, 3).id
        // Search matches part of a name: "rigo" finds Rigo and Rigoberta but not Santi.
        assertEquals(2, a.search("rigo").length())
        assertEquals("Santi", a.profile(ic).getString("apodo"))
        assertTrue(a.follow(ib, true).getBoolean("sigo"))
        // Following in one direction is not friendship; friends only lists b after b follows a
        // back.
        assertFalse(a.friends().length() > 0)
        b.follow(ia, true); a.follow(ic, true)
        assertTrue(a.profile(ib).getBoolean("amigo"))
        assertEquals(ib, a.friends().getJSONObject(0).getInt("id"))
        assertEquals(1, a.friends().length())
        // following counts both b and c; c has a as its one follower until a unfollows.
        assertEquals(2, a.following().length())
        assertEquals(1, c.followers().length())
        assertFalse(a.follow(ic, false).getBoolean("sigo"))
        assertEquals(0, c.followers().length())
        // Following an unknown id fails with 404.
        assertEquals(404, assertThrows(Online.ApiError::class.java) { a.follow(99, true) }.code)
    }

    @Test
    fun finishingSubmitsTheTimeAndLeaderboardsRankAllOrFriends() {
        val b = rider("b")
        val ib = b.register("Mariana", "Pasto", 5, 5).id
        // b's 100 s on route 0 is already on the board before the app's rider starts.
        b.submitTime(0, 100f, 0, 3, 1665f)
        val app = App(server.base, server.actualizacion)
        val online = app.activity.online
        // Registering through the activity's own Online lets MainActivity submit the finish time,
        // since submitTime returns early for unregistered players.
        val ia = online.register("Fabio", "Duitama", 4, 4).id
        app.game.autopilot = true
        app.tap(0.5f)
        assertTrue(app.until(600f) { app.game.state == State.FINISH })
        assertTrue(waitFor { app.game.rankText.isNotEmpty() })
        // Second of two means the autopilot run was slower than b's 100 s.
        assertEquals("Puesto 2 de 2", app.game.rankText)
        val all = online.leaderboard(0, false).getJSONArray("lista")
        assertEquals(listOf(ib, ia), List(all.length()) { all.getJSONObject(it).getInt("id") })
        assertEquals(app.game.totalTime.toDouble(), all.getJSONObject(1).getDouble("tiempo"), 0.01)
        // With no follows, the friends board lists one rider; after the mutual follow it lists
        // both.
        assertEquals(1, online.leaderboard(0, true).getJSONArray("lista").length())
        online.follow(ib, true); b.follow(ia, true)
        assertEquals(2, online.leaderboard(0, true).getJSONArray("lista").length())
        assertEquals(1, b.submitTime(0, 90f, 0, 3, 1665f).getInt("puesto"))
        // A faster time moves b to first place. The slower one afterwards leaves the total at 2,
        // so each player is counted once.
        assertEquals(2, b.submitTime(0, 500f, 2, 0, 1665f).getInt("total"))   // cuenta su mejor una vez
    }

    @Test
    fun ridersOnOneTrailSeeEachOtherAsGhostsUntilOneLeaves() {
        // Rider a is the app's own Online, and b is a separate Online ticking a Game of its own;
        // both are on route 0.
        val app = App(server.base, server.actualizacion)
        val a = app.activity.online
        a.register("Ana", "Chía", 0x111111, 0x222222)
        val b = rider("b")
        val ib = b.register("Beto", "Tabio", 0x333333, 0x444444).id
        val gameB = ridingGame()
        app.tap(0.5f)
        // step advances the app by one frame and b by one tick, with a short pause for socket
        // traffic.
        fun step(n: Int) = repeat(n) { app.frames(0.05f); b.tick(gameB); Thread.sleep(20) }
        // Each side must see the other: a has a placed ghost for b, and b has at least one ghost.
        assertTrue(waitFor { step(1); a.ghosts.containsKey(ib) && a.ghosts[ib]!!.placed && b.ghosts.isNotEmpty() })
        val g = a.ghosts[ib]!!
        assertEquals("Beto", g.apodo)
        assertEquals(0x333333, g.camiseta)
        // onTrack counts both riders on the trail.
        assertEquals(2, a.onTrack)
        gameB.rider.s = 20f
        // After b moves to 20 m, 30 steps are enough for a's ghost to settle within 0.5 m of it.
        step(30)
        assertEquals(20f, g.s, 0.5f)                          // el fantasma sigue al otro
        a.refreshCounts()
        // After refreshCounts, route 0 shows both riders.
        assertEquals(2, a.perRoute[0])
        app.activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
        app.frames(0.1f); app.tap(0.1f)                      // pausa y vuelve al título: sale de la pista
        // Leaving the trail clears the ghost on both sides.
        assertTrue(waitFor { step(1); b.ghosts.isEmpty() && a.ghosts.isEmpty() })
        assertEquals(State.TITLE, app.game.state)
    }

    /** Servidor propio de la prueba: registra, acepta sockets que la prueba maneja a mano y deja
     *  al jugador conectado en la pista con el primero. */
    private fun scripted(sockets: MutableList<WebSocket>, upgrades: Int): Triple<MockWebServer, Online, Game> {
        // The first queued reply answers register with token "t" and profile id 1. Each later
        // reply accepts one socket upgrade and keeps the server side of that socket, so the test
        // can send on it or close it.
        val plain = MockWebServer()
        plain.enqueue(MockResponse().setBody("""{"token":"t","perfil":{"id":1,"apodo":"Yo"}}"""))
        repeat(upgrades) {
            plain.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
            }))
        }
        plain.start()
        val o = rider("a", plain.url("").toString().trimEnd('/'))
        o.register("Yo", "", 0, 0)
        val game = ridingGame()
        // Ticking the game lets Online open its socket; the wait ends once it is connected and the
        // server holds exactly one socket.
        assertTrue(waitFor { o.tick(game); Thread.sleep(20); o.connected && sockets.size == 1 })
        return Triple(plain, o, game)
    }

    /**
     * A Game on route 0 past its start press, in the state Game enters on start (COUNTDOWN in
     * GameRulesTest).
     */
    private fun ridingGame() = Game(Input(), ::loadRoute).also { it.input.pressStart(); it.update(0f) }

    @Test
    fun lostSocketReconnectsAndARejectedTokenForgetsTheSession() {
        val sockets = java.util.concurrent.CopyOnWriteArrayList<WebSocket>()
        val (plain, o, game) = scripted(sockets, 2)
        // Close code 1001 is an ordinary loss: the connection drops but the session stays.
        sockets[0].close(1001, "adiós")                       // se pierde la conexión
        assertTrue(waitFor { !o.connected })
        assertTrue(o.registered)
        // Ticking again reconnects through the second queued upgrade.
        assertTrue(waitFor { o.tick(game); Thread.sleep(20); o.connected && sockets.size == 2 })
        sockets[1].close(4401, "token")                       // el servidor rechaza el token
        // Close code 4401 instead makes Online forget the whole session.
        assertTrue(waitFor { !o.registered && o.me == null })
        plain.shutdown()
    }

    @Test
    fun ghostsIgnoreStaleListsSnapFirstAndThenSmooth() {
        val sockets = java.util.concurrent.CopyOnWriteArrayList<WebSocket>()
        val (plain, o, game) = scripted(sockets, 1)
        val peer = sockets[0]
        // This list is for route 3, not the game's route 0, so its id 5 never becomes a ghost.
        peer.send("""{"t":"jugadores","ruta":3,"lista":[{"id":5}]}""")
        peer.send("""{"t":"jugadores","ruta":0,"lista":[{"id":7,"apodo":"Otro"}]}""")
        // The position for id 9, which is in no list, is ignored; only id 7 from the route 0 list
        // gets a ghost.
        peer.send("""{"t":"pos","p":[[9,1,0,0,0,0,0,0],[7,100,0.5,0,0,0,0,1]]}""")
        assertTrue(waitFor { o.ghosts[7]?.received ?: 0L > 0L })
        assertEquals(setOf(7), o.ghosts.keys)
        assertEquals(2, o.onTrack)                            // sin total: la lista más uno
        o.tick(game)
        val g = o.ghosts[7]!!
        assertEquals(100f, g.s, 0f)                            // primer dato: se coloca directo
        // The last value of the entry, 1 here, marks the ghost as crashed.
        assertTrue(g.crashed)
        peer.send("""{"t":"pos","p":[[7,110,0.5,0,0,0,0,0]]}""")
        // ts holds the newest received s, while s moves towards it on each tick.
        assertTrue(waitFor { g.ts == 110f })
        Thread.sleep(30); o.tick(game)
        assertTrue(g.s > 100f && g.s < 110f)                   // se suaviza hacia el dato
        // A jump from 110 to 300 is more than 30 m, so s takes the new value at once.
        peer.send("""{"t":"pos","p":[[7,300,0.5,0,0,0,0,0]]}""")
        assertTrue(waitFor { g.ts == 300f })
        o.tick(game)
        assertEquals(300f, g.s, 0f)                            // salto de más de 30: directo
        plain.shutdown()
    }
}
