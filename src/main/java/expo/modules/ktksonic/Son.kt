/*
 * Extracts the sound of a time range of a video into an AAC-encoded M4A file using the Media3
 * Transformer, with video removed. It first checks with MediaExtractor that the source has an
 * audio track. It then clips the item and runs the audio through a 16-bit PCM conversion followed
 * by a fade and volume stage. The output file lives in the work directory and is deleted if the
 * export fails. A separate amplitude function computes the fade-in, plateau and fade-out curve.
 */
package expo.modules.ktksonic

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.ToInt16PcmAudioProcessor
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import java.io.File
import kotlin.math.min

/**
 * Produit le son d'un extrait, en M4A, par le pipeline son de Media3.
 *
 * Le son est COUPÉ sur la plage et reçoit un fondu et un volume (voir [ReglageSon]).
 */
suspend fun extraireSon(
    context: Context,
    source: Uri,
    debutMs: Long,
    finMs: Long,
    fonduEntreeMs: Long,
    fonduSortieMs: Long,
    volumePourcent: Int,
    debit: Int,
): File {
    // The check runs before any pipeline is built, so a silent video fails with code "pas_de_son",
    // while an unreadable source fails with "format".
    if (!aUnePisteSon(context, source)) {
        throw ErreurSonic("pas_de_son", "La vidéo n'a pas de son")
    }
    val item = MediaItem.Builder()
        .setUri(source)
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(debutMs)
                .setEndPositionMs(finMs)
                .build(),
        )
        .build()
    // Milliseconds become microseconds, and the percentage becomes a factor: debutMs 2000 and
    // finMs 5000 give dureeUs 3,000,000, and volumePourcent 80 gives 0.8f.
    val chaine = ReglageSon(
        dureeUs = (finMs - debutMs) * 1000L,
        fonduEntreeUs = fonduEntreeMs * 1000L,
        fonduSortieUs = fonduSortieMs * 1000L,
        volume = volumePourcent / 100f,
    )
    val edite = EditedMediaItem.Builder(item)
        .setRemoveVideo(true)
        .setEffects(
            Effects(
                // Conversion en PCM 16 bits, puis fondu et volume.
                listOf(ToInt16PcmAudioProcessor(), chaine),
                emptyList(),
            ),
        )
        .build()
    val composition = Composition.Builder(EditedMediaItemSequence.Builder(edite).build())
        .build()
    // The nanoTime suffix keeps successive outputs apart within the same directory.
    val son = File(dossierDeTravail(context), "son-${System.nanoTime()}.m4a")
    try {
        exporter(context, composition, son.absolutePath) { b ->
            b.setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedAudioEncoderSettings(
                            AudioEncoderSettings.Builder()
                                .setBitrate(debit)
                                .build(),
                        )
                        .setEnableFallback(true)
                        .build(),
                )
        }
    } catch (e: Exception) {
        // The partial file is removed so that a failed export leaves nothing behind, and the
        // original exception is rethrown to the caller.
        son.delete()
        throw e
    }
    return son
}

/** Contrôle préalable : une vidéo peut n'avoir aucune piste de son. */
private fun aUnePisteSon(context: Context, source: Uri): Boolean {
    val extracteur = MediaExtractor()
    return try {
        extracteur.setDataSource(context, source, null)
        (0 until extracteur.trackCount).any { i ->
            extracteur.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        }
    } catch (e: Exception) {
        throw ErreurSonic("format", "Vidéo illisible", e)
    } finally {
        // Releasing in finally frees the extractor on success and on failure alike.
        extracteur.release()
    }
}

/**
 * Enveloppe d'amplitude (entre 0 et 1) à l'instant [tUs], en microsecondes : fondu d'entrée,
 * plateau, fondu de sortie.
 */
internal fun enveloppe(tUs: Long, dureeUs: Long, fonduEntreeUs: Long, fonduSortieUs: Long): Float {
    // Each fade can only lower the amplitude from 1, and where fades overlap the smaller value
    // wins. With dureeUs 1,000,000 and both fades 200,000, tUs 100,000 gives 0.5, tUs 900,000
    // gives 0.5, and tUs 500,000 gives 1.
    var a = 1f
    if (fonduEntreeUs > 0 && tUs < fonduEntreeUs) {
        a = min(a, tUs.toFloat() / fonduEntreeUs)
    }
    val restant = dureeUs - tUs
    if (fonduSortieUs > 0 && restant < fonduSortieUs) {
        // Times past the duration give 0 rather than a negative amplitude.
        a = min(a, restant.coerceAtLeast(0).toFloat() / fonduSortieUs)
    }
    // The clamp also turns a negative tUs during a fade-in into 0.
    return a.coerceIn(0f, 1f)
}
