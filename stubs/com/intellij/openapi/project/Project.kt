// Stand-in for the IDE's project: its lifetime and the project services that META-INF/plugin.xml declares.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.pluginXmlExtensions
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Project {
  val lifetime = LifetimeDefinition()
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    val implementation = pluginXmlExtensions("com.intellij.projectService")
      .single { it.getAttribute("serviceInterface") == serviceClass.name }
      .getAttribute("serviceImplementation")
    // Only a constructor taking Project is tried, while the IDE also accepts no-argument ones.
    Class.forName(implementation).getConstructor(Project::class.java).newInstance(this)
  })
}
