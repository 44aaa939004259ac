// Stand-in for React Native (com.facebook.react): the host of the JS app and what joins it to the
// application and activity. No JS engine runs: a caller plays the JS side through ReactHost.appeler.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.ktkretour.KtkRetourModule
import expo.modules.ktksonic.KtkSonicModule
import kotlinx.coroutines.runBlocking

interface ReactApplication {
  val reactHost: ReactHost
}

/** Stands in for autolinking's generated list: it hands over the app's two Expo modules. */
class PackageList(application: Application) {
  val packages: List<() -> Module> = listOf(::KtkSonicModule, ::KtkRetourModule)
}

object ReactNativeApplicationEntryPoint {
  /** On a device this loads React Native's native libraries; here there are none. */
  fun loadReactNative(context: Context) {}
}

/** Joins an activity to the application's React host. */
open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  open fun onResume() = (activity.application as ReactApplication).reactHost.onHostResume(activity)
}

class ReactHost(context: Context, private val packages: List<() -> Module>) {
  private val appContext = AppContext(context)

  /** The modules by name, created with their app context when an activity first resumes. */
  val modules by lazy {
    packages.map { creer -> creer().also { it.appContext = appContext }.definition() }.associateBy { it.nom }
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    modules.values.forEach { module -> module.avantPlan.forEach { it() } }
  }

  /** Plays the JS side: calls a module's function by name; what it throws is thrown here. */
  fun appeler(module: String, fonction: String, vararg args: Any?): Any? =
    runBlocking { modules.getValue(module).fonctions.getValue(fonction)(args.toList()) }

  fun destroy() {
    modules.values.forEach { module -> module.destruction.forEach { it() } }
    appContext.reactContext = null
  }
}
