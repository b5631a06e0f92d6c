/*
 * Gives a user the first free one of 8 color buckets, searching cyclically from the bucket of the
 * name's hash.
 */
package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val COLOR_BUCKETS = 8

  fun calculateColorBucketForUser(userName: String, occupiedColorBuckets: List<Int>): Int {
    // floorMod keeps negative hash codes within 0..7, and when all eight buckets are occupied this
    // bucket is shared.
    val nameBucket = Math.floorMod(userName.hashCode(), COLOR_BUCKETS)
    return (0 until COLOR_BUCKETS)
      .map { (nameBucket + it) % COLOR_BUCKETS }
      .firstOrNull { it !in occupiedColorBuckets } ?: nameBucket
  }
}
