// Stand-in for Media3's ScaleAndRotateTransformation, which no registry here serves: a scale only.
package androidx.media3.effect

import androidx.media3.common.Effect

class ScaleAndRotateTransformation private constructor(val scaleX: Float, val scaleY: Float) : Effect {

    class Builder {
        private var scaleX = 1f
        private var scaleY = 1f

        fun setScale(scaleX: Float, scaleY: Float) = apply {
            this.scaleX = scaleX
            this.scaleY = scaleY
        }

        fun build() = ScaleAndRotateTransformation(scaleX, scaleY)
    }
}
