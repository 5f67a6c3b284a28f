/*
 * Trims, rescales and re-encodes a local video into an H.264/AAC MP4 in the app cache, and saves
 * single frames as JPEG thumbnails. trimAndCompress hands each job to one shared worker thread and
 * blocks its caller until that job ends, so jobs run one at a time in submission order.
 * processOnWorker reads the argument map, measures the source, chooses a uniform scale, then runs
 * a Media3 Transformer on its own HandlerThread looper while the worker waits up to five minutes
 * on a latch. Results go back as maps of output path and measured values.
 */
package com.ralsalia.provider

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@OptIn(UnstableApi::class)
object VideoProcessor {
    private const val TAG = "VideoProcessor"

    /**
     * A single thread means a second trimAndCompress call queues behind the first instead of
     * encoding in parallel.
     */
    private val transformerExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "VideoTransformer").apply {
            priority = Thread.NORM_PRIORITY
        }
    }

    /**
     * Blocks the calling thread with no timeout of its own; processOnWorker bounds the encode at
     * five minutes. Any exception from the worker is rethrown here on the caller's thread.
     */
    fun trimAndCompress(context: Context, args: Map<String, Any?>): Map<String, Any> {
        val latch = CountDownLatch(1)
        var result: Map<String, Any>? = null
        var failure: Exception? = null

        transformerExecutor.execute {
            try {
                result = processOnWorker(context, args)
            } catch (ex: Exception) {
                failure = ex
            } finally {
                latch.countDown()
            }
        }

        // countDown sits in a finally block, so this wait ends on success and on failure alike,
        // and the latch makes the worker's writes to result and failure visible here.
        latch.await()

        failure?.let { throw it }

        // After a successful run processOnWorker has returned a non-null map, so this branch only
        // satisfies the nullable type.
        return result ?: throw IllegalStateException("Video processing returned null result")
    }

    private fun processOnWorker(context: Context, args: Map<String, Any?>): Map<String, Any> {
        val sourcePath = args["sourcePath"] as? String
            ?: throw IllegalArgumentException("sourcePath is required")
        // Any Number type is accepted; a missing or non-numeric value counts as absent, so the
        // clip bound is skipped or the default is used.
        val startMs = (args["startMs"] as? Number)?.toLong()
        val endMs = (args["endMs"] as? Number)?.toLong()
        var targetWidth = (args["targetWidth"] as? Number)?.toInt() ?: 720
        var targetHeight = (args["targetHeight"] as? Number)?.toInt() ?: 1280
        val targetBitrate = (args["videoBitrate"] as? Number)?.toInt() ?: 2_000_000
        val audioBitrate = (args["audioBitrate"] as? Number)?.toInt() ?: 96_000
        val frameRate = (args["frameRate"] as? Number)?.toInt()

        val sourceFile = File(sourcePath)
        if (!sourceFile.exists()) {
            throw IllegalArgumentException("Source file does not exist: $sourcePath")
        }

        // If a file with this name is already present, it is deleted before Transformer writes to
        // the path.
        val outputFile = File(context.cacheDir, "svc_${System.currentTimeMillis()}.mp4")
        if (outputFile.exists()) {
            outputFile.delete()
        }

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(Uri.fromFile(sourceFile))

        // Clipping is set only when at least one bound is given; a missing bound keeps the
        // builder's default.
        if (startMs != null || endMs != null) {
            val clipBuilder = MediaItem.ClippingConfiguration.Builder()
            startMs?.let { clipBuilder.setStartPositionMs(it) }
            endMs?.let { clipBuilder.setEndPositionMs(it) }
            mediaItemBuilder.setClippingConfiguration(clipBuilder.build())
        }
        val mediaItem = mediaItemBuilder.build()

        val videoEffects = ArrayList<Effect>()

        // If width or height metadata is missing, the target value is used instead, which makes
        // that axis scale close to 1. A rotation of 90 or 270 swaps the stored sides, so the fit
        // works on the picture as it is shown.
        val retriever = MediaMetadataRetriever()
        val originalWidth: Int
        val originalHeight: Int
        try {
            retriever.setDataSource(sourcePath)
            // Rotation 90 or 270 gives true, 0 or 180 gives false, and missing or unparsable
            // metadata gives false.
            val sideways = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()?.let { it % 180 != 0 } ?: false
            originalWidth = retriever
                .extractMetadata(if (sideways) MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT else MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: targetWidth
            originalHeight = retriever
                .extractMetadata(if (sideways) MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH else MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: targetHeight
        } finally {
            retriever.release()
        }

        // Fit the source aspect ratio inside the target bounds
        val inputAspect = originalWidth.toFloat() / originalHeight.toFloat()
        val fittedWidth: Int
        val fittedHeight: Int
        // Example: a 1920x1080 source (aspect 1.778) against 720x1280 (0.5625) is wider, so the
        // fit is 720 by 405.
        if (inputAspect > targetWidth.toFloat() / targetHeight.toFloat()) {
            fittedWidth = targetWidth
            fittedHeight = (targetWidth / inputAspect).toInt()
        } else {
            fittedWidth = (targetHeight * inputAspect).toInt()
            fittedHeight = targetHeight
        }

        // Round up to even dimensions and scale uniformly by the tighter axis
        val scale = minOf(
            ((fittedWidth + 1) / 2 * 2) / originalWidth.toFloat(),
            ((fittedHeight + 1) / 2 * 2) / originalHeight.toFloat()
        )
        // Scales within 0.1% of 1 add no effect, so a source that already fits passes through
        // unscaled.
        if (scale < 0.999f || scale > 1.001f) {
            val scaleEffect = ScaleAndRotateTransformation.Builder()
                .setScale(scale, scale)
                .build()
            videoEffects.add(scaleEffect)
        }

        val editedItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(Effects(emptyList(), videoEffects))
            .build()

        // The requested bitrates are only logged; Media3 picks the encoder bitrates itself.
        val request = TransformationRequest.Builder()
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .build()
        
        Log.d(TAG, "Requested bitrates - video: ${targetBitrate}bps, audio: ${audioBitrate}bps (Media3 will auto-handle)")

        // Transformer is built with this looper and its listener callbacks arrive on it, while the
        // worker thread only waits on transformerLatch.
        val transformerThread = HandlerThread("TransformerThread").apply { start() }
        val transformerHandler = Handler(transformerThread.looper)
        val transformerLatch = CountDownLatch(1)
        var transformError: Exception? = null
        var transformerListener: Transformer.Listener? = null
        var transformer: Transformer? = null

        // Every call on the Transformer is posted to this handler, so creation, start, cancel and
        // removeListener all run on the looper thread.
        transformerHandler.post {
            try {
                val created = Transformer.Builder(context)
                    .setLooper(transformerThread.looper)
                    .setTransformationRequest(request)
                    .build()
                transformer = created
                val listener = object : Transformer.Listener {
                    override fun onTransformationCompleted(mediaItem: MediaItem) {
                        transformerLatch.countDown()
                    }

                    override fun onTransformationError(mediaItem: MediaItem, exception: Exception) {
                        transformError = exception
                        transformerLatch.countDown()
                    }
                }
                transformerListener = listener
                created.addListener(listener)
                created.start(editedItem, outputFile.absolutePath)
            } catch (ex: Exception) {
                transformError = ex
                transformerLatch.countDown()
            }
        }

        try {
            // On timeout, cancel and delete are queued on the looper, and the thrown exception is
            // caught just below and wrapped like any other failure.
            if (!transformerLatch.await(5, TimeUnit.MINUTES)) {
                // Stop the transformer and drop its partial output before the looper quits.
                transformerHandler.post {
                    transformer?.cancel()
                    outputFile.delete()
                }
                throw RuntimeException("Video transformation timed out")
            }
            transformError?.let { throw it }
        } catch (ex: Exception) {
            Log.e(TAG, "Video transformation failed: ${ex.message}", ex)
            // Every failure, timeout included, reaches callers as a RuntimeException whose message
            // starts with "transcode_failed:"; the original exception is only logged.
            throw RuntimeException("transcode_failed: ${ex.message ?: "Video transformation failed"}")
        } finally {
            // Posted ahead of quitSafely, which still runs messages already queued, so the
            // listener is removed on the looper before the thread stops.
            transformerHandler.post {
                transformerListener?.let { listener -> transformer?.removeListener(listener) }
            }
            transformerThread.quitSafely()
        }

        // Width and height read from the encoded file replace the target values, so the returned
        // size is the real output size when metadata is present and the requested size otherwise;
        // an unreadable duration is returned as 0.
        val outputRetriever = MediaMetadataRetriever()
        outputRetriever.setDataSource(outputFile.absolutePath)
        outputRetriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
            ?.let { targetWidth = it }
        outputRetriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
            ?.let { targetHeight = it }
        val outputDuration = outputRetriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: 0L
        outputRetriever.release()

        val outputSize = outputFile.length()
        Log.d(TAG, "trimAndCompress -> ${outputFile.absolutePath}, size=${outputSize} bytes, bitrate=${targetBitrate}bps")
        return mapOf(
            "path" to outputFile.absolutePath,
            "durationMs" to outputDuration,
            "width" to targetWidth,
            "height" to targetHeight,
            "sizeBytes" to outputSize
        )
    }

    fun generateThumbnail(context: Context, args: Map<String, Any?>): Map<String, Any> {
        val sourcePath = args["sourcePath"] as? String
            ?: throw IllegalArgumentException("sourcePath is required")
        // positionMs is multiplied by 1000 because getFrameAtTime takes microseconds;
        // OPTION_CLOSEST asks for the frame nearest that time, and a null result falls back to the
        // frameAtTime property.
        val positionMs = (args["positionMs"] as? Number)?.toLong() ?: 0L

        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(sourcePath)
            retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: retriever.frameAtTime
        } finally {
            retriever.release()
        }

        val bitmap = frame ?: throw IllegalStateException("Unable to retrieve video frame for thumbnail")

        val outputFile = File(context.cacheDir, "thumb_${System.currentTimeMillis()}.jpg")
        // The frame is written as JPEG at quality 85 and then recycled, so the bitmap cannot be
        // used after this point.
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        }
        bitmap.recycle()

        return mapOf("path" to outputFile.absolutePath)
    }
}
