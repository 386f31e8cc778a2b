// Stand-in for Expo's common exceptions.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
