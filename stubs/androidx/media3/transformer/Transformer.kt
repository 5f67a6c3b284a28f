// Stand-in for Media3's Transformer and the types it takes (EditedMediaItem, Effects,
// TransformationRequest), which no registry here serves. The transcode itself is handed to Debian's
// ffmpeg: the clip bounds, the scale effects and the requested codecs become its arguments.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.ScaleAndRotateTransformation
import java.util.concurrent.CopyOnWriteArrayList

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {

    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())

        fun setEffects(effects: Effects) = apply { this.effects = effects }

        fun build() = EditedMediaItem(mediaItem, effects)
    }
}

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Effect>)

class TransformationRequest private constructor(val videoMimeType: String?, val audioMimeType: String?) {

    class Builder {
        private var videoMimeType: String? = null
        private var audioMimeType: String? = null

        fun setVideoMimeType(videoMimeType: String) = apply { this.videoMimeType = videoMimeType }

        fun setAudioMimeType(audioMimeType: String) = apply { this.audioMimeType = audioMimeType }

        fun build() = TransformationRequest(videoMimeType, audioMimeType)
    }
}

class Transformer private constructor(private val looper: Looper, private val request: TransformationRequest) {

    interface Listener {
        fun onTransformationCompleted(mediaItem: MediaItem)

        fun onTransformationError(mediaItem: MediaItem, exception: Exception)
    }

    /**
     * The context is ignored here, unlike Media3's builder, which keeps it for the Transformer it
     * builds.
     */
    class Builder(context: Context) {
        private var looper = Looper.myLooper() ?: Looper.getMainLooper()
        private var request = TransformationRequest.Builder().build()

        fun setLooper(looper: Looper) = apply { this.looper = looper }

        fun setTransformationRequest(request: TransformationRequest) = apply { this.request = request }

        fun build() = Transformer(looper, request)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Runs ffmpeg on a thread of its own, then tells the listeners on the looper. */
    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val mediaItem = editedMediaItem.mediaItem
        val command = ffmpegCommand(editedMediaItem, path)
        val handler = Handler(looper)
        // Media3's Transformer throws IllegalStateException when start is called off its looper's
        // thread or while an export is already running. This stub checks neither and starts
        // another ffmpeg thread on each call.
        Thread {
            val error = runFfmpeg(command)
            handler.post {
                if (cancelled) return@post
                for (listener in listeners) {
                    if (error == null) {
                        listener.onTransformationCompleted(mediaItem)
                    } else {
                        listener.onTransformationError(mediaItem, error)
                    }
                }
            }
        }.start()
    }

    /** Stops ffmpeg and waits for it to end; the listeners hear nothing more. */
    fun cancel() {
        cancelled = true
        process?.apply { destroy(); waitFor() }
    }

    private fun ffmpegCommand(editedMediaItem: EditedMediaItem, path: String): List<String> {
        val command = mutableListOf("ffmpeg", "-nostdin", "-v", "error", "-y")
        val clipping = editedMediaItem.mediaItem.clippingConfiguration
        clipping?.startPositionMs?.let { command += listOf("-ss", "${it / 1000.0}") }
        clipping?.endPositionMs?.let { command += listOf("-to", "${it / 1000.0}") }
        command += listOf("-i", editedMediaItem.mediaItem.uri?.path.orEmpty())
        // H.264 in 4:2:0 needs even sides, so each scaled side is rounded to an even number.
        val scales = editedMediaItem.effects.videoEffects.filterIsInstance<ScaleAndRotateTransformation>()
            .map { "scale=round(iw*${it.scaleX}/2)*2:round(ih*${it.scaleY}/2)*2" }
        if (scales.isNotEmpty()) {
            command += listOf("-vf", scales.joinToString(","))
        }
        command += listOf("-pix_fmt", "yuv420p")
        request.videoMimeType?.let { command += listOf("-c:v", ENCODERS.getValue(it)) }
        request.audioMimeType?.let { command += listOf("-c:a", ENCODERS.getValue(it)) }
        command += path
        return command
    }

    /** Returns null when ffmpeg succeeds, else an exception carrying its error text. */
    private fun runFfmpeg(command: List<String>): Exception? = try {
        val process = ProcessBuilder(command).redirectErrorStream(true).start().also { this.process = it }
        if (cancelled) process.destroy()
        val output = process.inputStream.bufferedReader().readText().trim()
        if (process.waitFor() == 0) null else RuntimeException(output.ifEmpty { "ffmpeg exited with ${process.exitValue()}" })
    } catch (ex: Exception) {
        ex
    }

    private companion object {
        val ENCODERS = mapOf(MimeTypes.VIDEO_H264 to "libx264", MimeTypes.AUDIO_AAC to "aac")
    }
}
