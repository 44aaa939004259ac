/*
 * Bridges a Media3 Transformer export into a suspend call: exporter builds and starts the
 * Transformer on its own thread, resumes the coroutine from the listener, and quits the thread
 * afterwards. classer maps ExportException codes to the ErreurSonic codes format, codec or
 * conversion, and any failure while building or starting becomes conversion.
 */
package expo.modules.ktksonic

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Lance une exportation Transformer sur un thread dédié muni d'un Looper et
// suspend jusqu'à sa fin ; l'annulation de l'appelant annule le Transformer.
suspend fun exporter(
  context: Context,
  composition: Composition,
  chemin: String,
  configurer: (Transformer.Builder) -> Transformer.Builder
) {
  val thread = HandlerThread("ktk-sonic-export")
  thread.start()
  // Building, starting and cancelling are all posted through this handler, so they run on the
  // looper the Transformer is given.
  val poignee = Handler(thread.looper)
  try {
    suspendCancellableCoroutine<Unit> { suite ->
      var transformer: Transformer? = null
      poignee.post {
        try {
          val nouveau = configurer(Transformer.Builder(context).setLooper(thread.looper))
            .addListener(object : Transformer.Listener {
              override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                // The isActive checks let only the first outcome resume the continuation.
                if (suite.isActive) {
                  suite.resume(Unit)
                }
              }

              override fun onError(
                composition: Composition,
                exportResult: ExportResult,
                exportException: ExportException
              ) {
                if (suite.isActive) {
                  suite.resumeWithException(classer(exportException))
                }
              }
            })
            .build()
          nouveau.start(composition, chemin)
          transformer = nouveau
        } catch (erreur: Exception) {
          if (suite.isActive) {
            suite.resumeWithException(ErreurSonic("conversion", erreur.message ?: "export", erreur))
          }
        }
      }
      suite.invokeOnCancellation {
        // This is posted after the start runnable on the same queue, so it sees transformer once
        // start has succeeded.
        poignee.post { transformer?.cancel() }
      }
    }
  } finally {
    // quitSafely still runs messages already due, such as a posted cancel, and it runs on both
    // success and failure.
    thread.quitSafely()
  }
}

private fun classer(e: ExportException): ErreurSonic {
  val code = when (e.errorCode) {
    ExportException.ERROR_CODE_IO_UNSPECIFIED, ExportException.ERROR_CODE_IO_FILE_NOT_FOUND -> "format"
    ExportException.ERROR_CODE_DECODER_INIT_FAILED, ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "codec"
    else -> "conversion"
  }
  return ErreurSonic(code, "${e.errorCodeName}: ${e.message}", e)
}
