/*
 * Tests VideoProcessor's trim-and-compress and thumbnail calls against small media files that
 * ffmpeg makes once per class in a temporary directory, so ffmpeg must be on the PATH. Each test
 * passes an argument map as a caller would and reads back the result map: its path, size and
 * dimensions. Thumbnails are decoded with ImageIO and sorted into red or blue frames by their
 * centre pixel.
 */
package com.ralsalia.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class VideoProcessorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun trimAndCompressClipsAndFitsTheTarget() {
        val result = VideoProcessor.trimAndCompress(context, mapOf(
            "sourcePath" to clip.path, "startMs" to 500, "endMs" to 1500, "targetWidth" to 80, "targetHeight" to 80))

        // The 160x120 source must fit 80x80, so its width limits the scale: 80/160 = 0.5, which
        // gives 80x60 and keeps 4:3.
        assertEquals(80, result["width"])
        assertEquals(60, result["height"])
        // Trimming 500–1500 ms should leave about 1000 ms, and the check allows up to 100 ms
        // either way.
        assertTrue("durationMs ${result["durationMs"]}", (result["durationMs"] as Long) in 900L..1100L)
        val output = File(result["path"] as String)
        // The output must be written into the app's cache directory, and sizeBytes must match the
        // file on disk.
        assertEquals(context.cacheDir, output.parentFile)
        assertEquals(output.length(), result["sizeBytes"])

        // Stored as 160x120 with a quarter turn, the clip is shown as 120x160 and already fits.
        val turned = VideoProcessor.trimAndCompress(context, mapOf(
            "sourcePath" to rotated.path, "targetWidth" to 120, "targetHeight" to 160))
        assertEquals(listOf(120, 160), listOf(turned["width"], turned["height"]))
    }

    @Test
    fun trimAndCompressRejectsBadSources() {
        // A missing sourcePath and a path to no file both fail with IllegalArgumentException
        // before any transcode, unlike an existing non-video file.
        assertThrows(IllegalArgumentException::class.java) { VideoProcessor.trimAndCompress(context, emptyMap()) }
        assertThrows(IllegalArgumentException::class.java) {
            VideoProcessor.trimAndCompress(context, mapOf("sourcePath" to File(dir, "missing.mp4").path))
        }
        val failure = assertThrows(RuntimeException::class.java) {
            VideoProcessor.trimAndCompress(context, mapOf("sourcePath" to notVideo.path))
        }
        // A transcode failure is expected as a RuntimeException whose message begins
        // "transcode_failed:".
        assertTrue(failure.message, failure.message!!.startsWith("transcode_failed:"))
    }

    @Test
    fun thumbnailShowsTheFrameAtPosition() {
        // 1500 ms falls in the clip's second, blue, second.
        val result = VideoProcessor.generateThumbnail(context, mapOf("sourcePath" to clip.path, "positionMs" to 1500))

        assertEquals(BLUE, centreColour(result))
    }

    @Test
    fun thumbnailPastTheEndFallsBackToTheDefaultFrame() {
        // 60 s lies well past the 2 s clip, so the expected red shows the first frame is used.
        val result = VideoProcessor.generateThumbnail(context, mapOf("sourcePath" to clip.path, "positionMs" to 60_000))

        assertEquals(RED, centreColour(result))
    }

    @Test
    fun thumbnailNeedsASourceWithAFrame() {
        assertThrows(IllegalArgumentException::class.java) { VideoProcessor.generateThumbnail(context, emptyMap()) }
        // The audio-only file has no video frame to return, so the call is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            VideoProcessor.generateThumbnail(context, mapOf("sourcePath" to audioOnly.path))
        }
    }

    /** Which of red and blue rules the middle of the JPEG that the result names. */
    private fun centreColour(result: Map<String, Any>): Int {
        val image = ImageIO.read(File(result["path"] as String))
        val rgb = image.getRGB(image.width / 2, image.height / 2)
        // Red is bits 16–23 of the ARGB int and blue bits 0–7, and the larger of the two decides;
        // a tie counts as blue.
        return if ((rgb shr 16 and 0xFF) > (rgb and 0xFF)) RED else BLUE
    }

    companion object {
        private const val RED = 0
        private const val BLUE = 1
        /**
         * The directory is made when the class loads and is shared by every test; nothing here
         * deletes it.
         */
        private val dir: File = Files.createTempDirectory("videoprocessor").toFile()
        private val clip = File(dir, "clip.mp4")
        private val rotated = File(dir, "rotated.mp4")
        private val audioOnly = File(dir, "audio.m4a")
        private val notVideo = File(dir, "notes.txt")

        /** A 160x120 clip of two seconds, red for the first and blue for the second, with a tone. */
        @BeforeClass
        @JvmStatic
        fun makeMedia() {
            ffmpeg("-f", "lavfi", "-i", "color=red:s=160x120:d=1", "-f", "lavfi", "-i", "color=blue:s=160x120:d=1",
                "-f", "lavfi", "-i", "sine=d=2", "-filter_complex", "[0][1]concat=n=2", "-pix_fmt", "yuv420p", clip.path)
            // The copy keeps the encoded pixels and only tags the stream with rotate=90, so the
            // source is still stored as 160x120.
            ffmpeg("-i", clip.path, "-c", "copy", "-metadata:s:v:0", "rotate=90", rotated.path)
            ffmpeg("-f", "lavfi", "-i", "sine=d=1", audioOnly.path)
            notVideo.writeText("not a video")
        }

        private fun ffmpeg(vararg args: String) {
            // -y overwrites the files from earlier runs and -nostdin keeps ffmpeg from reading the
            // console. Its errors go to the test output, and a non-zero exit fails the whole class
            // in setup.
            val exit = ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", *args).inheritIO().start().waitFor()
            assertEquals("ffmpeg exit code", 0, exit)
        }
    }
}
