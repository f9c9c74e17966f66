/*
 * Builds every sound effect and music track as 16-bit mono PCM at runtime. Both sound() and
 * music() size a Buf for the clip's length, then mix one or more layers into its float buffer.
 * Each layer is either one oscillator sweep from tone() or a space-separated score from notes(),
 * where each token is one step. Layers add sample by sample, so overlapping voices sum before
 * toPcm() clamps and converts them. Note names become frequencies through freq(), and each music
 * track is read from the songs table of tempo, melody, bass and square-wave duty.
 */
package com.example.comando

import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random

/**
 * Efectos de sonido y música sintetizados en PCM con ondas cuadradas, triangulares
 * y ruido. Sin archivos de audio: todo se genera en tiempo de ejecución.
 */
object Synth {
    /**
     * Sample rate in Hz, used for buffer sizing, for converting seconds to sample indices and for
     * phase steps; 0.1 s is 2205 samples.
     */
    const val RATE = 22050

    private enum class Wave { SQUARE, TRIANGLE, NOISE }

    /**
     * The buffer length chosen per sound has to cover the layer that ends last, because tone()
     * stops writing at the buffer end. For example, the third BIG_EXPLOSION layer starts at 0.3 s
     * and runs 1.0 s, so it ends at 1.3 s inside the 1.6 s buffer.
     */
    fun sound(s: Sound): ShortArray {
        val b = Buf(when (s) {
            Sound.SHOT -> 0.12f; Sound.MACHINE -> 0.08f; Sound.SPREAD -> 0.16f
            Sound.LASER -> 0.30f; Sound.FIRE -> 0.25f
            Sound.HIT -> 0.06f; Sound.ARMOR -> 0.10f; Sound.ENEMY_DIE -> 0.25f
            Sound.EXPLOSION -> 0.50f; Sound.BIG_EXPLOSION -> 1.60f
            Sound.PLAYER_DIE -> 1.10f; Sound.POWERUP -> 0.70f; Sound.ENEMY_SHOT -> 0.08f
            Sound.SPLASH -> 0.40f; Sound.BOSS_ALARM -> 1.80f
            Sound.LEVEL_CLEAR -> 3.4f; Sound.GAME_OVER -> 3.8f
            Sound.ONE_UP -> 0.50f; Sound.PAUSE -> 0.40f; Sound.SELECT -> 0.10f
            Sound.BRIDGE -> 0.60f
        })
        when (s) {
            Sound.SHOT -> { b.tone(0f, 0.10f, 1100f, 300f, vol = 0.16f, duty = 0.25f); b.tone(0f, 0.05f, 2500f, wave = Wave.NOISE, vol = 0.12f) }
            Sound.MACHINE -> { b.tone(0f, 0.07f, 900f, 350f, vol = 0.13f, duty = 0.125f); b.tone(0f, 0.04f, 3000f, wave = Wave.NOISE, vol = 0.10f) }
            Sound.SPREAD -> { b.tone(0f, 0.15f, 700f, 180f, vol = 0.14f, duty = 0.5f); b.tone(0f, 0.08f, 2000f, wave = Wave.NOISE, vol = 0.14f) }
            Sound.LASER -> { b.tone(0f, 0.28f, 2400f, 600f, vol = 0.14f, duty = 0.125f); b.tone(0.02f, 0.25f, 1800f, 400f, vol = 0.08f, duty = 0.25f) }
            Sound.FIRE -> { b.tone(0f, 0.24f, 1500f, 300f, Wave.NOISE, 0.22f); b.tone(0f, 0.15f, 260f, 120f, vol = 0.10f, duty = 0.25f) }
            Sound.HIT -> b.tone(0f, 0.05f, 1600f, 900f, vol = 0.10f, duty = 0.25f)
            Sound.ARMOR -> { b.tone(0f, 0.09f, 2600f, 2200f, vol = 0.08f, duty = 0.125f); b.tone(0f, 0.05f, 4000f, wave = Wave.NOISE, vol = 0.05f) }
            Sound.ENEMY_DIE -> { b.tone(0f, 0.22f, 900f, 120f, Wave.NOISE, 0.25f); b.tone(0f, 0.18f, 400f, 90f, vol = 0.10f, duty = 0.5f) }
            Sound.EXPLOSION -> { b.tone(0f, 0.48f, 800f, 60f, Wave.NOISE, 0.35f); b.tone(0f, 0.30f, 120f, 40f, Wave.TRIANGLE, 0.45f) }
            Sound.BIG_EXPLOSION -> { b.tone(0f, 1.5f, 1200f, 40f, Wave.NOISE, 0.40f); b.tone(0f, 1.2f, 140f, 30f, Wave.TRIANGLE, 0.50f); b.tone(0.3f, 1.0f, 600f, 40f, Wave.NOISE, 0.20f) }
            Sound.PLAYER_DIE -> {
                b.tone(0f, 0.25f, 700f, 200f, vol = 0.20f, duty = 0.25f)
                b.tone(0.25f, 0.8f, 1400f, 50f, Wave.NOISE, 0.30f)
                b.notes(0.2f, 0.12f, "E4 C4 A3 F3 D3", Wave.TRIANGLE, 0.35f)
            }
            Sound.POWERUP -> b.notes(0f, 0.05f, "C5 E5 G5 C6 E5 G5 C6 E6 G5 C6 E6 G6", vol = 0.16f, duty = 0.25f)
            Sound.ENEMY_SHOT -> b.tone(0f, 0.07f, 600f, 250f, vol = 0.07f, duty = 0.5f)
            Sound.SPLASH -> b.tone(0f, 0.38f, 3000f, 500f, Wave.NOISE, 0.18f)
            // Each of the four cycles takes 0.45 s: 0.20 s at 880 Hz, then 0.20 s at 660 Hz, both
            // at flat volume, then a 0.05 s gap. The last cycle ends at 3 * 0.45 + 0.40 = 1.75 s,
            // inside the 1.8 s buffer.
            Sound.BOSS_ALARM -> repeat(4) { i ->
                b.tone(i * 0.45f, 0.20f, 880f, 880f, vol = 0.16f, duty = 0.25f, decayEnv = false)
                b.tone(i * 0.45f + 0.20f, 0.20f, 660f, 660f, vol = 0.16f, duty = 0.25f, decayEnv = false)
            }
            Sound.LEVEL_CLEAR -> {
                b.notes(0f, 0.15f, "G4 C5 E5 G5 . E5 G5 . A5 . . G5 F5 E5 D5 . E5 . C5 . . . . .", vol = 0.18f)
                b.notes(0f, 0.15f, "C3 . G3 . C3 . G3 . F3 . C4 . G3 . D4 . C3 . G2 . C3 . . .", Wave.TRIANGLE, 0.35f)
            }
            Sound.GAME_OVER -> {
                b.notes(0f, 0.28f, "A4 . E4 . C4 . D4 E4 D4 C4 B3 . A3 . . .", vol = 0.16f)
                b.notes(0f, 0.28f, "A2 . . . F2 . . . G2 . . . A2 . . .", Wave.TRIANGLE, 0.35f)
            }
            Sound.ONE_UP -> b.notes(0f, 0.07f, "E6 G6 E7 C7 D7 G7", vol = 0.15f, duty = 0.25f)
            Sound.PAUSE -> b.notes(0f, 0.08f, "E6 C6 E6 C6", vol = 0.14f, duty = 0.25f)
            // A5 is MIDI 81, so freq() returns 880 Hz.
            Sound.SELECT -> b.tone(0f, 0.08f, freq("A5"), vol = 0.13f, duty = 0.25f)
            Sound.BRIDGE -> { b.tone(0f, 0.55f, 1000f, 50f, Wave.NOISE, 0.32f); b.tone(0f, 0.35f, 100f, 35f, Wave.TRIANGLE, 0.45f) }
        }
        return b.toPcm()
    }

    /**
     * One step is an eighth note, 60 / bpm / 2 seconds; at 120 bpm that is 0.25 s. The buffer is
     * sized from the melody's step count only, so any bass steps past that length start beyond the
     * buffer and are not written.
     */
    fun music(m: Music): ShortArray {
        // getValue throws NoSuchElementException for a Music value that has no entry in songs.
        val song = songs.getValue(m)
        val eighth = 60f / song.bpm / 2f
        // Rests count as steps because "." is not blank. Empty tokens from repeated spaces are
        // skipped, the same filter notes() applies, so step indices match.
        val steps = song.melody.split(" ").count { it.isNotBlank() }
        val b = Buf(steps * eighth)
        b.notes(0f, eighth, song.melody, vol = 0.14f, duty = song.duty)
        b.notes(0f, eighth, song.bass, Wave.TRIANGLE, 0.30f)
        return b.toPcm()
    }

    // ----- frecuencias de las notas -----

    private fun freq(name: String): Float {
        // The letter gives the semitone within the octave. Only uppercase A to G are mapped; any
        // other first character makes the !! throw.
        val semis = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)[name[0]]!!
        var i = 1
        var semi = semis
        // An optional sharp raises the note and a flat lowers it by one semitone; i then points at
        // the octave digits.
        if (name[i] == '#') { semi += 1; i++ } else if (name[i] == 'b') { semi -= 1; i++ }
        val octave = name.substring(i).toInt()
        // MIDI numbering: C4 gives (4 + 1) * 12 + 0 = 60, and Bb2 gives 3 * 12 + 10 = 46.
        val midi = (octave + 1) * 12 + semi
        // Equal temperament relative to A4 = MIDI 69 = 440 Hz, with each semitone multiplying by
        // 2^(1/12). A5, twelve semitones up, gives 880 Hz.
        return (440.0 * 2.0.pow((midi - 69) / 12.0)).toFloat()
    }

    // ----- partituras -----

    private class Song(val bpm: Int, val melody: String, val bass: String, val duty: Float)

    /**
     * Every token is one eighth-note step and "." is a rest. Melody and bass are scored separately
     * at the same step length, and the melody's token count sets the track length.
     */
    private val songs = mapOf(
        Music.TITLE to Song(120,
            "A4 . . A4 C5 . E5 . D5 . C5 . B4 . . . G4 . . G4 B4 . D5 . C5 . B4 . A4 . . . " +
            "F4 . A4 . C5 . F5 . E5 . D5 . C5 . B4 . A4 . . . C5 . E5 . A5 . . . . . . .",
            "A2 . A2 . A2 . E3 . A2 . A2 . E3 . A2 . G2 . G2 . G2 . D3 . G2 . G2 . D3 . G2 . " +
            "F2 . F2 . C3 . F2 . G2 . G2 . D3 . G2 . A2 . A2 . E3 . A2 . A2 . E3 . A2 . . .", 0.5f),

        Music.JUNGLE to Song(150,
            "E5 . E5 D5 E5 . G5 . A5 . G5 E5 D5 . B4 . E5 . E5 D5 E5 . G5 . B5 . A5 . G5 . . . " +
            "C6 . B5 A5 G5 . A5 . B5 . A5 G5 E5 . D5 . E5 . G5 . A5 . B5 . E5 . . . " +
            "E5 . . . A4 . C5 . E5 . A5 . G5 . E5 . D5 . C5 . B4 . D5 . G5 . B5 . A5 . G5 . F#5 . . . " +
            "E5 . G5 . B5 . E6 . D6 . B5 . A5 . G5 . A5 . B5 . A5 . G5 . E5 . . . . . . .",
            "E2 E2 E3 E2 E2 E2 E3 E2 E2 E2 E3 E2 D2 D2 D3 D2 E2 E2 E3 E2 E2 E2 E3 E2 " +
            "G2 G2 G3 G2 A2 A2 B2 B2 C3 C3 C4 C3 C3 C3 C4 C3 G2 G2 G3 G2 G2 G2 G3 G2 " +
            "E2 E2 E3 E2 D2 D2 D3 D2 E2 E2 E3 E2 E2 E2 E3 E2 A2 A2 A3 A2 A2 A2 A3 A2 " +
            "C3 C3 C4 C3 C3 C3 C4 C3 G2 G2 G3 G2 G2 G2 G3 G2 " +
            "D3 D3 D4 D3 D3 D3 D4 D3 E2 E2 E3 E2 E2 E2 E3 E2 G2 G2 G3 G2 G2 G2 G3 G2 " +
            "A2 A2 A3 A2 B2 B2 B3 B2 E2 E2 E3 E2 E2 . . .", 0.5f),

        Music.BASE to Song(138,
            "D5 . . D5 F5 . D5 . C5 . . C5 D5 . . . D5 . . D5 F5 . G5 . A5 . G5 . F5 . . . " +
            "Bb5 . A5 . G5 . F5 . G5 . F5 . E5 . C5 . D5 . F5 . A5 . D6 . C6 . A5 . D5 . . .",
            "D2 D2 D3 D2 D2 D2 D3 D2 C2 C2 C3 C2 C2 C2 C3 C2 D2 D2 D3 D2 D2 D2 D3 D2 " +
            "F2 F2 F3 F2 A2 A2 A3 A2 Bb2 Bb2 Bb3 Bb2 G2 G2 G3 G2 C3 C3 C4 C3 A2 A2 A3 A2 " +
            "D2 D2 D3 D2 F2 F2 F3 F2 A2 A2 A3 A2 D2 . . .", 0.25f),

        Music.WATERFALL to Song(144,
            "B4 . E5 . F#5 . G5 . F#5 . E5 . B4 . . . C5 . E5 . G5 . A5 . G5 . F#5 . E5 . . . " +
            "B5 . A5 . G5 . F#5 . G5 . A5 . B5 . . . C6 . B5 . A5 . G5 . F#5 . D#5 . E5 . . .",
            "E2 . B2 . E3 . B2 . E2 . B2 . E3 . B2 . C2 . G2 . C3 . G2 . D2 . A2 . D3 . A2 . " +
            "E2 . B2 . E3 . B2 . G2 . D3 . G3 . D3 . A2 . E3 . B2 . F#3 . E2 . B2 . E2 . . .", 0.25f),

        Music.SNOW to Song(132,
            "G4 . C5 . D5 . Eb5 . D5 . C5 . G4 . . . Ab4 . C5 . Eb5 . F5 . Eb5 . D5 . C5 . . . " +
            "G5 . F5 . Eb5 . D5 . Eb5 . F5 . G5 . . . Ab5 . G5 . F5 . Eb5 . D5 . B4 . C5 . . .",
            "C2 C2 G2 C2 C2 C2 G2 C2 C2 C2 G2 C2 C2 C2 G2 C2 Ab1 Ab1 Eb2 Ab1 Ab1 Ab1 Eb2 Ab1 " +
            "G1 G1 D2 G1 G1 G1 D2 G1 C2 C2 G2 C2 Eb2 Eb2 Bb2 Eb2 F2 F2 C3 F2 Ab1 Ab1 Eb2 Ab1 " +
            "G1 G1 D2 G1 G1 G1 D2 G1 C2 C2 G2 C2 C2 . . .", 0.5f),

        Music.HANGAR to Song(156,
            "A4 A4 . A4 C5 . A4 . G4 G4 . G4 B4 . G4 . F4 F4 . F4 A4 . C5 . E5 . D5 . C5 . B4 . " +
            "A4 A4 . A4 C5 . E5 . G5 . F5 . E5 . D5 . C5 . B4 . A4 . G#4 . A4 . . . A5 . . .",
            "A1 A1 A2 A1 A1 A1 A2 A1 G1 G1 G2 G1 G1 G1 G2 G1 F1 F1 F2 F1 F1 F1 F2 F1 " +
            "E1 E1 E2 E1 E1 E1 E2 E1 A1 A1 A2 A1 A1 A1 A2 A1 C2 C2 C3 C2 C2 C2 C3 C2 " +
            "D2 D2 D3 D2 E2 E2 E3 E2 A1 A1 A2 A1 A1 . . .", 0.25f),

        Music.LAB to Song(112,
            "C5 . . Db5 C5 . . . G4 . . Ab4 G4 . . . C5 . Eb5 . F#5 . G5 . F#5 . Eb5 . C5 . . . " +
            "Db5 . . C5 Db5 . . . Ab4 . . G4 Ab4 . . . B4 . D5 . F5 . Ab5 . G5 . . . C5 . . .",
            "C2 . C2 . C2 . C2 . C2 . C2 . C2 . C2 . F#2 . F#2 . F#2 . F#2 . G2 . G2 . G2 . G2 . " +
            "Db2 . Db2 . Db2 . Db2 . Ab1 . Ab1 . Ab1 . Ab1 . G1 . G1 . G1 . G1 . C2 . C2 . C2 . . .", 0.125f),

        Music.BOSS to Song(168,
            "E5 F5 E5 D#5 E5 . B4 . C5 D5 C5 B4 C5 . A4 . B4 C5 B4 A#4 B4 . F#4 . G4 . A4 . B4 . . . " +
            "E5 F5 E5 D#5 E5 . G5 . F#5 G5 F#5 F5 F#5 . D5 . E5 . B4 . G4 . F#4 . E4 . . . . . . .",
            "E2 E3 E2 E3 E2 E3 E2 E3 A1 A2 A1 A2 A1 A2 A1 A2 B1 B2 B1 B2 B1 B2 B1 B2 " +
            "E2 E3 E2 E3 B1 B2 B1 B2 E2 E3 E2 E3 E2 E3 E2 E3 D2 D3 D2 D3 D2 D3 D2 D3 " +
            "C2 C3 C2 C3 B1 B2 B1 B2 E2 E3 E2 E3 E2 . . .", 0.25f),

        Music.ENDING to Song(108,
            "C5 . E5 . G5 . . . F5 . E5 . D5 . . . E5 . G5 . C6 . . . B5 . A5 . G5 . . . " +
            "A5 . G5 . F5 . E5 . D5 . E5 . F5 . . . E5 . D5 . C5 . D5 . C5 . . . . . . .",
            "C3 . G3 . C4 . G3 . F2 . C3 . F3 . C3 . C3 . G3 . E3 . G3 . G2 . D3 . G3 . D3 . " +
            "F2 . C3 . A2 . C3 . G2 . D3 . B2 . D3 . C3 . G3 . E3 . G3 . C3 . G2 . C3 . . .", 0.5f)
    )

    // ----- construcción de las formas de onda -----

    private class Buf(seconds: Float) {
        // The +1 keeps at least one sample and covers the fraction lost by truncation; 0.12 s
        // gives 2646 + 1 = 2647 entries.
        val data = FloatArray((RATE * seconds).toInt() + 1)

        // Sweeps pitch linearly from f0 to f1 over dur seconds and adds the result into data
        // starting at start seconds. Leaving f1 at its default gives a steady pitch.
        fun tone(start: Float, dur: Float, f0: Float, f1: Float = f0,
                 wave: Wave = Wave.SQUARE, vol: Float = 0.3f, duty: Float = 0.5f,
                 decayEnv: Boolean = true) {
            // Both start and length are truncated to whole samples.
            val s0 = (start * RATE).toInt()
            val n = (dur * RATE).toInt()
            var phase = 0.0
            var noise = 0f
            for (i in 0 until n) {
                val idx = s0 + i
                // Samples past the buffer end are dropped, so a tone that overruns is cut short.
                if (idx >= data.size) break
                // t runs from 0 toward 1 across the tone and drives both the sweep and the decay.
                val t = i.toFloat() / n
                val f = f0 + (f1 - f0) * t
                // Phase accumulates in cycles rather than being computed as f * time. This keeps
                // the waveform continuous while the frequency changes.
                phase += f / RATE
                // p is the position within the current cycle, in [0, 1).
                val p = (phase % 1.0).toFloat()
                val osc = when (wave) {
                    // duty is the fraction of each cycle spent high; 0.25 means high for the first
                    // quarter.
                    Wave.SQUARE -> if (p < duty) 1f else -1f
                    // Gives 1 at p = 0, -1 at p = 0.5, and back to 1 as p nears 1.
                    Wave.TRIANGLE -> 4f * abs(p - 0.5f) - 1f
                    Wave.NOISE -> {
                        // Noise holds each random value for RATE / f samples, so f sets how often
                        // it changes: 2205 Hz gives a new value every 10 samples. When f exceeds
                        // RATE, the hold is clamped to 1. Because i starts at 0, the first sample
                        // always draws a value.
                        val hold = (RATE / f).toInt().coerceAtLeast(1)
                        if (i % hold == 0) noise = Random.nextFloat() * 2f - 1f
                        noise
                    }
                }
                // Ramps in over the first 4 ms (about 88 samples) and out over the last 10 ms
                // (about 220 samples), so the tone neither starts nor stops with a jump. At i = 44
                // the ramp-in is about 0.5.
                val fade = (i / (RATE * 0.004f)).coerceAtMost(1f) * ((n - i) / (RATE * 0.01f)).coerceAtMost(1f)
                // With decayEnv set, volume falls linearly to 40% by the end; the flat alarm tones
                // turn it off.
                val env = fade * if (decayEnv) (1f - t * 0.6f) else 1f
                // Adding rather than assigning lets layers and overlapping notes mix. The sum can
                // exceed 1 and is clipped only in toPcm().
                data[idx] += osc * vol * env
            }
        }

        // Token i starts at start + i * step, and "." leaves that step silent. Each note lasts 95%
        // of a step, so repeated notes stay separate. With step 0.15, the third token starts at
        // 0.30 s and lasts 0.1425 s.
        fun notes(start: Float, step: Float, line: String, wave: Wave = Wave.SQUARE,
                  vol: Float = 0.25f, duty: Float = 0.5f) {
            line.split(" ").filter { it.isNotBlank() }.forEachIndexed { i, tok ->
                if (tok != ".") tone(start + i * step, step * 0.95f, freq(tok),
                    wave = wave, vol = vol, duty = duty)
            }
        }

        // Clamps to [-1, 1], scales by 32000 to stay within Short range, and truncates toward
        // zero. Mixed peaks beyond the range flatten at ±32000.
        fun toPcm(): ShortArray = ShortArray(data.size) {
            (data[it].coerceIn(-1f, 1f) * 32000f).toInt().toShort()
        }
    }
}
