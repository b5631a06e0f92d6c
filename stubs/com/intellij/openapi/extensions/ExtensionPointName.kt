// Stand-in for the IDE's extension points: the extensions that META-INF/plugin.xml registers.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class ExtensionPointName<T : Any>(private val name: String) {
  /**
   * Builds fresh instances from plugin.xml on every read, unlike the IDE, which creates each
   * extension once.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = pluginXmlExtensions(name).map { Class.forName(it.getAttribute("implementation")).getConstructor().newInstance() as T }
}

private val pluginXml by lazy {
  ExtensionPointName::class.java.getResourceAsStream("/META-INF/plugin.xml")
    .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
}

internal fun pluginXmlExtensions(name: String): List<Element> =
  pluginXml.getElementsByTagName("extensions").elements().flatMap { extensions ->
    extensions.childNodes.elements().filter { "${extensions.getAttribute("defaultExtensionNs")}.${it.tagName}" == name }
  }

private fun NodeList.elements() = (0 until length).map(::item).filterIsInstance<Element>()
