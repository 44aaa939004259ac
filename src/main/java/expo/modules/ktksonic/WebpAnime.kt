package expo.modules.ktksonic

import android.graphics.Bitmap
import kotlin.jvm.JvmStatic

/**
 * Façade kotlin de l'encodeur C++ de WebP animé.
 */
internal object WebpAnime {
    /**
     * The native library loads once, on first access to this object.
     */
    init {
        System.loadLibrary("ktksonic")
    }

    /** Méthode de compression transmise à l'encodeur. */
    const val METHODE = 4

    /**
     * Réduit une image au carré de travail [cote]×[cote] par le code natif.
     */
    fun reduire(source: Bitmap, cote: Int): Bitmap {
        // Le réducteur natif travaille en ARGB_8888.
        val argb = if (source.config == Bitmap.Config.ARGB_8888) source
        else source.copy(Bitmap.Config.ARGB_8888, false)
        // The returned bitmap may be the ARGB copy and not the source.
        if (argb.width == cote && argb.height == cote) return argb
        val cible = Bitmap.createBitmap(cote, cote, Bitmap.Config.ARGB_8888)
        val ok = reduireNatif(argb, cible)
        // Only the temporary copy is recycled, so the caller's source stays usable.
        if (argb !== source) argb.recycle()
        if (!ok) {
            cible.recycle()
            throw ErreurSonic("conversion", "La réduction d'une image a échoué")
        }
        return cible
    }

    /** Horodatages : [n+1] valeurs, une de plus que les trames. */
    fun encoder(
        trames: List<Bitmap>,
        horodatagesMs: IntArray,
        cote: Int,
        qualite: Int,
        boucles: Int,
    ): ByteArray {
        // For example, 3 frames need 4 timestamps, and the last one marks the total duration.
        require(trames.isNotEmpty() && horodatagesMs.size == trames.size + 1) {
            "trames et horodatages incohérents"
        }
        // A null result from native code is turned into a "conversion" error.
        return encoderNatif(trames.toTypedArray(), horodatagesMs, cote, qualite, METHODE, boucles)
            ?: throw ErreurSonic("conversion", "L'encodeur WebP a échoué")
    }

    @JvmStatic
    private external fun encoderNatif(
        trames: Array<Bitmap>,
        horodatagesMs: IntArray,
        cote: Int,
        qualite: Int,
        methode: Int,
        boucles: Int,
    ): ByteArray?

    @JvmStatic
    private external fun reduireNatif(source: Bitmap, cible: Bitmap): Boolean
}
