/*
 * Synthesizes the game's sound effects, a rolling loop, a wind loop and looping music into cached
 * WAV files on a background thread, then loads them into a SoundPool and a MediaPlayer. After
 * loading finishes, play fires one-shot effects, and the caller invokes update with the game state
 * to steer the two loops and the music. The loader thread and release share the released flag
 * under the object's lock, so nothing is loaded or created after release. Cached files are reused,
 * so synthesis runs only when a file is absent.
 */
package com.example.trocha

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Audio(context: Context) {
    private val dir = File(context.cacheDir, "audio-trocha-1").apply { mkdirs() }
    private val pool = SoundPool.Builder()
        .setMaxStreams(10)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    /**
     * Holds pool sample IDs indexed by Sound ordinal. Zero means the sample is not loaded yet, so
     * play silently skips it.
     */
    private val ids = IntArray(Sound.entries.size)
    private var rollId = 0
    private var windId = 0
    private var rollStream = 0
    private var windStream = 0
    private var music: MediaPlayer? = null
    /**
     * The loader thread sets this last and update reads it on the caller's thread, which is why it
     * is volatile.
     */
    @Volatile private var ready = false
    private var paused = false
    private var released = false   // tras release() el hilo de carga no toca el pool ni crea la música

    init {
        // synthesis and decoding off the UI thread
        Thread {
            for (sound in Sound.entries) {
                val file = File(dir, "sfx_${sound.name.lowercase()}.wav")
                if (!file.exists()) write(file, Synth.sound(sound))
                // Checked for each sound under the lock, so release cannot free the pool between
                // the check and the load.
                synchronized(this) { if (released) return@Thread; ids[sound.ordinal] = pool.load(file.path, 1) }
            }
            val roll = File(dir, "roll.wav")
            if (!roll.exists()) write(roll, Synth.roll())
            val wind = File(dir, "wind.wav")
            if (!wind.exists()) write(wind, Synth.wind())
            synchronized(this) {
                if (released) return@Thread
                rollId = pool.load(roll.path, 1)
                windId = pool.load(wind.path, 1)
            }

            val musica = File(dir, "musica.wav")
            if (!musica.exists()) write(musica, Synth.music())
            // Give the sound pool time to load, then prepare the music.
            Thread.sleep(400)
            val m = MediaPlayer().apply {
                setDataSource(musica.path)
                isLooping = true
                setVolume(0.35f, 0.35f)
                prepare()
            }
            synchronized(this) { if (released) { m.release(); return@Thread }; music = m }
            ready = true
        }.start()
    }

    fun play(s: Sound) {
        val id = ids[s.ordinal]
        if (id != 0) pool.play(id, 1f, 1f, 1, 0, 1f)
    }

    /** Roll volume tracks actual motion: stopped trocha means no sound. */
    fun update(state: State, speed: Float, onGround: Boolean) {
        if (!ready || paused) return
        val rolling = state == State.RIDING
        if (rollStream == 0 && rollId != 0)
            // Both loops start once at zero volume and loop forever. If play fails it returns a
            // zero stream ID, and the next call retries.
            rollStream = pool.play(rollId, 0f, 0f, 0, -1, 1f)
        if (windStream == 0 && windId != 0)
            windStream = pool.play(windId, 0f, 0f, 0, -1, 1f)
        // Roll volume scales linearly up to speed 14. For example, speed 7 gives 0.5 × 0.7 = 0.35
        // volume and a rate of 0.6 + 0.5 = 1.1.
        val r = if (rolling && onGround) (speed / 14f).coerceIn(0f, 1f) * 0.7f else 0f
        pool.setVolume(rollStream, r, r)
        pool.setRate(rollStream, (0.6f + speed / 14f).coerceIn(0.5f, 2f))
        // wind swells with speed
        val w = if (rolling) ((speed - 6f) / 12f).coerceIn(0f, 1f) * 0.6f else 0.05f
        pool.setVolume(windStream, w, w)

        music?.let { m ->
            val wantMusic = state == State.TITLE || state == State.FINISH
            if (wantMusic && !m.isPlaying) m.start()
            else if (!wantMusic && m.isPlaying) m.pause()
        }
    }

    fun pause() { paused = true; music.also { if (it?.isPlaying == true) it.pause() }; pool.autoPause() }
    fun resume() { paused = false; pool.autoResume() }
    fun release() = synchronized(this) { released = true; music?.release(); pool.release() }

    private fun write(f: File, s: ShortArray) {
        // little-endian WAV via ByteBuffer — Java's DataOutputStream writes big-endian
        val pcm = ByteBuffer.allocate(s.size * 2 + 44)
            .order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8. The format chunk then declares PCM, mono,
        // 16-bit at Synth.RATE, with two bytes per frame.
        pcm.put("RIFF".toByteArray()).putInt(36 + s.size * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(Synth.RATE).putInt(Synth.RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(s.size * 2)
        s.forEach { pcm.putShort(it) }
        // atomic: an interrupted write would leave a truncated file which SoundPool
        // fails to decode while exists() keeps returning true
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use { it.write(pcm.array()) }
        tmp.renameTo(f)
    }
}
