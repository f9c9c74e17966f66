/*
 * Creates Audio against the Robolectric application and waits up to 120 s for the ending music to
 * appear in the "audio-cc1" cache directory, which marks the end of synthesis. It then checks that
 * each Sound and each Music except NONE has a WAV file. Each file must be 22050 Hz with 16 bits
 * per sample, have header sizes that match the file length, and contain at least one non-zero
 * sample.
 */
package com.example.comando

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test
    fun effectsAndMusicAreSynthesizedOnceAsWavFilesInTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val audio = Audio(context)
        val dir = File(context.cacheDir, "audio-cc1")
        val end = System.nanoTime() + 120_000_000_000L
        while (!File(dir, "music_ending.wav").exists()) { assertTrue(System.nanoTime() < end); Thread.sleep(50) }
        audio.release()

        val names = Sound.entries.map { "sfx_${it.name.lowercase()}.wav" } +
            (Music.entries - Music.NONE).map { "music_${it.name.lowercase()}.wav" }
        assertTrue(dir.list()!!.toSet().containsAll(names))
        for (name in names) {
            val bytes = File(dir, name).readBytes()
            val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(bytes, 0, 4))
            // RIFF counts every byte after its first 8, and data counts every byte after the
            // 44-byte header: a 1044-byte file holds 1036 and 1000.
            assertEquals(bytes.size - 8, wav.getInt(4))
            assertEquals("WAVE", String(bytes, 8, 4))
            assertEquals(22050, wav.getInt(24))
            assertEquals(16, wav.getShort(34).toInt())
            assertEquals("data", String(bytes, 36, 4))
            assertEquals(bytes.size - 44, wav.getInt(40))
            assertTrue("$name has sound", (44 until bytes.size step 2).any { wav.getShort(it) != 0.toShort() })
        }
    }
}
