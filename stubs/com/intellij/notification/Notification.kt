// Stand-in for the IDE's notifications: a balloon is shown as one line on standard output.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION }

class Notification(private val groupId: String, private val content: String, private val type: NotificationType) {
  private var displayId = ""

  fun setDisplayId(displayId: String) = apply { this.displayId = displayId }

  /**
   * Ignores project, which the IDE uses to place the balloon.
   */
  fun notify(project: Project?) = println("[$groupId $type $displayId] $content")
}
