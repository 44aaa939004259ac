/*
 * Registers a 2 s clip with Robolectric's retriever and extractor shadows, starts the activity,
 * then calls KtkSonic in the order its state needs. preparerTrames yields the session that both
 * encoderVisuel calls and libererTrames take. extraireSon works from the source alone, and the
 * cache listing comes before nettoyer.
 */
package com.drareren.ktkarena

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The start (`mvn test -Dtest=Demarrage`): Robolectric creates the app from its manifest, then
 * this example plays the JS side through the React host and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Demarrage {
  @Test
  fun demarrer() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val video = Uri.parse("file:///exemple.mp4")
    // A clip made in code: 2 s of 320×180 frames, 10 a second, beside a 16 kHz tone.
    for (t in 0L until 2000L step 100) {
      val image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
      image.eraseColor(Color.HSVToColor(floatArrayOf(t * 0.18f, 1f, 1f)))
      ShadowMediaMetadataRetriever.addFrame(app, video, t * 1000, image)
    }
    val source = DataSource.toDataSource(app, video)
    // The video track comes first and holds no data; the stub Transformer picks the first track
    // whose MIME starts with audio/.
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 180), ByteArray(0))
    val pcm = ByteBuffer.allocate(64_000).order(ByteOrder.nativeOrder())
    // 32,000 shorts fill the 64,000 bytes, which is 2 s at 16,000 a second; the sign flips every
    // 18 samples, a period of 36 samples, about 444 Hz.
    for (f in 0 until 32_000) pcm.putShort(if (f / 18 % 2 == 0) 8000 else -8000)
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", 16_000, 1), pcm.array())

    Robolectric.buildActivity(MainActivity::class.java).setup()
    fun js(module: String, fonction: String, vararg args: Any?) =
      app.reactHost.appeler(module, fonction, *args).also { println("$module.$fonction -> $it") }
    js("KtkRetour", "pilotable")
    js("KtkRetour", "activerRappel", false)
    val plage = mapOf("source" to video.toString(), "debutMs" to 0.0, "finMs" to 2000.0)
    val session = (js("KtkSonic", "preparerTrames", plage + mapOf("cote" to 256)) as Map<*, *>)["session"]
    js("KtkSonic", "encoderVisuel", session, 256, 80)
    js("KtkSonic", "encoderVisuel", session, 160, 60)
    js("KtkSonic", "libererTrames", session)
    js("KtkSonic", "extraireSon", plage + mapOf("fonduEntreeMs" to 300.0, "fonduSortieMs" to 300.0, "volume" to 80))
    File(app.cacheDir, "ktk-sonic").listFiles()!!.forEach { println("  ${it.name}: ${it.length()} octets") }
    js("KtkSonic", "nettoyer")
  }
}
