// Stand-in for the device's media retriever behind android.media.MediaMetadataRetriever: a
// Robolectric shadow, named in src/test/resources/robolectric.properties, that reads the file with
// Debian's ffprobe and ffmpeg.
package stubs.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import kotlin.math.roundToLong

@Implements(MediaMetadataRetriever::class)
class FfmpegMediaMetadataRetriever {
    private var path: String? = null

    @Implementation
    fun setDataSource(path: String) {
        this.path = path
    }

    /** Width, height, rotation and duration (ms) of the file, or null where ffprobe reads none. */
    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        val probe = String(run("ffprobe", "-v", "error", "-select_streams", "v:0",
            "-show_entries", "stream=width,height:stream_side_data=rotation:format=duration", "-of", "default=nw=1", path.orEmpty()))
            .lines().map { it.split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> probe["width"]
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> probe["height"]
            // ffprobe counts degrees anticlockwise, Android clockwise.
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION ->
                probe["width"]?.let { "${(360 - (probe["rotation"]?.toDoubleOrNull()?.roundToLong() ?: 0L)) % 360}" }
            MediaMetadataRetriever.METADATA_KEY_DURATION ->
                probe["duration"]?.toDoubleOrNull()?.let { (it * 1000).roundToLong().toString() }
            else -> null
        }
    }

    /** The frame at timeUs (a negative time: the first frame), or null where there is none. */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val seek = if (timeUs < 0) emptyArray() else arrayOf("-ss", "${timeUs / 1_000_000.0}")
        val ppm = run("ffmpeg", "-nostdin", "-v", "error", *seek, "-i", path.orEmpty(),
            "-frames:v", "1", "-f", "image2pipe", "-c:v", "ppm", "-")
        val header = Regex("^P6\\s(\\d+)\\s(\\d+)\\s255\\s").find(String(ppm, 0, minOf(ppm.size, 32), Charsets.ISO_8859_1))
            ?: return null
        val width = header.groupValues[1].toInt()
        val height = header.groupValues[2].toInt()
        val start = header.range.last + 1
        val pixels = IntArray(width * height) { i ->
            val p = start + i * 3
            (0xFF shl 24) or ((ppm[p].toInt() and 0xFF) shl 16) or ((ppm[p + 1].toInt() and 0xFF) shl 8) or
                (ppm[p + 2].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** The default frame: the first one. */
    @Implementation
    fun getFrameAtTime(): Bitmap? = getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    @Implementation
    fun release() {
        path = null
    }

    private fun run(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return process.inputStream.readBytes().also { process.waitFor() }
    }
}
