// Stand-in for the IDE's logger, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun info(message: String) = logger.info(message)

  fun debug(message: String) = logger.fine(message)
}

inline fun <reified T : Any> logger() = Logger(java.util.logging.Logger.getLogger(T::class.java.name))

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
