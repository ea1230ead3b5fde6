/*
 * Handles "seal" and "open" channel calls by validating the arguments, running the cipher on one
 * background thread and posting the reply to the main looper. A busy flag admits one call at a
 * time, and rejected or failing calls all get the same "unavailable" error.
 */
package com.alnolia.zelychat

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BackupArchiveCrypto {
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared only on the main thread, after the reply has been posted.
     */
    private val busy = AtomicBoolean(false)

    fun operation(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as? Map<*, *>
        val open = call.method == "open"
        val data = arguments?.get(if (open) "ciphertext" else "clear") as? ByteArray
        val key = arguments?.get("key") as? ByteArray
        val iv = arguments?.get("iv") as? ByteArray
        // Sealing fixes version at 2 so that the version check below passes.
        val version = if (open) arguments?.get("version") as? Int else 2
        val expectedKeys = if (open) setOf("ciphertext", "key", "iv", "version") else setOf("clear", "key", "iv")
        val range = if (open) 16..20_971_536 else 1..20_971_520
        // The argument keys must match exactly, and compareAndSet is checked last so a rejected
        // call never takes the busy flag.
        if (call.method !in setOf("seal", "open") || arguments?.keys != expectedKeys || data == null || key == null || iv == null || data.size !in range || key.size != 32 || iv.size != 12 || version !in setOf(1, 2) || !busy.compareAndSet(false, true)) return result.error("unavailable", "Archive operation unavailable", null)
        // Copy the inputs, then wipe the platform channel buffers immediately.
        val inputData = data.copyOf(); val inputKey = key.copyOf(); val inputIv = iv.copyOf()
        for (owned in listOf(data, key, iv)) owned.fill(0)
        executor.execute {
            try { val output = if (open) BackupArchiveCipher.decrypt(inputData, inputKey, inputIv, version!!) else BackupArchiveCipher.encrypt(inputData, inputKey, inputIv)
                // The output is zeroed and the flag freed even if success throws.
                handler.post { try { result.success(output) } finally { output.fill(0); busy.set(false) } }
            } catch (_: Exception) { handler.post { busy.set(false); result.error("unavailable", "Archive operation unavailable", null) } } finally { inputData.fill(0); inputKey.fill(0); inputIv.fill(0) }
        }
    }
}
