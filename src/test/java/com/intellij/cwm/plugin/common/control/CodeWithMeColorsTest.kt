/*
 * Checks the choice of color bucket relative to whatever bucket "alice" lands in, so the checks
 * hold for any hash. An empty list gives that bucket, and occupying it gives the next one.
 * Occupying all but the last bucket in cyclic order gives that last one, and occupying all of them
 * gives the name's own bucket.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.control.CodeWithMeColors.calculateColorBucketForUser
import org.junit.Assert.assertEquals
import org.junit.Test

class CodeWithMeColorsTest {
  @Test
  fun takesTheNamesBucketOrTheNextFreeOneAndTheNamesOwnWhenAllAreTaken() {
    val nameBucket = calculateColorBucketForUser("alice", emptyList())
    val allBuckets = (0 until 8).map { (nameBucket + it) % 8 }
    assertEquals(allBuckets[1], calculateColorBucketForUser("alice", listOf(nameBucket)))
    assertEquals(allBuckets[7], calculateColorBucketForUser("alice", allBuckets.dropLast(1)))
    assertEquals(nameBucket, calculateColorBucketForUser("alice", allBuckets))
  }
}
