package com.ralsalia.provider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The library's example: the caller's part, with Robolectric as the Android host. README.md tells how to run it. */
@RunWith(RobolectricTestRunner::class)
class VideoProcessorExample {
    @Test
    fun trimCompressAndThumbnail() {
        val args = HashMap<String, Any?>()
        System.getProperty("sourcePath")?.let { args["sourcePath"] = it }
        for (name in listOf("startMs", "endMs", "targetWidth", "targetHeight", "positionMs")) {
            System.getProperty(name)?.let { args[name] = it.toLong() }
        }
        val context = RuntimeEnvironment.getApplication()
        println("trimAndCompress: " + VideoProcessor.trimAndCompress(context, args))
        println("generateThumbnail: " + VideoProcessor.generateThumbnail(context, args))
    }
}
