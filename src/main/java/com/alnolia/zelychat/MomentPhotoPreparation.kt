/*
 * Turns uploaded photo bytes into a JPEG no larger than 5 MiB whose long side is at most 1280 px.
 * A bounds-only decode validates the dimensions, and a downsampled decode then loads the pixels.
 * The EXIF orientation is applied, the image is scaled, flattened onto white and compressed at
 * quality 85. Every failure surfaces as IllegalArgumentException, and all intermediate bitmaps are
 * recycled whether the call succeeds or throws.
 */
package com.alnolia.zelychat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object MomentPhotoPreparation {
    const val MAX_INPUT_BYTES = 32 * 1024 * 1024
    const val MAX_OUTPUT_BYTES = 5 * 1024 * 1024
    fun prepare(source: ByteArray): ByteArray {
        require(source.isNotEmpty() && source.size <= MAX_INPUT_BYTES)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass allocates no pixels; if the data cannot be parsed, outWidth and outHeight are
        // not positive, so the next require fails.
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // The product is computed as Long to avoid Int overflow, and a 10000×8000 image sits
        // exactly at the cap.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 80_000_000L)
        // Power-of-two downsampling so the decoded long side stays near 2560 px.
        var sample = 1
        // For a 6000 px long side, 6000/1 and 6000/2 exceed 2560 while 6000/4 = 1500 does not, so
        // sample ends at 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val original = BitmapFactory.decodeByteArray(source, 0, source.size, options) ?: throw IllegalArgumentException("Unsupported photo")
        var oriented: Bitmap? = null; var resized: Bitmap? = null; var flattened: Bitmap? = null
        try {
            // Orientation is read from the original bytes, and unreadable EXIF falls back to
            // normal, leaving the matrix as identity.
            val orientation = try { ExifInterface(ByteArrayInputStream(source)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            }
            // When nothing changes, this call can return original itself, which is why the cleanup
            // removes duplicates before recycling.
            oriented = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
            // A 1500×2000 image gets scale 0.64 and becomes 960×1280, while images already within
            // 1280 px keep scale 1.0.
            val scale = minOf(1.0, 1280.0 / maxOf(oriented.width, oriented.height))
            // maxOf(1, …) keeps very thin images at least one pixel wide or tall.
            resized = Bitmap.createScaledBitmap(oriented, maxOf(1, (oriented.width * scale).toInt()), maxOf(1, (oriented.height * scale).toInt()), true)
            // JPEG has no alpha, so transparent areas are flattened onto white.
            flattened = Bitmap.createBitmap(resized.width, resized.height, Bitmap.Config.ARGB_8888)
            Canvas(flattened).apply {
                drawColor(Color.WHITE)
                drawBitmap(resized, 0f, 0f, null)
            }
            val output = ByteArrayOutputStream()
            // If compress reports failure, require throws instead of returning an empty result.
            require(flattened.compress(Bitmap.CompressFormat.JPEG, 85, output))
            return output.toByteArray().also { require(it.isNotEmpty() && it.size <= MAX_OUTPUT_BYTES) }
        } finally { listOfNotNull(flattened, resized, oriented, original).distinct().forEach { it.recycle() } }
    }
}
