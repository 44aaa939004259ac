// Stand-in for Expo's glue with React Native (expo.modules): only what the project calls.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onResume() = delegate.onResume()
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<() -> Module>) = ReactHost(context, packages)
}

/** Expo hands these on to its packages' lifecycle listeners; the app's modules have none. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
