// Stand-in for the host's reactive library: lifetimes that run their termination actions, last first, when they end.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private var actions: MutableList<() -> Unit>? = mutableListOf()

  fun onTermination(action: () -> Unit) {
    actions?.add(action) ?: action()
  }

  fun createNested() = LifetimeDefinition().also { nested -> onTermination(nested::terminate) }

  protected fun end() {
    val ended = actions ?: return
    actions = null
    ended.asReversed().forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = end()
}
