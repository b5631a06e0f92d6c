// Stand-in for the IDE's application: the UI-thread assertion, the UI thread being AWT's event dispatch thread.
package com.intellij.openapi.application

import java.awt.EventQueue

class Application {
  fun assertIsDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
