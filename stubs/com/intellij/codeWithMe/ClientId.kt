// Stand-in for the IDE's client id: one per session participant, the host's own being localId.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")
  }
}
