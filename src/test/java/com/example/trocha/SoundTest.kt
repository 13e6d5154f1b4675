/*
 * Drives the App harness under Robolectric to check audio. It checks that the generated WAV files
 * are written to an audio-trocha-1 cache folder and that music plays and stops with the title
 * screen and the activity lifecycle. It also checks that Synth gives each clip its expected size.
 * The WAV test reads the standard 44-byte header fields at fixed offsets, then shows that a new
 * Audio writes missing files again and leaves existing ones alone.
 */
package com.example.trocha

import android.media.MediaPlayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @Test
    fun soundsAreCachedAndPlayedAndMusicFollowsScreensAndActivity() {
        var music: MediaPlayer? = null
        // Keeps the last MediaPlayer that Robolectric creates, so the assertions below follow that
        // player.
        ShadowMediaPlayer.setCreateListener { p, _ -> music = p }
        val app = App()
        app.waitAudio()
        assertTrue(app.audioReady())
        val dir = File(app.activity.cacheDir, "audio-trocha-1")
        // More than 44 bytes means each file holds samples after the WAV header.
        for (s in Sound.entries) assertTrue(File(dir, "sfx_${s.name.lowercase()}.wav").length() > 44)
        assertTrue(File(dir, "roll.wav").exists() && File(dir, "wind.wav").exists())
        app.frames(0.1f)
        assertTrue(music!!.isPlaying)                       // música en el título
        app.controller.pause()
        assertFalse(music!!.isPlaying)
        app.controller.resume()
        app.frames(0.1f)
        assertTrue(music!!.isPlaying)
        app.tap(0.5f)
        app.until(4f) { app.game.state == State.RIDING }
        // Music stops once riding starts, and the GO cue must have been played.
        assertFalse(music!!.isPlaying)
        assertTrue(app.played(Sound.GO))
        app.controller.pause().stop().destroy()
        // Destroying the activity must release the player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).state)
    }

    @Test
    fun wavHeaderMatchesSamplesAndCachedFilesAreKept() {
        val app = App()
        app.waitAudio()
        val dir = File(app.activity.cacheDir, "audio-trocha-1")
        val count = File(dir, "sfx_count.wav").readBytes()
        val b = ByteBuffer.wrap(count).order(ByteOrder.LITTLE_ENDIAN)
        val samples = Synth.sound(Sound.COUNT).size
        assertEquals("RIFF", String(count, 0, 4))
        // The RIFF size at offset 4 is the file size minus 8: 36 header bytes plus 2 bytes per
        // 16-bit sample.
        assertEquals(36 + samples * 2, b.getInt(4))
        assertEquals(22050, b.getInt(24))
        assertEquals(samples * 2, b.getInt(40))
        assertEquals(44 + samples * 2, count.size)

        val jump = File(dir, "sfx_jump.wav")
        jump.writeBytes(ByteArray(100))                    // el caché no se rehace
        File(dir, "sfx_go.wav").delete()
        val again = Audio(app.activity)
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s until sfx_go.wav appears again.
        while (!File(dir, "sfx_go.wav").exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(File(dir, "sfx_go.wav").length() > 44)
        // The 100-byte jump file survives, so a file that exists is reused without its contents
        // being checked.
        assertEquals(100L, jump.length())
        again.release()
    }

    @Test
    fun synthGivesEachSoundItsLengthWithinRange() {
        for (s in Sound.entries) {
            val pcm = Synth.sound(s)
            assertTrue(s.name, pcm.isNotEmpty() && pcm.any { it != 0.toShort() })
        }
        // roll and wind are one and two seconds of samples at RATE, each with one extra sample.
        assertEquals(Synth.RATE + 1, Synth.roll().size)
        assertEquals(2 * Synth.RATE + 1, Synth.wind().size)
        assertTrue(Synth.music().size > 5 * Synth.RATE)
    }
}
