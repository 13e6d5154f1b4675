/*
 * Renders the game's sound effects and its music loop as mono 16-bit PCM at RATE samples per
 * second. Every public method allocates a Buf sized in seconds and layers calls to noise, tone and
 * bell into it. Each voice adds into the buffer at a sample offset taken from its start time, and
 * the buffer is converted once with pcm(). Voices only ever add, so overlapping layers mix by
 * summation, and clipping happens only at that final conversion.
 */
package com.example.trocha

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Sintetizador de efectos especiales. Genera audio procedimental con Kotlin puro
 * a 22050 Hz mono — sin archivos .wav/.mp3 y sin invocar código nativo.
 */
object Synth {
    /**
     * Every conversion from seconds to samples below multiplies by this rate, so 0.5 s becomes
     * 11025 samples.
     */
    const val RATE = 22050

    /**
     * Holds seconds*RATE+1 float samples. add drops writes that fall outside the array, so a voice
     * that runs past the end of the buffer is cut off instead of throwing.
     */
    private class Buf(seconds: Float) {
        val d = FloatArray((seconds * RATE).toInt() + 1)
        fun add(i: Int, v: Float) { if (i in d.indices) d[i] += v }
        /**
         * Clamps each sample to [-1, 1] and scales it by 32000, so a full-scale peak becomes
         * ±32000, just inside the Short range.
         */
        fun pcm(): ShortArray = ShortArray(d.size) { (d[it].coerceIn(-1f, 1f) * 32000).toInt().toShort() }
    }

    /**
     * Turns a note name such as "C5" or "F#4" into Hz through a MIDI-style number (oct+1)*12+pitch
     * class, where 69 is 440 Hz. For "C5" that number is 72, giving 440·2^(3/12) ≈ 523.3 Hz. An
     * unknown letter fails on the !!, and a missing octave fails in toInt.
     */
    private fun freq(n: String): Float {
        val pc = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)
        var i = pc[n[0]]!!; var k = 1
        if (n[1] == '#') { i += 1; k = 2 } else if (n[1] == 'b') { i -= 1; k = 2 }
        val oct = n.substring(k).toInt()
        return (440.0 * 2.0.pow(((oct + 1) * 12 + i - 69) / 12.0)).toFloat()
    }

    /**
     * Adds white noise passed through a one-pole low-pass whose coefficient 2π·cut/RATE is clamped
     * to [0.001, 1]; cut=1800 gives about 0.51. A 5 ms linear attack ramps the start, and with
     * decay set the level falls linearly to zero by the end of dur. The output is boosted by 3 on
     * top of vol. The noise comes from the unseeded Random, so it differs on every call.
     */
    private fun noise(b: Buf, t0: Float, dur: Float, vol: Float, cut: Float, decay: Boolean = true) {
        val a = (2 * PI * cut / RATE).toFloat().coerceIn(0.001f, 1f)
        var lp = 0f
        val n = (dur * RATE).toInt(); val s0 = (t0 * RATE).toInt()
        for (i in 0 until n) {
            lp += a * ((Random.nextFloat() * 2f - 1f) - lp)
            val a2 = min(1f, i / (RATE * 0.005f))
            val env = a2 * if (decay) (1f - i.toFloat() / n) else 1f
            b.add(s0 + i, lp * env * vol * 3f)
        }
    }

    /**
     * Sweeps frequency linearly from f0 to f1 and accumulates phase in cycles, so the sweep has no
     * phase jumps. kind 0 is a sine, 1 a triangle, and any other value a square. The envelope is
     * the product of a 4 ms attack, a 20 ms release that ends on the last sample, and a linear
     * fade down to 30% at the end.
     */
    private fun tone(b: Buf, t0: Float, dur: Float, f0: Float, f1: Float, vol: Float, kind: Int = 0) {
        val n = (dur * RATE).toInt(); val s0 = (t0 * RATE).toInt(); var ph = 0.0
        for (i in 0 until n) {
            val p = i.toFloat() / n
            val f = f0 + (f1 - f0) * p
            ph += f / RATE; val x = (ph % 1.0).toFloat()
            val w = when (kind) {
                0 -> sin(2 * PI * x).toFloat()
                1 -> 4f * abs(x - 0.5f) - 1f
                else -> if (x < 0.5f) 1f else -1f
            }
            val env = min(1f, i.toFloat() / (RATE * 0.004f)) * min(1f, (n - i) / (RATE * 0.02f)) * (1f - p * 0.7f)
            b.add(s0 + i, w * env * vol)
        }
    }

    /**
     * Plays a fixed 1.2 s strike of three sine partials at f, 2.76f and 5.4f, weighted 1, 0.5 and
     * 0.25. The strike decays as e^(-3.5t), so about 1.5% of the level remains at 1.2 s.
     */
    private fun bell(b: Buf, t0: Float, f: Float, vol: Float) {
        val n = (1.2f * RATE).toInt(); val s0 = (t0 * RATE).toInt()
        for (i in 0 until n) {
            val t = i.toFloat() / RATE
            val env = exp(-t * 3.5).toFloat()
            val w = (sin(2 * PI * f * t) + 0.5f * sin(2 * PI * f * 2.76 * t) + 0.25f * sin(2 * PI * f * 5.4 * t)).toFloat()
            b.add(s0 + i, w * env * vol)
        }
    }

    /**
     * The when covers Sound exhaustively, which is what lets b be definitely assigned. Each buffer
     * is sized to cover its longest layer. For example, CHECKPOINT's second bell starts at 0.15 s
     * and lasts 1.2 s, so it ends at 1.35 s, inside the 1.4 s buffer.
     */
    fun sound(s: Sound): ShortArray {
        val b: Buf
        when (s) {
            Sound.JUMP -> { b = Buf(0.4f); noise(b, 0f, 0.35f, 0.25f, 1800f) }
            Sound.LAND -> { b = Buf(0.35f); noise(b, 0f, 0.3f, 0.5f, 350f); tone(b, 0f, 0.15f, 120f, 60f, 0.4f) }
            Sound.CRASH -> {
                b = Buf(1.1f); noise(b, 0f, 0.9f, 0.6f, 900f)
                for (i in 0 until 5) tone(b, 0.05f + i * 0.11f, 0.08f, 900f + i * 120f, 400f, 0.12f, 2)
                tone(b, 0f, 0.4f, 140f, 50f, 0.5f)
            }
            Sound.SPLASH -> { b = Buf(0.7f); noise(b, 0f, 0.6f, 0.45f, 3000f); noise(b, 0.05f, 0.4f, 0.2f, 900f) }
            Sound.CHECKPOINT -> { b = Buf(1.4f); bell(b, 0f, 880f, 0.25f); bell(b, 0.15f, 1318f, 0.2f) }
            Sound.FINISH -> {
                b = Buf(2.4f)
                // The six notes start 0.14 s apart. The last one (i=5) starts at 0.70 s and holds
                // for 0.9 s, ending at 1.60 s.
                listOf("C5", "E5", "G5", "C6", "G5", "C6").forEachIndexed { i, n ->
                    tone(b, i * 0.14f, if (i == 5) 0.9f else 0.18f, freq(n), freq(n), 0.18f, 1)
                }
                listOf("C3", "G3", "C4").forEachIndexed { i, n -> tone(b, i * 0.28f, 0.6f, freq(n), freq(n), 0.25f, 1) }
                bell(b, 0.85f, 1046f, 0.18f)
            }
            Sound.COUNT -> { b = Buf(0.3f); tone(b, 0f, 0.25f, 660f, 660f, 0.25f, 2) }
            Sound.GO -> { b = Buf(0.6f); tone(b, 0f, 0.55f, 1320f, 1320f, 0.25f, 2) }
            Sound.BUMP -> { b = Buf(0.25f); tone(b, 0f, 0.2f, 160f, 80f, 0.35f); noise(b, 0f, 0.12f, 0.2f, 600f) }
            Sound.SELECT -> { b = Buf(0.12f); tone(b, 0f, 0.1f, 880f, 990f, 0.18f, 1) }
            Sound.MOO -> { b = Buf(1.3f); tone(b, 0f, 1.2f, 150f, 110f, 0.3f, 2); tone(b, 0f, 1.2f, 300f, 220f, 0.1f, 0) }
            Sound.BRAKE -> { b = Buf(0.6f); tone(b, 0f, 0.55f, 2400f, 2100f, 0.06f, 2) }
        }
        return b.pcm()
    }

    // ruedas en grava: clic-clic sobre un rumble grave
    fun roll(): ShortArray {
        val b = Buf(1f)
        noise(b, 0f, 1f, 0.35f, 420f, decay = false)
        // The fixed seed 3 puts the 40 clicks at the same times on every call. Each click starts
        // before 0.98 s, so its 15 ms ends before the 1 s buffer does.
        val r = Random(3)
        for (i in 0 until 40) noise(b, r.nextFloat() * 0.98f, 0.015f, 0.25f, 2500f)
        return b.pcm()
    }

    // viento de descenso: ruido filtrado con vaivén
    fun wind(): ShortArray {
        val b = Buf(2f)
        noise(b, 0f, 2f, 0.3f, 700f, decay = false)
        for (i in b.d.indices) {
            val x = i / RATE.toFloat()
            // Multiplies the 2 s bed by 0.7+0.3·sin(πx). The gain is 0.7 at 0 s, 1.0 at 0.5 s, 0.7
            // at 1 s, 0.4 at 1.5 s and 0.7 again at 2 s.
            b.d[i] *= 0.7f + 0.3f * sin(PI * x).toFloat()
        }
        return b.pcm()
    }

    // punteo chiptune
    fun music(): ShortArray {
        // Each token fills one half-beat slot. A "." is a rest: it keeps its slot but plays
        // nothing.
        val seq = ("E5 . G5 A5 . B5 A5 G5 . E5 . . D5 . E5 G5 . A5 B5 . . A5 . . G5 . A5 B5 . D6 B5 A5 . " +
            "G5 . . E5 . G5 A5 . G5 E5 . . . . .").split(" ").filter { it.isNotBlank() }
        // 112 beats per minute gives about 0.536 s per beat, and each melody slot lasts half of
        // that.
        val beat = 60f / 112f
        // The buffer covers every slot plus 0.5 s, enough for the tail of the final note.
        val b = Buf(seq.size * beat / 2f + 0.5f)
        seq.forEachIndexed { i, n -> if (n != ".") tone(b, i * beat / 2f, beat * 0.9f, freq(n), freq(n), 0.12f, 0) }
        val bass = listOf("E3" to "B3", "C3" to "G3", "D3" to "A3", "E3" to "B3")
        // Plays one three-beat bass bar for every six melody slots, cycling through the four
        // root/fifth pairs. Integer division drops any partial bar at the end.
        for (t in 0 until seq.size / 6) {
            val (root, fifth) = bass[t % bass.size]
            val s = t * beat * 3f
            tone(b, s, beat * 0.9f, freq(root), freq(root), 0.2f, 1)
            tone(b, s + beat * 1f, beat * 0.5f, freq(fifth), freq(fifth), 0.12f, 1)
            tone(b, s + beat * 2f, beat * 0.5f, freq(fifth), freq(fifth), 0.12f, 1)
        }
        return b.pcm()
    }
}
