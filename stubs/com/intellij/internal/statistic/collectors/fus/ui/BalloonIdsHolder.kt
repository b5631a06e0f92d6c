// Stand-in for the IDE's usage statistics extension that lists the balloon ids a plug-in shows.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.openapi.extensions.ExtensionPointName

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String>

  companion object {
    val EP_NAME = ExtensionPointName<BalloonIdsHolder>("com.intellij.statistics.balloonIdsHolder")
  }
}
