package com.example.comando

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Audio sin assets: los WAV se sintetizan en el dispositivo. SoundPool carga
 * cada efecto desde un WAV en caché; la música usa un MediaPlayer propio, cuya
 * fuente son los WAV de música, que también se escriben a caché al primer uso.
 */
class Audio(context: Context) {
    private val dir: File = File(context.cacheDir, "audio-cc1").apply { mkdirs() }

    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(10)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()
    /**
     * Indexed by Sound ordinal. 0 means not loaded yet, so play() stays silent until the
     * background thread has loaded that sound.
     */
    private val soundIds = IntArray(Sound.entries.size)

    private var player: MediaPlayer? = null
    private val musicFiles = HashMap<Music, File>()
    private var current = Music.NONE

    @Volatile private var ready = false

    init {
        // Sintetizar + cargar fuera del hilo de la UI para no bloquear el arranque.
        Thread {
            for (s in Sound.entries) {
                // Cached files are reused and only synthesised when missing, for example on first
                // run or after the system clears the cache.
                val f = File(dir, "sfx_${s.name.lowercase()}.wav").also { if (!it.exists()) writeWav(it, Synth.sound(s)) }
                soundIds[s.ordinal] = pool.load(f.path, 1)
            }
            for (m in Music.entries) {
                // NONE has no file, so setMusic(NONE) releases the player and leaves silence.
                if (m == Music.NONE) continue
                musicFiles[m] = File(dir, "music_${m.name.lowercase()}.wav")
                    .also { if (!it.exists()) writeWav(it, Synth.music(m)) }
            }
            ready = true
        }.start()
    }

    fun play(s: Sound) {
        val id = soundIds[s.ordinal]
        if (id != 0) pool.play(id, 1f, 1f, 1, 0, 1f)
    }

    /** Cambia la música en bucle; no hace nada hasta que los WAV estén listos. */
    fun setMusic(m: Music) {
        // Requests made before the WAVs are ready are dropped, not queued, and current stays
        // unchanged so a later call can apply them.
        if (!ready || m == current) return
        current = m
        player?.release()
        player = null
        val f = musicFiles[m] ?: return
        player = MediaPlayer().apply {
            setDataSource(f.path)
            isLooping = true
            setVolume(0.45f, 0.45f)
            prepare()
            // Playback starts only if neither pause() nor setSuspended(true) is in effect.
            if (!paused && !suspended) start()
        }
    }

    /**
     * Two independent flags: pause()/resume() set paused, and setSuspended sets suspended. Music
     * runs only when both are false.
     */
    private var paused = false
    private var suspended = false

    /** Silencia la música, conservándola para retomarla. */
    fun setSuspended(s: Boolean) {
        if (s == suspended) return
        suspended = s
        val p = player ?: return
        if (s) { if (p.isPlaying) p.pause() } else if (!paused) p.start()
    }

    fun pause() {
        paused = true
        player?.takeIf { it.isPlaying }?.pause()
        pool.autoPause()
    }

    fun resume() {
        paused = false
        if (!suspended) player?.start()
        pool.autoResume()
    }

    fun release() {
        player?.release(); player = null
        pool.release()
    }

    /** PCM 16-bit 22.05 kHz mono → WAV canónico de 44 bytes de cabecera. */
    private fun writeWav(f: File, samples: ShortArray) {
        // 44-byte header plus 2 bytes per sample. For 1,000 samples the data is 2,000 bytes, the
        // RIFF size field is 2,036 and the file is 2,044 bytes.
        val out = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples.size * 2)
        out.put("WAVE".toByteArray())
        // fmt chunk of 16 bytes, format 1 (PCM), 1 channel. The byte rate is RATE × 2 and the
        // block align is 2 for mono 16-bit.
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(Synth.RATE).putInt(Synth.RATE * 2).putShort(2).putShort(16)
        out.put("data".toByteArray()).putInt(samples.size * 2)
        for (s in samples) out.putShort(s)
        // Escribir a un temporal y renombrar, para no dejar un WAV truncado si
        // el proceso muere a medias.
        val tmp = File(f.path + ".tmp")
        FileOutputStream(tmp).use { it.write(out.array()) }
        tmp.renameTo(f)
    }
}
