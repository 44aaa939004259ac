/*
 * Drives the KtkSonic module through the stub React host, against frames and PCM registered with
 * Robolectric's shadows for one URI. It covers frame sessions, WebP encoding, cleanup, sound
 * extraction and the fade envelope. The host starts lazily on first use, so a test can register
 * its media before the activity exists. js returns a call's map result, and code returns the error
 * code of the CodedException it expects.
 */
package expo.modules.ktksonic

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import com.drareren.ktkarena.MainActivity
import com.drareren.ktkarena.MainApplication
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class KtkSonicTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val host by lazy { Robolectric.buildActivity(MainActivity::class.java).setup(); app.reactHost }
    private val video = Uri.parse("file:///clip.mp4")
    private val plage = mapOf("source" to video.toString(), "debutMs" to 2000.0, "finMs" to 5000.0)

    /**
     * Results that are not maps become an empty map, so calls such as libererTrames go through the
     * same helper.
     */
    private fun js(fonction: String, vararg args: Any?) = host.appeler("KtkSonic", fonction, *args) as? Map<*, *> ?: mapOf<Any, Any>()

    private fun code(fonction: String, vararg args: Any?) =
        assertThrows(CodedException::class.java) { host.appeler("KtkSonic", fonction, *args) }.code

    private fun fichier(resultat: Map<*, *>) = File(Uri.parse(resultat["uri"] as String).path!!)

    /** Une image 16×8 par milliseconde de 2 à 5 s, moitié gauche rouge (à vert variable), droite bleue. */
    private fun images() {
        for (t in 2000L until 5000L) {
            val image = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)
            // Green is t mod 256, so neighbouring frames differ; columns 8 to 15 are then painted
            // blue.
            image.eraseColor(Color.rgb(255, (t % 256).toInt(), 0))
            for (x in 8 until 16) for (y in 0 until 8) image.setPixel(x, y, Color.BLUE)
            ShadowMediaMetadataRetriever.addFrame(app, video, t * 1000, image)
        }
    }

    private fun preparer(cote: Int, ips: Int) = js("preparerTrames", plage + mapOf("cote" to cote, "ips" to ips))

    /** Le WebP écrit, avec son nombre de morceaux ANMF et le côté de son canevas (VP8X). */
    private fun webp(resultat: Map<*, *>): Pair<Int, Int> {
        val octets = fichier(resultat).readBytes()
        assertEquals(resultat["octets"], octets.size)
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
        val texte = octets.toString(Charsets.ISO_8859_1)
        assertTrue(texte.startsWith("RIFF") && texte.substring(8, 16) == "WEBPVP8X" && "ANIM" in texte)
        // Bytes 24 and 25 are the low bytes of the VP8X canvas width minus one, little-endian: a
        // 200-wide canvas stores 199, so 1 is added back.
        return texte.windowed(4).count { it == "ANMF" } to (octets[24].toInt() and 255 or (octets[25].toInt() and 255 shl 8)) + 1
    }

    @Test
    fun preparerEncoderLiberer() {
        images()
        val pretes = preparer(200, 10)
        // Frames at 2000 + i × 100 ms below 5000 give 30; dureeMs is the 3000 ms span.
        assertEquals(30, pretes["images"])
        assertEquals(3000, pretes["dureeMs"])
        assertEquals(30 to 200, webp(js("encoderVisuel", pretes["session"], 200, 80)))
        js("libererTrames", pretes["session"])
        // Releasing an already released session must not throw.
        js("libererTrames", pretes["session"])
        // Une session libérée est inconnue.
        assertEquals("conversion", code("encoderVisuel", pretes["session"], 200, 80))
    }

    @Test
    fun bornesDesCotesEtDesIps() {
        images()
        val pretes = preparer(400, 60)
        // 90 frames over 3 s means the asked 60 a second came down to 30.
        assertEquals(90, pretes["images"])
        val grand = js("encoderVisuel", pretes["session"], 300, 80)
        // Sides are held between 160 and 256: asking 300 gives 256 here, and asking 100 gives a
        // 160 canvas on the next line.
        assertEquals(256, grand["cote"])
        assertEquals(90 to 160, webp(js("encoderVisuel", pretes["session"], 100, 80)))
    }

    @Test
    fun carreGardeEtAucuneImage() {
        // Before any frame is registered, preparation fails with code format.
        assertEquals("format", code("preparerTrames", plage))
        images()
        val centre = preparerTrames(app, video, 2000, 2100, null, 160, 10).trames[0]
        // The default square of a 16×8 image is 8 wide at x 4, so it spans columns 4 to 11, half
        // red and half blue; scaled to 160, pixel 0 comes from the red side and pixel 159 from the
        // blue.
        assertEquals(0, Color.blue(centre.getPixel(0, 80)))
        assertEquals(Color.BLUE, centre.getPixel(159, 80))
        val carre = preparerTrames(app, video, 2000, 2100, CarreGarde(8.0, 0.0, 8.0), 160, 10)
        assertEquals(Color.BLUE, carre.trames[0].getPixel(0, 0))
    }

    @Test
    fun nettoyerEtDestruction() {
        images()
        var session = preparer(160, 10)["session"]
        val efface = fichier(js("encoderVisuel", session, 160, 80))
        js("nettoyer")
        // nettoyer deletes the written files and forgets the session.
        assertFalse(efface.exists())
        assertEquals("conversion", code("encoderVisuel", session, 160, 80))
        session = preparer(160, 10)["session"]
        val garde = fichier(js("encoderVisuel", session, 160, 80))
        host.destroy()
        // Host destruction forgets sessions but leaves files in place.
        assertTrue(garde.exists())
        assertEquals("conversion", code("encoderVisuel", session, 160, 80))
    }

    /** Une piste de 6 s à 8000 Hz, mono, 16 bits : la seconde s vaut (s + 1) × 1000. */
    private fun piste(mime: String) {
        val pcm = ByteBuffer.allocate(96_000).order(ByteOrder.nativeOrder())
        for (f in 0 until 48_000) pcm.putShort((f / 8000 * 1000 + 1000).toShort())
        val format = MediaFormat.createAudioFormat(mime, 8000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, video), format, pcm.array())
    }

    private fun son(volume: Int): ShortArray {
        val resultat = js("extraireSon", plage + mapOf("fonduEntreeMs" to 500.0, "fonduSortieMs" to 500.0, "volume" to volume))
        val octets = fichier(resultat).readBytes()
        assertEquals(resultat["octets"], octets.size.toLong())
        return ShortArray(octets.size / 2).also { ByteBuffer.wrap(octets).order(ByteOrder.nativeOrder()).asShortBuffer().get(it) }
    }

    @Test
    fun extraireSon() {
        piste("audio/raw")
        val echantillons = son(50)
        // The 2000–5000 ms range at 8000 mono samples a second gives 24,000 samples.
        assertEquals(24_000, echantillons.size)
        // 0 au début, 3000 × ½ × ½ à 250 ms, 4000 × ½ au milieu, 0 à la fin.
        assertEquals(listOf<Short>(0, 750, 2000, 0), listOf(0, 2000, 12_000, 23_999).map { echantillons[it] })
        // Volume 300 gives 8000 where the track holds 4000, that is 4000 × 2: the volume is held
        // to 200 per cent.
        assertEquals(8000, son(300)[12_000].toInt())
    }

    @Test
    fun erreursDuSon() {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, video), MediaFormat.createVideoFormat("video/avc", 16, 8), ByteArray(0))
        assertEquals("pas_de_son", code("extraireSon", plage))
        piste("audio/mp4a-latm")
        // The stub refuses any non-raw track as unsupported, and the module reports that as codec.
        assertEquals("codec", code("extraireSon", plage))
        assertEquals(0, dossierDeTravail(app).list()!!.size)
        // Un dossier de travail où l'on ne peut écrire fait échouer l'export en entrée-sortie.
        dossierDeTravail(app).delete()
        File(app.cacheDir, "ktk-sonic").writeText("")
        assertEquals("format", code("extraireSon", plage))
    }

    @Test
    fun enveloppeAuxBords() {
        assertEquals(0f, enveloppe(-5, 1000, 100, 100))
        assertEquals(1f, enveloppe(500, 1000, 0, 0))
        // With 2 s fades on a 2 s clip, at 1.5 s the in-ramp is 0.75 and the out-ramp 0.25; the
        // expected 0.25 is the lower one, not their product 0.1875.
        assertEquals(0.25f, enveloppe(1_500_000, 2_000_000, 2_000_000, 2_000_000))
    }
}
