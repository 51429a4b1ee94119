// Stand-in for Expo's CodedException: an error that rejects with its own code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
