/*
 * Starts MainActivity under Robolectric and checks three things: app startup, the display mode the
 * window asks for, and back presses, including how calls to the KtkRetour module switch the back
 * callback. Each lancer builds a fresh activity and resumes it, which makes the stub host create
 * its modules. retourJs goes through that same host, then drains the main looper so that posted
 * work lands before the assertions.
 */
package com.drareren.ktkarena

import android.os.Looper
import android.view.Display
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * setup drives create, start and resume, and the resume is what hands the activity to the host.
   */
  private fun lancer() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun retour(activite: MainActivity) = activite.onBackPressedDispatcher.onBackPressed()

  private fun retourJs(fonction: String, vararg args: Any?) =
    app.reactHost.appeler("KtkRetour", fonction, *args).also { shadowOf(Looper.getMainLooper()).idle() }

  @Test
  fun demarrage() {
    lancer()
    // releaseLevel is lateinit in the stub, so reading it throws unless startup assigned it.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(setOf("KtkSonic", "KtkRetour"), app.reactHost.modules.keys)
  }

  @Test
  fun modeEcranLePlusRapideDeLaMemeResolution() {
    val courant = Display.Mode(0, 320, 470, 60f)
    val autre = Display.Mode(3, 640, 480, 90f)
    // Mode 2 has mode 0's 320×470 size at 120 Hz. Mode 3 is faster than mode 0 but is 640×480, so
    // 2 is expected.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, courant, Display.Mode(2, 320, 470, 120f), autre)
    assertEquals(2, lancer().window.attributes.preferredDisplayModeId)
    // With nothing faster at 320×470, mode 0 stays, though mode 3 offers 90 Hz.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, courant, autre)
    assertEquals(0, lancer().window.attributes.preferredDisplayModeId)
  }

  @Test
  fun retourEnvoieLaTacheEnArriere() {
    val activite = lancer()
    retour(activite)
    assertTrue(shadowOf(activite).isTaskMovedToBack)
    assertFalse(activite.isFinishing)
  }

  @Test
  fun ktkRetourPiloteLeRappel() {
    val premiere = lancer()
    assertEquals(true, retourJs("pilotable"))
    retourJs("activerRappel", false)
    retour(premiere)
    assertTrue(premiere.isFinishing)
    // The last wish is applied again to an activity that comes to the foreground.
    val seconde = lancer()
    retour(seconde)
    assertTrue(seconde.isFinishing)
    val troisieme = lancer()
    retourJs("activerRappel", true)
    retour(troisieme)
    assertTrue(shadowOf(troisieme).isTaskMovedToBack)
    // Destroying the host switches the callback back on.
    retourJs("activerRappel", false)
    app.reactHost.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    retour(troisieme)
    assertFalse(troisieme.isFinishing)
  }
}
