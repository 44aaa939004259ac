/*
 * Exposes a JavaScript module that decodes a span of a video into frames kept natively, encodes
 * those frames into an animated WebP file on demand, and extracts the clip's audio to a file.
 * preparerTrames stores its result under a random UUID. encoderVisuel reads that session without
 * removing it, so the same frames can be encoded several times. libererTrames, nettoyer or module
 * destruction release the frames. Output files go in the working folder, which only nettoyer
 * empties.
 */
package expo.modules.ktksonic

import android.net.Uri
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Module Expo Modules API : prépare des trames d'image à partir d'une vidéo et en extrait le son.
 *
 * Les trames restent natives jusqu'à l'appel explicite d'encodage WebP.
 */
class KtkSonicModule : Module() {

    /** Sessions de préparation ouvertes, indexées par identifiant opaque. */
    private val sessions = ConcurrentHashMap<String, TramesPretes>()

    /**
     * Resolved on every access, so a call made after the React context is gone fails with
     * ReactContextLost.
     */
    private val context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("KtkSonic")

        // Inputs are clamped before decoding: cote 400 becomes 256, and ips 60 becomes 30.
        AsyncFunction("preparerTrames") { options: OptionsTrames ->
            val carre = options.carre?.let { CarreGarde(it.x, it.y, it.cote) }
            val pretes = preparerTrames(
                context = context,
                source = Uri.parse(options.source),
                debutMs = options.debutMs.toLong(),
                finMs = options.finMs.toLong(),
                carre = carre,
                coteMax = options.cote.coerceIn(COTE_MIN, COTE_MAX),
                ips = options.ips.coerceIn(1, 30),
            )
            val session = UUID.randomUUID().toString()
            sessions[session] = pretes
            // dureeMs is the last frame timestamp, and List.last() throws if no frame was
            // produced.
            mapOf(
                "session" to session,
                "images" to pretes.trames.size,
                "dureeMs" to pretes.horodatagesMs.last(),
            )
        }

        AsyncFunction("encoderVisuel") { session: String, cote: Int, qualite: Int ->
            val pretes = sessions[session]
                ?: throw ErreurSonic("conversion", "Session de trames inconnue")
            // Encoding is CPU-bound, so it runs on the Default dispatcher rather than the caller's
            // thread.
            withContext(Dispatchers.Default) {
                // The size never exceeds the prepared side: asking 300 from frames prepared at 200
                // gives 200, and asking 100 gives 160.
                val coteFinale = cote.coerceIn(COTE_MIN, pretes.cote)
                val octets = synchronized(pretes) {
                    WebpAnime.encoder(
                        trames = pretes.trames,
                        horodatagesMs = pretes.horodatagesMs,
                        cote = coteFinale,
                        qualite = qualite.coerceIn(0, 100),
                        boucles = 1,
                    )
                }
                // Le WebP ressort vers JS, alors que les trames restent dans cette session.
                val sortie = File(dossierDeTravail(context), "visuel-${System.nanoTime()}.webp")
                // The nanoTime suffix gives each encode its own file instead of overwriting the
                // previous one.
                sortie.writeBytes(octets)
                mapOf(
                    "uri" to Uri.fromFile(sortie).toString(),
                    "octets" to octets.size,
                    "cote" to coteFinale,
                )
            }
        }

        // Removing before releasing means a session is released at most once, and an unknown id
        // does nothing.
        Function("libererTrames") { session: String ->
            sessions.remove(session)?.liberer()
        }

        // ----- Extraction audio -----
        AsyncFunction("extraireSon") { options: OptionsSon ->
            val sortie = extraireSon(
                context = context,
                source = Uri.parse(options.source),
                debutMs = options.debutMs.toLong(),
                finMs = options.finMs.toLong(),
                fonduEntreeMs = options.fonduEntreeMs.toLong(),
                fonduSortieMs = options.fonduSortieMs.toLong(),
                volumePourcent = options.volume.coerceIn(0, 200),
                debit = options.debit.coerceIn(32_000, 128_000),
            )
            mapOf("uri" to Uri.fromFile(sortie).toString(), "octets" to sortie.length())
        }

        // ----- Nettoyage -----
        Function("nettoyer") {
            // Frames are released before the map is cleared; listFiles returns null when the
            // folder is missing, and then nothing is deleted.
            sessions.values.forEach(TramesPretes::liberer)
            sessions.clear()
            dossierDeTravail(context).listFiles()?.forEach { it.delete() }
        }

        // Teardown releases frames but leaves files on disk.
        OnDestroy {
            sessions.values.forEach(TramesPretes::liberer)
            sessions.clear()
        }
    }

    private companion object {
        const val COTE_MIN = 160
        const val COTE_MAX = 256
    }
}
