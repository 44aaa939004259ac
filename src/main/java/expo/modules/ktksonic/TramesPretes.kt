package expo.modules.ktksonic

import android.graphics.Bitmap

/**
 * Trames prêtes à l'encodage, et leur horodatage ; la durée totale vit dans le dernier
 * horodatage.
 */
internal class TramesPretes(
    val trames: List<Bitmap>,
    val horodatagesMs: IntArray,
    val cote: Int,
) {
    /**
     * Once any running encode ends, the bitmaps are recycled and can no longer be drawn or encoded.
     */
    @Synchronized
    fun liberer() {
        trames.forEach { it.recycle() }
    }
}
