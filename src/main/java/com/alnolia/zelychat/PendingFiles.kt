/*
 * Lets the user pick a document or image, or takes a recorded voice file or a prepared video, and
 * keeps each as one AES-GCM encrypted file under the app's no-backup directory, keyed by a
 * caller-supplied name. Work passes from the caller to one background executor, which reads,
 * checks and encrypts the bytes, then back to the main looper, where the Flutter result or
 * completion callback is answered. A picker flow starts in pick, which records the name, result
 * and a fresh generation, and ends in activityResult. cancelPicker bumps the generation so that
 * late background work sees it is stale and removes what it stored. Stored files are later read,
 * described or deleted through operation, which decrypts them and rechecks size, digest, MIME type
 * and limits.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Holds at most one open picker request at a time; its state fields are set by pick and cleared by
 * activityResult, cancelPicker or the posted callbacks.
 */
class PendingFiles(private val activity: MainActivity) {
    /**
     * A single thread, so reads, encryption, decryption and deletes run one after another and
     * never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts replies to the main looper, where MethodChannel results are answered and the
     * generation and pending checks are repeated.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a picker is open; background work compares its captured result to this by
     * identity to tell whether it is still current.
     */
    @Volatile private var pending: MethodChannel.Result? = null
    private var binding: String? = null
    /**
     * Bumped by pick and cancelPicker; a selection whose captured value no longer matches is
     * treated as superseded.
     */
    @Volatile private var generation = 0
    private var momentPhoto = false
    /**
     * Matched in activityResult so that only this class's picker results are handled.
     */
    val requestCode = 5731
    /**
     * Four-byte header at the start of each stored file, checked first in decrypt.
     */
    private val magic = "ZPF1".toByteArray()

    /**
     * Allow-list of extensions and MIME types; its values are the only MIME types accepted on pick
     * and on decrypt, except that voice entries must be audio/mp4.
     */
    private val types = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "webp" to "image/webp", "gif" to "image/gif", "heic" to "image/heic", "heif" to "image/heif",
        "pdf" to "application/pdf", "txt" to "text/plain", "csv" to "text/csv",
        "zip" to "application/zip", "doc" to "application/msword", "xls" to "application/vnd.ms-excel",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "m4a" to "audio/mp4", "mp4" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm"
    )

    /**
     * Refuses a second picker while one is open, and refuses a name whose encrypted file already
     * exists, so the picker never overwrites a stored file. path throws for an invalid name, which
     * also ends in the unavailable error. When images is false the system picker is narrowed to
     * the allow-listed types.
     */
    fun pick(value: String, images: Boolean, result: MethodChannel.Result, prepareMomentPhoto: Boolean = false) {
        if (pending != null) return result.error("busy", "Picker active", null)
        try {
            if (path(value).exists()) throw IllegalArgumentException()
            binding = value; pending = result
            // Each new picker gets a new generation; activityResult captures it to detect a later
            // cancel or pick.
            generation += 1
            this.momentPhoto = prepareMomentPhoto
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (images) "image/*" else "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (!images) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.values.distinct().toTypedArray())
            activity.startActivityForResult(intent, requestCode)
        } catch (_: Exception) {
            // Clears the slot filled above in case startActivityForResult threw after it was set.
            pending = null
            result.error("unavailable", "Selection unavailable", null)
        }
    }

    /**
     * Returns false only for other request codes. A cancel or a missing URI answers null at once;
     * otherwise the work moves to the executor with the name, generation and photo flag captured
     * now, since pick or cancelPicker may change them before it runs.
     */
    fun activityResult(code: Int, resultCode: Int, data: Intent?): Boolean {
        if (code != requestCode) return false
        // If the picker was already cancelled, cancelPicker answered the result, so the code is
        // consumed without a reply.
        val result = pending ?: return true
        val filename = binding!!
        val selectionGeneration = generation
        val preparePhoto = momentPhoto
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            pending = null
            result.success(null)
            return true
        }
        executor.execute {
            try {
                // Only content URIs are read.
                if (uri.scheme != "content") throw IllegalArgumentException()
                var displayName = "fichier"
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) displayName = it.getString(0) ?: displayName
                }
                // Control characters, DEL, slash and backslash become underscores, then the name
                // is cut to 160 characters; a blank result falls back to the default.
                val name = displayName.replace(Regex("[\\x00-\\x1f\\x7f/\\\\]"), "_").take(160).ifBlank { "fichier" }
                // Parameters after a semicolon are dropped, so "text/plain; charset=utf-8" becomes
                // "text/plain".
                val declared = activity.contentResolver.getType(uri)?.lowercase(Locale.ROOT)?.substringBefore(';') ?: ""
                // A generic or missing type falls back to the extension: "Report.PDF" declared as
                // application/octet-stream becomes application/pdf, and an unknown extension gives
                // an empty string that fails the allow-list below.
                var mime = if (declared == "application/octet-stream" || declared.isEmpty())
                    types[name.substringAfterLast('.').lowercase(Locale.ROOT)] ?: ""
                else declared
                if (mime == "audio/x-m4a" || mime == "audio/m4a") mime = "audio/mp4"
                if (mime !in types.values) throw IllegalArgumentException()
                if (preparePhoto && !mime.startsWith("image/")) throw IllegalArgumentException()
                // Video is capped at 10 MiB (10,485,760 bytes), audio at 5 MiB and other types at
                // 16 MiB; a photo being prepared uses the preparation's own input cap instead.
                val limit = if (preparePhoto) MomentPhotoPreparation.MAX_INPUT_BYTES else when {
                    mime.startsWith("video/") -> 10 * 1024 * 1024
                    mime.startsWith("audio/") -> 5 * 1024 * 1024
                    else -> 16 * 1024 * 1024
                }
                val original = activity.contentResolver.openInputStream(uri)!!.use { stream ->
                    val out = ByteArrayOutputStream(); val buffer = ByteArray(65536)
                    // The limit is checked before each chunk is kept, so a video of 10,485,761
                    // bytes fails on the chunk that crosses the cap rather than after the whole
                    // stream is read.
                    while (true) { val count = stream.read(buffer); if (count < 0) break
                        if (out.size() + count > limit) throw IllegalArgumentException(); out.write(buffer, 0, count) }
                    out.toByteArray()
                }
                // The raw picked bytes are zeroed once preparation returns or throws; the stored
                // copy is then named photo.jpg with type image/jpeg.
                val bytes = if (preparePhoto) original.let { source ->
                    try { MomentPhotoPreparation.prepare(source) } finally { source.fill(0) }
                } else original
                val storedName = if (preparePhoto) "photo.jpg" else name
                val storedMime = if (preparePhoto) "image/jpeg" else mime
                if (bytes.isEmpty()) throw IllegalArgumentException()
                // Audio picked for a name with this prefix must report a duration of 1 to 60,000
                // ms; a missing duration reads as 0 and is rejected. The check uses the declared
                // MIME type, not the stored one.
                if (filename.startsWith("zechat.native.status-draft.v1.") && mime.startsWith("audio/")) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(activity, uri)
                        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                        if (duration !in 1L..60_000L) throw IllegalArgumentException()
                    } finally { retriever.release() }
                }
                // A random id is kept inside the encrypted metadata; delete and byte reads later
                // require the caller to present it.
                val metadata = JSONObject().put("id", UUID.randomUUID().toString()).put("name", storedName)
                    .put("mime", storedMime).put("size", bytes.size).put("sha256", digest(bytes))
                    .put("kind", when {
                        storedMime.startsWith("image/") -> "image"
                        storedMime.startsWith("audio/") -> "voice"
                        else -> "file"
                    })
                try {
                    // Encrypts only if no cancel or new pick came in meanwhile; the check repeats
                    // on the main thread because a cancel can still arrive after the file is
                    // written.
                    if (selectionGeneration == generation && pending === result) {
                        encrypt(filename, metadata, bytes)
                    }
                } finally {
                    // The plaintext is zeroed whether or not it was written; the metadata keeps
                    // only its size and digest.
                    bytes.fill(0)
                }
                handler.post {
                    if (selectionGeneration == generation && pending === result) {
                        pending = null
                        result.success(grant(metadata))
                    } else try {
                        // A superseded selection removes the file it stored.
                        decrypt(filename)?.let { old ->
                            old.second.fill(0)
                            // Deletes only when the stored id is this selection's, so a file
                            // written under the same name by other work is left alone.
                            if (old.first.getString("id") == metadata.getString("id")) path(filename).delete()
                        }
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                // Failures reply only if the selection is still current; a cancelled picker was
                // already answered.
                handler.post {
                    if (selectionGeneration == generation && pending === result) {
                        pending = null
                        result.error("invalid", "File unavailable or exceeds limit", null)
                    }
                }
            }
        }
        return true
    }

    /**
     * Decrypts the stored file once, then acts on method. delete succeeds with null when nothing
     * is stored but needs a matching id when something is; describe returns metadata without
     * checking the id; any other method needs the id and returns the metadata plus the decrypted
     * bytes. A missing file gives null, and any failure becomes a storage error.
     */
    fun operation(method: String, value: String, id: String?, result: MethodChannel.Result) {
        executor.execute {
            try {
                val stored = decrypt(value)
                when (method) {
                    "delete" -> {
                        if (stored != null) {
                            if (stored.first.getString("id") != id) throw IllegalArgumentException()
                            stored.second.fill(0)
                            // A failed delete is reported as a storage error rather than success.
                            if (!path(value).delete()) throw IllegalArgumentException()
                        }
                        handler.post { result.success(null) }
                    }
                    else -> {
                        if (stored == null) {
                            handler.post { result.success(null) }
                            return@execute
                        }
                        if (method == "describe") {
                            val meta = grant(stored.first)
                            stored.second.fill(0)
                            handler.post { result.success(meta) }
                        } else {
                            if (stored.first.getString("id") != id) throw IllegalArgumentException()
                            // The content array is handed to the reply, so it is not zeroed here.
                            val response = grant(stored.first) + mapOf("bytes" to stored.second)
                            handler.post { result.success(response) }
                        }
                    }
                }
            } catch (_: Exception) { handler.post { result.error("storage", "Protected file unavailable", null) } }
        }
    }

    /**
     * Encrypts a recorded voice file that must sit directly in the native-voice no-backup folder
     * and be 12 bytes to 5 MiB. live is checked before encrypting, after encrypting and again on
     * the main thread; if it turns false after the write, the stored copy is discarded and
     * cancelled is reported. The source file is deleted in every case.
     */
    fun stageVoice(value: String, file: File, live: () -> Boolean, complete: (Map<String, Any>?, String?) -> Unit) {
        executor.execute {
            var stagedId: String? = null
            try {
                // Canonical paths are compared, so a path with ".." segments or links that resolve
                // elsewhere is refused.
                if (file.canonicalFile.parentFile != File(activity.noBackupFilesDir, "native-voice").canonicalFile) throw IllegalArgumentException()
                if (file.length() !in 12L..(5L * 1024 * 1024)) throw IllegalArgumentException()
                val bytes = file.readBytes()
                val metadata = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", "vocal.m4a")
                    .put("mime", "audio/mp4")
                    .put("kind", "voice")
                    .put("size", bytes.size)
                    .put("sha256", digest(bytes))
                // Kept outside the inner try so that a late cancel removes exactly this write.
                stagedId = metadata.getString("id")
                try {
                    if (!live()) throw IllegalArgumentException()
                    encrypt(value, metadata, bytes)
                } finally { bytes.fill(0) }
                if (!live()) {
                    discardVoice(value, stagedId)
                    handler.post { complete(null, "cancelled") }
                    return@execute
                }
                handler.post {
                    if (live()) complete(grant(metadata), null)
                    else {
                        // This discard runs on the main thread; its errors are ignored because
                        // cancelled is reported either way.
                        try { discardVoice(value, stagedId) } catch (_: Exception) {}
                        complete(null, "cancelled")
                    }
                }
            } catch (_: Exception) { handler.post { complete(null, "storage") } }
            finally { file.delete() }
        }
    }

    /**
     * Removes the stored file only when its id matches the staged one, so a file from another
     * write under the same name survives.
     */
    private fun discardVoice(filename: String, stagedId: String?) {
        decrypt(filename)?.let { old ->
            old.second.fill(0)
            if (old.first.getString("id") == stagedId) path(filename).delete()
        }
    }
    /**
     * Follows the stageVoice flow for an mp4 whose name starts with "prepared-" in the video
     * preparation folder, sized from 1 byte to the preparation output cap and stored with kind
     * file.
     */
    fun stagePreparedVideo(
        value: String,
        file: File,
        live: () -> Boolean,
        complete: (Map<String, Any>?, String?) -> Unit,
    ) {
        executor.execute {
            var stagedId: String? = null
            try {
                if (file.canonicalFile.parentFile != File(activity.noBackupFilesDir, "native-video-preparation").canonicalFile ||
                    !file.name.startsWith("prepared-") ||
                    file.extension != "mp4"
                ) throw IllegalArgumentException()
                if (file.length() !in 1..VideoPreparation.MAX_OUTPUT_BYTES) throw IllegalArgumentException()
                val bytes = file.readBytes()
                val metadata = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", "video.mp4")
                    .put("mime", "video/mp4")
                    .put("kind", "file")
                    .put("size", bytes.size)
                    .put("sha256", digest(bytes))
                stagedId = metadata.getString("id")
                try {
                    if (!live()) throw IllegalArgumentException()
                    encrypt(value, metadata, bytes)
                } finally { bytes.fill(0) }
                if (!live()) {
                    discardVideo(value, stagedId)
                    handler.post { complete(null, "cancelled") }
                } else handler.post {
                    if (live()) complete(grant(metadata), null)
                    else {
                        // A cancel seen on the main thread hands the discard back to the executor
                        // so decryption stays off the main thread; after dispose the executor
                        // refuses the task and the stored file stays.
                        try { executor.execute { try { discardVideo(value, stagedId) } catch (_: Exception) {} } }
                        catch (_: RejectedExecutionException) {}
                        complete(null, "cancelled")
                    }
                }
            } catch (_: Exception) { handler.post { complete(null, "storage") } }
            finally { file.delete() }
        }
    }

    private fun discardVideo(filename: String, stagedId: String?) {
        decrypt(filename)?.let { old ->
            old.second.fill(0)
            if (old.first.getString("id") == stagedId) path(filename).delete()
        }
    }

    /**
     * Bumping the generation first marks any running selection stale before the old result gets
     * its cancelled error; a second call finds no pending result and only bumps again.
     */
    fun cancelPicker() {
        generation += 1
        val old = pending
        pending = null
        old?.error("cancelled", "Selection closed", null)
    }

    /**
     * shutdown lets tasks already queued finish but refuses new ones.
     */
    fun dispose() {
        cancelPicker()
        executor.shutdown()
    }

    /**
     * The six metadata fields returned to Dart; getInt and getString throw if a field is missing,
     * and callers turn that into an error.
     */
    private fun grant(metadata: JSONObject) = mapOf(
        "id" to metadata.getString("id"), "name" to metadata.getString("name"),
        "mime" to metadata.getString("mime"), "size" to metadata.getInt("size"),
        "sha256" to metadata.getString("sha256"), "kind" to metadata.getString("kind")
    )

    /**
     * The file is written beside its destination and renamed into place, so a reader sees either
     * no file or a complete one. The key requires randomized encryption, so the cipher chooses the
     * IV, which is read back and stored. The name is added as authenticated data, so a file moved
     * into another name's folder fails decryption.
     */
    private fun encrypt(filename: String, metadata: JSONObject, bytes: ByteArray) {
        val destination = path(filename)
        // Existing files are never replaced; an old one must be deleted first.
        if (destination.exists()) throw IllegalArgumentException()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret())
        cipher.updateAAD(filename.toByteArray())
        val json = metadata.toString().toByteArray()
        val temporary = File(destination.parentFile, "pending-${UUID.randomUUID()}.tmp")
        try {
            // Header and IV in the clear, then metadata length, metadata and content under GCM.
            java.io.FileOutputStream(temporary).use { output ->
                output.write(magic)
                output.write(cipher.iv.size); output.write(cipher.iv)
                java.io.DataOutputStream(CipherOutputStream(output, cipher)).use {
                    it.writeInt(json.size); it.write(json); it.write(bytes)
                }
            }
            // Reopened in append mode only to flush the written bytes to disk before the rename.
            java.io.FileOutputStream(temporary, true).use { it.fd.sync() }
            // After a successful rename the temporary path no longer exists, so the delete in
            // finally only removes a leftover from a failure.
            if (!temporary.renameTo(destination)) throw IllegalArgumentException()
        } finally { temporary.delete() }
    }

    /**
     * Returns null when nothing is stored; a malformed, altered or over-limit file throws. The
     * caller owns the returned content array and zeroes it.
     */
    private fun decrypt(filename: String): Pair<JSONObject, ByteArray>? {
        val source = path(filename)
        if (!source.exists()) return null
        // The size is checked before reading, so an oversized file is never loaded.
        if (source.length() !in 20L until 16_785_409L) throw IllegalArgumentException()
        return java.io.DataInputStream(source.inputStream()).use { input ->
            val magic = ByteArray(4); input.readFully(magic)
            if (!magic.contentEquals(this.magic)) throw IllegalArgumentException()
            val ivLength = input.readUnsignedByte(); if (ivLength != 12) throw IllegalArgumentException()
            val iv = ByteArray(ivLength); input.readFully(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret(), GCMParameterSpec(128, iv))
            cipher.updateAAD(filename.toByteArray())
            // doFinal checks the 128-bit GCM tag over the rest of the file and the name, and
            // throws before returning any plaintext if either changed.
            val clear = cipher.doFinal(input.readBytes())
            try {
                java.io.DataInputStream(clear.inputStream()).use { protected ->
                    val length = protected.readInt()
                    // The metadata length is bounded to 2..4096 bytes before its buffer is
                    // allocated.
                    if (length !in 2..4096) throw IllegalArgumentException()
                    val json = ByteArray(length); protected.readFully(json)
                    val metadata = JSONObject(String(json))
                    val content = protected.readBytes()
                    // Size and SHA-256 are rechecked against the decrypted content.
                    if (content.size != metadata.getInt("size") || digest(content) != metadata.getString("sha256")) throw IllegalArgumentException()
                    val mime = metadata.getString("mime")
                    val voice = metadata.getString("kind") == "voice"
                    if (if (voice) mime != "audio/mp4" else mime !in types.values) throw IllegalArgumentException()
                    val maximum = when {
                        voice -> 5 * 1024 * 1024
                        mime.startsWith("video/") -> 10 * 1024 * 1024
                        else -> 16 * 1024 * 1024
                    }
                    if (content.size > maximum) throw IllegalArgumentException()
                    metadata to content
                }
            } finally { clear.fill(0) }
        }
    }

    /**
     * Reuses the keystore key under this alias, creating it on first use as an AES key for GCM
     * with no padding.
     */
    private fun secret(): SecretKey {
        val keys = KeyStore.getInstance("AndroidKeyStore"); keys.load(null)
        (keys.getKey("zely.native.pending.aes.v1", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder("zely.native.pending.aes.v1", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build())
        return generator.generateKey()
    }

    /**
     * Lowercase hex, 64 characters for SHA-256.
     */
    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun path(filename: String): File {
        // Names are 1 to 512 characters from this set; require throws IllegalArgumentException
        // otherwise.
        require(filename.length in 1..512 && Regex("[A-Za-z0-9_.%:-]+").matches(filename))
        // Each name gets a folder named by its SHA-256 hex, so characters such as ":" or "%" never
        // reach the file system.
        val root = File(activity.noBackupFilesDir, "native-pending"); val folder = File(root, digest(filename.toByteArray()))
        // Confirms that both folders still resolve where expected after canonicalization.
        require(root.canonicalFile.parentFile == activity.noBackupFilesDir.canonicalFile && folder.canonicalFile.parentFile == root.canonicalFile)
        // The folder is created on every call, including plain lookups.
        folder.mkdirs(); return File(folder, "pending.bin")
    }
}
