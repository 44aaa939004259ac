package com.drareren.ktkarena

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen is registered on the activity before super.onCreate runs.
    SplashScreenManager.registerOnActivity(this)
    // Passing null means the activity never restores its saved instance state.
    super.onCreate(null)

    // On prend le mode de MÊME résolution au plus haut taux de rafraîchissement,
    // au lieu de câbler un modeId de device.
    val ecran = windowManager.defaultDisplay
    val courant = ecran.mode
    // Example: modes 1080x2400@60, 1080x2400@120 and 720x1600@90 give the 120 Hz mode. No mode of
    // the current resolution gives null.
    val meilleur = ecran.supportedModes
        .filter {
          it.physicalWidth == courant.physicalWidth &&
            it.physicalHeight == courant.physicalHeight
        }
        .maxByOrNull { it.refreshRate }

    // The window attributes are written only when a different mode was found.
    if (meilleur != null && meilleur.modeId != courant.modeId) {
      window.attributes = window.attributes.apply {
        preferredDisplayModeId = meilleur.modeId
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled)
    {})
  }

  // Bouton retour : envoyer l'application en arrière-plan au lieu de fermer l'activité.
  override fun invokeDefaultOnBackPressed() {
    // This returns false when the activity is not the task root, and the default back handling
    // then runs.
    if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
  }
}
