package expo.modules.ktksonic

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fondu et volume sur du PCM 16 bits : chaque échantillon d'une trame à l'instant t (compté depuis
 * le début de l'extrait par les trames déjà traitées) est multiplié par [enveloppe] × [volume].
 */
internal class ReglageSon(
    private val dureeUs: Long,
    private val fonduEntreeUs: Long,
    private val fonduSortieUs: Long,
    private val volume: Float,
) : BaseAudioProcessor() {

    private var tramesTraitees = 0L

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != android.media.AudioFormat.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val format = inputAudioFormat
        val entree = inputBuffer.order(ByteOrder.nativeOrder())
        val sortie = replaceOutputBuffer(entree.remaining())
        while (entree.remaining() >= format.bytesPerFrame) {
            val tUs = tramesTraitees++ * 1_000_000L / format.sampleRate
            val gain = enveloppe(tUs, dureeUs, fonduEntreeUs, fonduSortieUs) * volume
            repeat(format.channelCount) {
                sortie.putShort((entree.short * gain).toInt().coerceIn(-32768, 32767).toShort())
            }
        }
        sortie.flip()
    }

    override fun onFlush() {
        tramesTraitees = 0
    }
}
