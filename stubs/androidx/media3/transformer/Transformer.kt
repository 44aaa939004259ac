// Stand-in for Media3 Transformer (androidx.media3.transformer), with what the project calls: it
// writes the clipped 16-bit PCM of the item's first audio track, after its processors, as is.
package androidx.media3.transformer

import android.content.Context
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioEncoderSettings {
  class Builder {
    fun setBitrate(bitrate: Int) = this
    fun build() = AudioEncoderSettings()
  }
}

class DefaultEncoderFactory {
  class Builder(context: Context) {
    fun setRequestedAudioEncoderSettings(settings: AudioEncoderSettings) = this
    fun setEnableFallback(enableFallback: Boolean) = this
    fun build() = DefaultEncoderFactory()
  }
}

class Effects(val audioProcessors: List<AudioProcessor>, videoEffects: List<Any>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
  class Builder(private val mediaItem: MediaItem) {
    private var effects = Effects(emptyList(), emptyList())

    /** The video is never exported here. */
    fun setRemoveVideo(removeVideo: Boolean) = this
    fun setEffects(effects: Effects) = apply { this.effects = effects }
    fun build() = EditedMediaItem(mediaItem, effects)
  }
}

class EditedMediaItemSequence private constructor(val editedMediaItems: List<EditedMediaItem>) {
  class Builder(vararg editedMediaItems: EditedMediaItem) {
    private val items = editedMediaItems.toList()
    fun build() = EditedMediaItemSequence(items)
  }
}

class Composition private constructor(val sequence: EditedMediaItemSequence) {
  class Builder(private val sequence: EditedMediaItemSequence) {
    fun build() = Composition(sequence)
  }
}

class ExportResult

class ExportException(val errorCodeName: String, val errorCode: Int, cause: Throwable? = null) :
  Exception(cause?.message, cause) {
  companion object {
    const val ERROR_CODE_IO_UNSPECIFIED = 2000
    const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
    const val ERROR_CODE_DECODER_INIT_FAILED = 3001
    const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 3003
  }
}

class Transformer private constructor(
  private val context: Context,
  private val looper: Looper,
  private val listeners: List<Listener>,
) {
  interface Listener {
    fun onCompleted(composition: Composition, exportResult: ExportResult) {}
    fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
  }

  class Builder(private val context: Context) {
    private var looper = Looper.myLooper() ?: Looper.getMainLooper()
    private val listeners = ArrayList<Listener>()

    fun setLooper(looper: Looper) = apply { this.looper = looper }
    /**
     * The audio MIME type, the encoder factory and the bitrate are ignored here: the file gets raw
     * PCM, where Media3 would encode the audio into a container such as MP4.
     */
    fun setAudioMimeType(audioMimeType: String) = this
    fun setEncoderFactory(encoderFactory: DefaultEncoderFactory) = this
    fun addListener(listener: Listener) = apply { listeners += listener }
    fun build() = Transformer(context, looper, listeners)
  }

  private var annule = false

  /** Exports on the builder's looper, then reports there, unless cancelled first. */
  fun start(composition: Composition, path: String) {
    Handler(looper).post {
      val erreur = try {
        FileOutputStream(path).use { fichier ->
          composition.sequence.editedMediaItems.forEach { fichier.channel.write(son(it)) }
        }
        null
      } catch (e: Exception) {
        e as? ExportException ?: ExportException("ERROR_CODE_IO_UNSPECIFIED", ExportException.ERROR_CODE_IO_UNSPECIFIED, e)
      }
      if (!annule) {
        listeners.forEach {
          if (erreur == null) it.onCompleted(composition, ExportResult())
          else it.onError(composition, ExportResult(), erreur)
        }
      }
    }
  }

  /**
   * Cancelling here only skips the listener call; the posted export still runs and writes its
   * file, whereas Media3 stops the export.
   */
  fun cancel() {
    annule = true
  }

  private fun son(item: EditedMediaItem): ByteBuffer {
    val extracteur = MediaExtractor()
    try {
      extracteur.setDataSource(context, item.mediaItem.uri, null)
      val piste = (0 until extracteur.trackCount).first {
        extracteur.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/")
      }
      val format = extracteur.getTrackFormat(piste)
      // Any compressed audio track is refused as unsupported, where Media3 would decode it first.
      if (format.getString(MediaFormat.KEY_MIME) != MimeTypes.AUDIO_RAW) {
        throw ExportException("ERROR_CODE_DECODING_FORMAT_UNSUPPORTED", ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
      }
      var audio = AudioProcessor.AudioFormat(
        format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
        AudioFormat.ENCODING_PCM_16BIT,
      )
      extracteur.selectTrack(piste)
      val tout = ByteArrayOutputStream()
      val tampon = ByteBuffer.allocate(1 shl 16)
      var n = 0
      while (extracteur.readSampleData(tampon.clear(), 0).also { n = it } >= 0) {
        tout.write(tampon.array(), 0, n)
        extracteur.advance()
      }
      // The extractor gives no times: the clipping range is counted in bytes.
      val octets = tout.toByteArray()
      val clip = item.mediaItem.clippingConfiguration
      val debut = (clip.startPositionMs * audio.sampleRate / 1000 * audio.bytesPerFrame).toInt().coerceAtMost(octets.size)
      val fin = (clip.endPositionMs * audio.sampleRate / 1000 * audio.bytesPerFrame).toInt().coerceIn(debut, octets.size)
      var donnees = ByteBuffer.wrap(octets, debut, fin - debut).order(ByteOrder.nativeOrder())
      // Each processor gets the whole clip in one queueInput after configure and flush, with no
      // end of stream; Media3 feeds it buffer by buffer.
      for (processeur in item.effects.audioProcessors) {
        audio = processeur.configure(audio)
        processeur.flush()
        processeur.queueInput(donnees)
        donnees = processeur.getOutput()
      }
      return donnees
    } finally {
      extracteur.release()
    }
  }
}
