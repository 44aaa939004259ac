package expo.modules.ktkretour

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.OnBackPressedCallback
import com.facebook.react.ReactActivity
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import java.lang.reflect.Field

/**
 * Module Expo : le rappel de retour de ReactActivity n'est actif QUE quand le JS le demande.
 *
 * Le JS active ou relâche le rappel via `activerRappel` ; `pilotable` indique si le rappel a
 * pu être trouvé. Le dernier vœu est réappliqué à chaque avant-plan, et le rappel est
 * réactivé à la destruction du module.
 */
class KtkRetourModule : Module() {

  /**
   * The back callback is only read and toggled on the main thread.
   */
  private val filUi = Handler(Looper.getMainLooper())

  /** Le dernier vœu du JS — rejoué à chaque avant-plan. */
  @Volatile private var rappelVoulu = true

  override fun definition() = ModuleDefinition {
    Name(ETIQUETTE)

    // False when the field search found zero or several fields or failed. The first call runs the
    // search.
    Function("pilotable") { champRappel != null }

    Function("activerRappel") { actif: Boolean ->
      rappelVoulu = actif
      // The posted task reads rappelVoulu when it runs, so the latest wish wins.
      filUi.post { appliquer(rappelVoulu) }
    }

    // Avant-plan : on réapplique le dernier vœu du JS.
    OnActivityEntersForeground {
      filUi.post { appliquer(rappelVoulu) }
    }

    // Extinction : on rétablit le rappel actif.
    OnDestroy {
      rappelVoulu = true
      // The activity is captured now and held weakly, so the posted task does not keep it alive.
      val activite = WeakReference(activiteReact())
      filUi.post { activite.get()?.let { basculer(it, true) } }
    }
  }

  private fun activiteReact(): ReactActivity? =
    runCatching { appContext.currentActivity as? ReactActivity }.getOrNull()

  private fun appliquer(actif: Boolean) {
    val activite = activiteReact() ?: return
    // A finishing or destroyed activity is left untouched.
    if (activite.isFinishing || activite.isDestroyed) return
    basculer(activite, actif)
  }

  private fun basculer(activite: ReactActivity, actif: Boolean) {
    val rappel = rappelDe(activite) ?: return
    if (rappel.isEnabled != actif) rappel.isEnabled = actif
  }

  private companion object {
    const val ETIQUETTE = "KtkRetour"

    /**
     * Le champ de ReactActivity qui porte le rappel de retour, cherché par son TYPE.
     * Zéro candidat → on ne pilote rien ; plusieurs candidats → même décision, on ne devine pas.
     */
    val champRappel: Field? by lazy {
      runCatching {
        // Only fields declared on ReactActivity itself are searched, not those of its
        // superclasses.
        ReactActivity::class.java.declaredFields
          .filter { OnBackPressedCallback::class.java.isAssignableFrom(it.type) }
          .also {
            if (it.size != 1) Log.w(ETIQUETTE, "rappel de ReactActivity introuvable (${it.size} champs) : rien n'est piloté")
          }
          .singleOrNull()
          ?.apply { isAccessible = true }
      }.getOrElse { Log.w(ETIQUETTE, "rappel de ReactActivity inaccessible : rien n'est piloté", it); null }
    }

    /**
     * Any reflection failure yields null, so the caller toggles nothing.
     */
    fun rappelDe(activite: ReactActivity): OnBackPressedCallback? =
      runCatching { champRappel?.get(activite) as? OnBackPressedCallback }.getOrNull()
  }
}
