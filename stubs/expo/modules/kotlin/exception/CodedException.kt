// Stand-in for Expo's CodedException: an exception whose code reaches JavaScript as a rejection's code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
