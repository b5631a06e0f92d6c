// Stand-in for the host's reactive library: viewable maps, properties and flows between them.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap.SimpleImmutableEntry

interface IViewableMap<K, V> : Map<K, V> {
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit)
}

class ViewableMap<K, V> private constructor(private val map: MutableMap<K, V>) : IViewableMap<K, V>, Map<K, V> by map {
  constructor() : this(LinkedHashMap())

  private val views = mutableListOf<View>()

  private inner class View(val lifetime: Lifetime, val handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()

    fun add(key: K, value: V) = handler(lifetime.createNested().also { entryLifetimes[key] = it }, SimpleImmutableEntry(key, value))
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val view = View(lifetime, handler)
    views.add(view)
    lifetime.onTermination { views.remove(view) }
    map.toList().forEach { (key, value) -> view.add(key, value) }
  }

  operator fun set(key: K, value: V) {
    if (key in map && map[key] == value) return
    remove(key)
    map[key] = value
    views.toList().forEach { it.add(key, value) }
  }

  fun remove(key: K): V? {
    if (key !in map) return null
    val value = map.remove(key)
    views.toList().forEach { it.entryLifetimes.remove(key)?.terminate() }
    return value
  }

  override fun toString() = map.toString()
}

open class Property<T>(value: T) {
  private val handlers = mutableListOf<(T) -> Unit>()

  var value = value
    set(value) {
      if (field == value) return
      field = value
      handlers.toList().forEach { it(value) }
    }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}

/**
 * Always holds a value and behaves as Property, unlike rd's OptProperty, which can start unset and
 * then advises nothing.
 */
class OptProperty<T>(value: T) : Property<T>(value)

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

fun <K, V, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: ViewableMap<K, R>, transform: (V) -> R) =
  view(lifetime) { entryLifetime, (key, value) ->
    target[key] = transform(value)
    entryLifetime.onTermination { target.remove(key) }
  }
