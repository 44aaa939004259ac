// Stand-in for Media3's audio processors (androidx.media3.common.audio): 16-bit PCM only, each
// input handled at once.
package androidx.media3.common.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

interface AudioProcessor {
  class AudioFormat(val sampleRate: Int, val channelCount: Int, val encoding: Int) {
    /**
     * Two bytes per channel whatever the encoding; Media3 sizes a frame from its PCM encoding.
     */
    val bytesPerFrame = channelCount * 2
  }

  class UnhandledAudioFormatException(inputAudioFormat: AudioFormat) : Exception()

  fun configure(inputAudioFormat: AudioFormat): AudioFormat
  fun flush()
  fun queueInput(inputBuffer: ByteBuffer)
  fun getOutput(): ByteBuffer
}

abstract class BaseAudioProcessor : AudioProcessor {
  protected lateinit var inputAudioFormat: AudioProcessor.AudioFormat
  private var sortie = ByteBuffer.allocate(0)

  override fun configure(inputAudioFormat: AudioProcessor.AudioFormat) =
    onConfigure(inputAudioFormat).also { this.inputAudioFormat = inputAudioFormat }

  override fun flush() = onFlush()

  override fun getOutput(): ByteBuffer = sortie.also { sortie = ByteBuffer.allocate(0) }

  protected abstract fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat

  protected fun replaceOutputBuffer(size: Int): ByteBuffer =
    ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).also { sortie = it }

  protected open fun onFlush() {}
}

/** Media3 turns other PCM encodings into 16 bits; the samples here are 16-bit already. */
class ToInt16PcmAudioProcessor : BaseAudioProcessor() {
  override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat) = inputAudioFormat

  override fun queueInput(inputBuffer: ByteBuffer) {
    replaceOutputBuffer(inputBuffer.remaining()).put(inputBuffer).flip()
  }
}
