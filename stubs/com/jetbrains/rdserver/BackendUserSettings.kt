// Stand-in for the host's backend settings: the host user's name is the system user's.
package com.jetbrains.rdserver

object BackendUserSettings {
  val hostUserName: String get() = System.getProperty("user.name")
}
