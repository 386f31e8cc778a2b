// Stand-in for Expo's view definition: keeps a view's events, props and destroy hook, and lets the
// host create the view from its class, set its props and destroy it, as React Native mounts it.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

class ViewDefinition<T : View>(private val viewClass: KClass<T>) {
  val eventNames = mutableListOf<String>()
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()
  private var onViewDestroys: (T) -> Unit = {}

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onViewDestroys = body
  }

  // ---- The host's side ----

  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) =
    (props[name] ?: throw IllegalArgumentException("${viewClass.simpleName} has no prop $name"))(viewClass.java.cast(view), value)

  fun destroyView(view: View) = onViewDestroys(viewClass.java.cast(view))
}
