// Stand-in for Expo's AppContext, the module runtime's context inside React Native, which cannot run
// on the JVM here. It holds what the modules read and gives the host's caller the runtime's part:
// installing a module and hearing its events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null

  /** Module events arrive with the module as sender, view events with the view; JavaScript listens here in the real runtime. */
  var eventListener: (sender: Any, name: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> }

  /** Hands this context to the module and returns its definition, as the runtime does when it creates a module. */
  fun install(module: Module): ModuleDefinitionData {
    module.appContext = this
    return module.definition()
  }
}
