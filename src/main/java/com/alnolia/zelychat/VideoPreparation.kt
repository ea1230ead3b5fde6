/*
 * Cuts a clip out of a video stored in the app's private directory and re-encodes it with Media3
 * Transformer into an H.264/AAC MP4 sized to fit MAX_OUTPUT_BYTES. prepare validates the file and
 * range on the main thread, derives a video bitrate, and starts the export. It then polls progress
 * and output size every 500 ms and arms a 180-second deadline on a main-looper handler. Success,
 * listener errors, the size watchdog, the deadline and cancel all clear the shared transformer,
 * timers, output file and failure callback. A generation counter makes callbacks from a superseded
 * export return without effect.
 */
package com.alnolia.zelychat

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID

internal class VideoPreparation(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var transformer: Transformer? = null
    /**
     * Incremented by each prepare and each release; listeners and runnables capture their own
     * value and do nothing once it has moved on.
     */
    private var generation = 0
    private var timer: Runnable? = null
    private var deadline: Runnable? = null
    private var output: File? = null
    private var failure: ((String) -> Unit)? = null

    val active: Boolean get() = transformer != null

    fun prepare(
        source: File,
        sourceDurationMs: Long,
        startMs: Long,
        endMs: Long,
        progress: (Int?) -> Unit,
        complete: (File) -> Unit,
        error: (String) -> Unit,
    ) {
        // The state here is unsynchronized, and the handler and listener run on the main looper,
        // so callers must be there too.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (active) {
            error("Une préparation vidéo est déjà en cours.")
            return
        }

        val privateDirectory = File(context.noBackupFilesDir, "native-video-preparation")
        // Every failed require throws IllegalArgumentException, caught below and reported with one
        // shared message.
        try {
            // Canonical paths resolve symlinks and "..", so the source must sit directly inside
            // the private directory under noBackupFilesDir.
            require(privateDirectory.canonicalFile.parentFile == context.noBackupFilesDir.canonicalFile)
            require(source.canonicalFile.parentFile == privateDirectory.canonicalFile && source.isFile)
            require(source.length() in 1..MAX_INPUT_BYTES)
            require(sourceDurationMs > 0 && startMs >= 0 && endMs > startMs && endMs <= sourceDurationMs)
            require(endMs - startMs <= MAX_CLIP_MS)
        } catch (_: Exception) {
            error("Sélectionnez un extrait de 1 à 120 secondes dans une vidéo locale valide.")
            return
        }

        val clipMs = endMs - startMs
        // The range checks above only require endMs greater than startMs, so the one-second
        // minimum gets its own message.
        if (clipMs < 1_000L) {
            error("L’extrait doit durer au moins une seconde.")
            return
        }

        // output and failure are set before the try, so a throw in the catch path still deletes
        // the target and reaches the caller.
        val activeGeneration = ++generation
        val target = File(privateDirectory, "prepared-${UUID.randomUUID()}.mp4")
        output = target
        failure = error
        try {
            // 90% of the output size budget spread over the clip, minus the audio bitrate.
            val bitrate = (MAX_OUTPUT_BYTES * 8L * 9L / 10L * 1000L / clipMs - 96_000L)
                .coerceIn(150_000L, 1_200_000L).toInt()
            // For a 60 000 ms clip the budget gives 75 497 472 000 / 60 000 = 1 258 291, minus 96
            // 000 = 1 162 291 bps; a 1 000 ms clip is clamped to 1 200 000.
            val encoderFactory = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder().setBitrate(bitrate).build()
                )
                .setRequestedAudioEncoderSettings(
                    AudioEncoderSettings.Builder().setBitrate(96_000).build()
                )
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(Uri.fromFile(source))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs)
                        .setEndPositionMs(endMs)
                        .build()
                )
                .build()
            // The presentation effect scales the video to 720 pixels high.
            val editedItem = EditedMediaItem.Builder(mediaItem)
                .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(720))))
                .setFrameRate(30)
                .build()
            val tracker = Transformer.Builder(context)
                .setEncoderFactory(encoderFactory)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        if (activeGeneration != generation) return
                        // The watchdog runs only every 500 ms, so the final size is checked again
                        // here.
                        if (target.isFile && target.length() in 1..MAX_OUTPUT_BYTES) {
                            stopTimers()
                            // State is cleared by hand instead of via release, which would delete
                            // the finished file.
                            transformer = null
                            failure = null
                            output = null
                            complete(target)
                        } else fail("La vidéo préparée dépasse 10 Mo. Choisissez un extrait plus court.")
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        if (activeGeneration == generation) {
                            fail("Ce téléphone ne peut pas préparer ce format vidéo. Essayez une autre vidéo.")
                        }
                    }
                })
                .build()
            transformer = tracker
            val holder = ProgressHolder()
            timer = object : Runnable {
                override fun run() {
                    // The identity check also stops a poll loop left over from an earlier
                    // transformer.
                    if (activeGeneration != generation || transformer !== tracker) return
                    // A file that does not exist yet has length 0, so this passes before the muxer
                    // writes.
                    if (target.length() > MAX_OUTPUT_BYTES) {
                        fail("La vidéo dépasse 10 Mo. Choisissez un extrait plus court.")
                        return
                    }
                    try {
                        // Passes a percentage when Transformer reports one and null while progress
                        // is unknown.
                        progress(
                            if (
                                tracker.getProgress(holder) ==
                                    Transformer.PROGRESS_STATE_AVAILABLE
                            ) holder.progress else null
                        )
                    } catch (_: Exception) {
                        fail("Préparation vidéo interrompue.")
                        return
                    }
                    handler.postDelayed(this, 500)
                }
            }
            deadline = Runnable {
                if (activeGeneration == generation) {
                    fail("Préparation trop longue. Choisissez un extrait plus court.")
                }
            }
            // If start throws, the catch below fails, which removes anything already posted and
            // deletes the target.
            tracker.start(editedItem, target.absolutePath)
            handler.post(timer!!)
            handler.postDelayed(deadline!!, 180_000L)
        } catch (_: Exception) {
            fail("Impossible de préparer cette vidéo sur cet appareil.")
        }
    }

    private fun stopTimers() {
        timer?.let(handler::removeCallbacks)
        timer = null
        deadline?.let(handler::removeCallbacks)
        deadline = null
    }

    private fun fail(message: String) {
        // The callback is read before release clears it, so it runs against clean state and may
        // start a new prepare.
        val callback = failure
        release()
        callback?.invoke(message)
    }

    private fun release() {
        // Bumping the generation makes any pending listener or runnable for the old export a
        // no-op.
        generation += 1
        failure = null
        stopTimers()
        val old = transformer
        transformer = null
        try {
            // Errors from cancelling are ignored so cleanup always continues.
            old?.cancel()
        } catch (_: Exception) {
        }
        output?.delete()
        output = null
    }

    fun cancel() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // When idle, failure is null, so no message is delivered; only the generation moves on.
        fail("Préparation annulée. Aucun envoi effectué.")
    }

    companion object {
        /**
         * 128 MiB input limit, 120-second clip limit, 10 MiB output limit.
         */
        const val MAX_INPUT_BYTES = 128L * 1024L * 1024L
        const val MAX_CLIP_MS = 120_000L
        const val MAX_OUTPUT_BYTES = 10L * 1024L * 1024L
    }
}
