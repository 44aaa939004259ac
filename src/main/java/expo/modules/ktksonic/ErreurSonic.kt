/*
 * Expo CodedException subclass that passes its string code, message and optional cause through.
 */
package expo.modules.ktksonic

import expo.modules.kotlin.exception.CodedException

class ErreurSonic(code: String, message: String, cause: Throwable? = null) :
  CodedException(code, message, cause)
