// Stand-in for Media3's MediaItem, Effect and MimeTypes, which no registry here serves: only what
// VideoProcessor and the Transformer stand-in use.
package androidx.media3.common

import android.net.Uri

interface Effect

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
    const val AUDIO_AAC = "audio/mp4a-latm"
}

class MediaItem private constructor(val uri: Uri?, val clippingConfiguration: ClippingConfiguration?) {

    class Builder {
        private var uri: Uri? = null
        private var clippingConfiguration: ClippingConfiguration? = null

        fun setUri(uri: Uri) = apply { this.uri = uri }

        fun setClippingConfiguration(clippingConfiguration: ClippingConfiguration) =
            apply { this.clippingConfiguration = clippingConfiguration }

        fun build() = MediaItem(uri, clippingConfiguration)
    }

    /** A bound left out keeps that end of the source. */
    class ClippingConfiguration private constructor(val startPositionMs: Long?, val endPositionMs: Long?) {

        class Builder {
            private var startPositionMs: Long? = null
            private var endPositionMs: Long? = null

            fun setStartPositionMs(startPositionMs: Long) = apply { this.startPositionMs = startPositionMs }

            fun setEndPositionMs(endPositionMs: Long) = apply { this.endPositionMs = endPositionMs }

            fun build() = ClippingConfiguration(startPositionMs, endPositionMs)
        }
    }
}
