// Stand-in for Expo's view event dispatcher: calling the delegated property sends an event named
// after it, with the given map as its body, to the host's event listener.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> thisRef.appContext.eventListener(thisRef, property.name, body) }
}
