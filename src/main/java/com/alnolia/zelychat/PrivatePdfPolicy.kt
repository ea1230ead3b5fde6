/*
 * Holds the size and page-count limits used when opening PDFs and rendering their pages.
 */
package com.alnolia.zelychat

import kotlin.math.floor
import kotlin.math.sqrt

object PrivatePdfPolicy {
  const val MAX_FILE_BYTES = 10 * 1024 * 1024
  const val MAX_PAGES = 500
  const val MAX_PNG_BYTES = 8 * 1024 * 1024

  /**
   * Accepts 5 bytes up to 10 MiB that begin with "%PDF-".
   */
  fun accepts(bytes: ByteArray?): Boolean =
    bytes != null && bytes.size in 5..MAX_FILE_BYTES &&
      bytes[0] == '%'.code.toByte() &&
      bytes[1] == 'P'.code.toByte() &&
      bytes[2] == 'D'.code.toByte() &&
      bytes[3] == 'F'.code.toByte() &&
      bytes[4] == '-'.code.toByte()

  fun rasterSize(width: Int, height: Int): Pair<Int, Int> {
    require(width in 1..100_000 && height in 1..100_000)
    // For a 612×792 page, the scales are 2.614, 2.586 and 2.031. The area limit wins, giving
    // 1243×1608, which is 1,998,744 pixels.
    val scale = minOf(
      1600.0 / width,
      2048.0 / height,
      sqrt(2_000_000.0 / (width.toDouble() * height)),
    )
    val targetWidth = floor(width * scale).toInt().coerceAtLeast(1)
    val targetHeight = floor(height * scale).toInt().coerceAtLeast(1)
    check(
      targetWidth <= 1600 &&
        targetHeight <= 2048 &&
        targetWidth.toLong() * targetHeight <= 2_000_000L
    )
    return targetWidth to targetHeight
  }
}
