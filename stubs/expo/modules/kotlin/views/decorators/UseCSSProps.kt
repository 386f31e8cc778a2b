// Stand-in for Expo's UseCSSProps decorator. In the runtime it adds React Native's style props
// (background, borders); this stand-in applies no styles, so it declares none.
@file:Suppress("FunctionName")

package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinition

fun ViewDefinition<*>.UseCSSProps() {}
