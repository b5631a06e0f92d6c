/*
 * Checks that the balloon ids holder extension registered in plugin.xml reports exactly the host
 * notification display ids, in enum order.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications.DisplayId
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import org.junit.Assert.assertEquals
import org.junit.Test

class CwmHostBalloonIdsHolderTest {
  @Test
  fun listsTheDisplayIdsThroughTheRegisteredExtension() {
    assertEquals(DisplayId.values().map { it.value }, BalloonIdsHolder.EP_NAME.extensionList.flatMap { it.getBalloonIds() })
  }
}
