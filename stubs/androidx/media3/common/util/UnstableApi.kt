// Stand-in for Media3's UnstableApi marker, which no registry here serves.
package androidx.media3.common.util

@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
