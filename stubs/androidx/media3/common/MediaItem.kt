// Stand-in for Media3's MediaItem and MimeTypes (androidx.media3.common): what the project calls.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri, val clippingConfiguration: ClippingConfiguration) {
  class Builder {
    private var uri = Uri.EMPTY
    private var clipping = ClippingConfiguration.Builder().build()

    fun setUri(uri: Uri) = apply { this.uri = uri }
    fun setClippingConfiguration(clippingConfiguration: ClippingConfiguration) =
      apply { clipping = clippingConfiguration }
    fun build() = MediaItem(uri, clipping)
  }

  class ClippingConfiguration private constructor(val startPositionMs: Long, val endPositionMs: Long) {
    class Builder {
      private var debut = 0L
      /**
       * The end defaults to 0 here; in Media3 it defaults to the end of the source.
       */
      private var fin = 0L

      fun setStartPositionMs(startPositionMs: Long) = apply { debut = startPositionMs }
      fun setEndPositionMs(endPositionMs: Long) = apply { fin = endPositionMs }
      fun build() = ClippingConfiguration(debut, fin)
    }
  }
}

object MimeTypes {
  const val AUDIO_AAC = "audio/mp4a-latm"
  const val AUDIO_RAW = "audio/raw"
}
