package expo.modules.ktksonic

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlin.math.min

/** Le dossier des fichiers produits, dans le cache de l'application. */
internal fun dossierDeTravail(context: Context): File =
    File(context.cacheDir, "ktk-sonic").apply { mkdirs() }

/**
 * Lit les images de la plage [debutMs, finMs[ à [ips] images par seconde, garde de chacune le
 * [carre] (par défaut le plus grand carré centré) et le réduit à [coteMax].
 */
internal fun preparerTrames(
    context: Context,
    source: Uri,
    debutMs: Long,
    finMs: Long,
    carre: CarreGarde?,
    coteMax: Int,
    ips: Int,
): TramesPretes {
    val lecteur = MediaMetadataRetriever()
    val trames = ArrayList<Bitmap>()
    val horodatages = ArrayList<Int>()
    try {
        try {
            lecteur.setDataSource(context, source)
        } catch (e: Exception) {
            throw ErreurSonic("format", "Vidéo illisible", e)
        }
        var i = 0
        while (true) {
            val tMs = debutMs + i++ * 1000L / ips
            if (tMs >= finMs) break
            val image = lecteur.getFrameAtTime(tMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: continue
            val cote = carre?.cote?.toInt() ?: min(image.width, image.height)
            val coupe = Bitmap.createBitmap(
                image,
                carre?.x?.toInt() ?: ((image.width - cote) / 2),
                carre?.y?.toInt() ?: ((image.height - cote) / 2),
                cote,
                cote,
            )
            val reduite = WebpAnime.reduire(coupe, coteMax)
            if (coupe !== reduite) coupe.recycle()
            if (image !== coupe) image.recycle()
            trames += reduite
            horodatages += (tMs - debutMs).toInt()
        }
    } catch (e: Exception) {
        trames.forEach { it.recycle() }
        throw e
    } finally {
        lecteur.release()
    }
    if (trames.isEmpty()) throw ErreurSonic("format", "Aucune image sur la plage")
    return TramesPretes(trames, (horodatages + (finMs - debutMs).toInt()).toIntArray(), coteMax)
}
