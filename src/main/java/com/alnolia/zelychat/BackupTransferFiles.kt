/*
 * Runs backup transfer requests from a Flutter MethodChannel against a BackupCiphertextFiles store
 * kept under the app's no-backup directory. Argument checks answer at once on the calling thread.
 * The file work runs on one background thread, so requests execute one at a time in arrival order,
 * and every reply is posted back to the main looper. Written and read payloads must parse as a
 * JSON envelope holding a format tag, a version, a base64 IV and base64 ciphertext, and the
 * decoded buffers and the write copy are zeroed after use.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * multipleFiles picks a different directory name and is passed on to the store, so the two modes
 * never share a root.
 */
class BackupTransferFiles(
    activity: Activity,
    multipleFiles: Boolean = false
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread means a read or delete queued after a write only runs once that write has
     * returned.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val files: BackupCiphertextFiles

    init {
        val name = if (multipleFiles) {
            "personal-backup-set-transfers"
        } else {
            "personal-backup-transfers"
        }
        val root = File(activity.noBackupFilesDir, name)
        // Comparing canonical paths makes construction throw IllegalArgumentException unless the
        // root resolves to a direct child of noBackupFilesDir with exactly the expected name.
        require(
            root.canonicalFile.parentFile == activity.noBackupFilesDir.canonicalFile &&
                root.canonicalFile.name == name
        )
        files = BackupCiphertextFiles(root, multipleFiles)
    }

    /**
     * Any broken rule throws, whether from require, JSONObject or Base64, and operation turns
     * every throw into the same "unavailable" error.
     */
    private fun validate(bytes: ByteArray) {
        require(bytes.size in 1..31_457_280)
        val value = JSONObject(String(bytes, Charsets.UTF_8))
        // Requiring exactly four keys, with iv and ciphertext checked next, means any extra field
        // is refused.
        require(
            value.length() == 4 &&
                value.getString("format") == "zely-history" &&
                value.getInt("version") in 1..2
        )
        require(value.has("iv") && value.has("ciphertext"))
        val iv = Base64.decode(value.getString("iv"), Base64.DEFAULT)
        val ciphertext = Base64.decode(
            value.getString("ciphertext"),
            Base64.DEFAULT
        )
        // The finally block zeroes the decoded buffers whether or not the size check passes.
        try {
            require(iv.size == 12 && ciphertext.size in 16..20_971_536)
        } finally {
            iv.fill(0)
            ciphertext.fill(0)
        }
    }

    /**
     * binding and id are required for every method except cleanup, and input is used only by
     * write. result is answered once: at once for bad arguments, otherwise later on the main
     * thread.
     */
    fun operation(
        method: String,
        binding: String?,
        id: String?,
        input: ByteArray?,
        result: MethodChannel.Result
    ) {
        // cleanup ignores every other argument and hands the store the current wall-clock time;
        // the store's return value is sent back as the success value.
        if (method == "cleanup") {
            executor.execute {
                try {
                    val deleted = files.cleanup(System.currentTimeMillis())
                    handler.post { result.success(deleted) }
                } catch (error: Exception) {
                    handler.post {
                        result.error(
                            "unavailable",
                            "Backup cleanup unavailable",
                            null,
                        )
                    }
                }
            }
            return
        }
        if (
            binding == null ||
            id == null ||
            method !in setOf("write", "read", "delete", "describe")
        ) {
            result.error("invalid", "Invalid backup transfer operation", null)
            return
        }
        // The byte cap is checked here, before copying, so oversized input never reaches the
        // executor; validate checks it again on the copy.
        if (method == "write" &&
            (input == null ||
                input.size !in 1..31_457_280)
        ) {
            result.error("invalid", "Invalid backup transfer bytes", null)
            return
        }
        // The copy detaches the bytes from the caller's array before the background thread uses
        // them, and only this copy is zeroed in finally.
        val snapshot = if (method == "write") input!!.copyOf() else null
        executor.execute {
            try {
                // For read, a null from the store is returned as is, and any bytes it does return
                // must pass validate before they are sent back.
                val value = when (method) {
                    "write" -> {
                        // Validating before the write keeps a malformed envelope out of the store.
                        validate(snapshot!!)
                        files.write(binding, id, snapshot)
                    }
                    "read" -> files.read(binding, id)?.also { validate(it) }
                    "describe" -> files.describe(binding, id)
                    else -> files.delete(binding, id)
                }
                handler.post { result.success(value) }
            } catch (error: Exception) {
                // Every failure, validation included, maps to one generic error, so no exception
                // detail crosses the channel.
                handler.post {
                    result.error("unavailable", "Backup transfer unavailable", null)
                }
            } finally {
                snapshot?.fill(0)
            }
        }
    }
}
