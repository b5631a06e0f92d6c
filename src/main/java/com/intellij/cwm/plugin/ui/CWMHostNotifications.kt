/*
 * Shows information balloons in the host's notification group and tags each with a display id from
 * the enum, so the balloon ids holder extension can list every id in use.
 */
package com.intellij.cwm.plugin.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

object CWMHostNotifications {
  private const val GROUP_ID = "CWM host"

  enum class DisplayId(val value: String) {
    FOLLOWING_RETARGETED("cwm.host.following.retargeted")
  }

  fun notify(project: Project, displayId: DisplayId, content: String) =
    Notification(GROUP_ID, content, NotificationType.INFORMATION).setDisplayId(displayId.value).notify(project)
}
