/*
 * Binds the follow-me manager to a project: it registers the host user when it is constructed and
 * checks the UI thread through the application. When a follow request is redirected to the user
 * whom the target already follows, it shows an information balloon that names all three users.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

class CwmHostFollowMeManager(private val project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = ApplicationManager.getApplication().assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    val targetName = getUser(transitiveFollowId).name
    CWMHostNotifications.notify(project, CWMHostNotifications.DisplayId.FOLLOWING_RETARGETED,
      "${getUser(who).name} asked to follow ${whomUser.name}, who follows $targetName: now following $targetName")
  }
}
