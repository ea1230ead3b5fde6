/*
 * Keeps one encrypted backup payload per id inside a per-binding subdirectory of the root, framing
 * each payload with a 76-byte header of magic, id, SHA-256 and size. Each public call checks the
 * id, resolves the binding directory and runs while holding an exclusive lock on that directory's
 * transfer.lock, so operations on one binding run one at a time. A write goes to a synced
 * temporary file that is then renamed into place, and writing an id that already exists succeeds
 * only with identical bytes. When multipleFiles is false, one pending.bin serves every id of a
 * binding; otherwise each id gets its own file, capped in count and total size. cleanup uses a
 * non-blocking lock to remove stale payloads and leftover temporaries.
 */
package com.alnolia.zelychat

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.security.MessageDigest
import java.util.UUID

class BackupCiphertextFiles(root: File, private val multipleFiles: Boolean = false) {
    private val root = root.canonicalFile
    /**
     * 30 × 1024 × 1024 bytes, the largest payload accepted.
     */
    private val maximum = 31_457_280
    private val partName = Regex("""pending-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\.bin""")
    private val bindingName = Regex("[A-Za-z0-9_.%:-]{1,512}")
    private val magic = "ZBK1".toByteArray(Charsets.US_ASCII)

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun uuid(id: String) {
        require(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(id))
        // The regex accepts only lowercase hex, and the round trip through UUID rejects any form
        // that does not print back the same way.
        require(UUID.fromString(id).toString() == id)
    }

    private fun directory(binding: String): File {
        require(bindingName.matches(binding))
        root.mkdirs()
        require(root.isDirectory)
        val candidate = File(root, binding)
        // Comparing the canonical and absolute paths rejects symlinks and names such as "." or
        // "..", and the parent check keeps the directory a direct child of root.
        require(candidate.canonicalFile == candidate.absoluteFile && candidate.canonicalFile.parentFile == root)
        candidate.mkdirs()
        require(candidate.isDirectory)
        return candidate
    }

    private fun <T> locked(binding: String, operation: (File) -> T): T {
        val directory = directory(binding)
        val lock = File(directory, "transfer.lock")
        require(lock.canonicalFile == lock.absoluteFile)
        // Blocks until no other process holds the lock, and keeps it for the whole operation.
        return RandomAccessFile(lock, "rw").use { file -> file.channel.lock().use { operation(directory) } }
    }

    private fun target(directory: File, id: String): File {
        // In single-file mode every id maps to the same file, so the id stored in the header is
        // what tells them apart, and load rejects a mismatch.
        val file = File(directory, if (multipleFiles) "pending-$id.bin" else "pending.bin")
        require(file.canonicalFile == file.absoluteFile && file.canonicalFile.parentFile == directory)
        return file
    }

    // Header: magic (4) + id (36) + SHA-256 (32) + size (4) = 76 bytes, followed by the payload.
    private fun metadata(file: File, id: String): Map<String, Any>? {
        if (!file.exists()) return null
        // At least 77 bytes, meaning a header plus one payload byte.
        require(file.isFile && file.length() in 77L..(maximum.toLong() + 76L))
        return DataInputStream(file.inputStream()).use { upstream ->
            val magic = ByteArray(4); upstream.readFully(magic)
            require(magic.contentEquals(this.magic))
            val storedId = ByteArray(36); upstream.readFully(storedId)
            require(String(storedId, Charsets.US_ASCII) == id)
            val storedDigest = ByteArray(32); upstream.readFully(storedDigest)
            // The digest is reported as stored and is not checked against the payload here, unlike
            // load.
            val size = upstream.readInt(); require(size in 1..maximum && file.length() == 76L + size)
            mapOf("size" to size, "sha256" to storedDigest.joinToString("") { "%02x".format(it.toInt() and 255) })
        }
    }

    private fun load(file: File, id: String): ByteArray? {
        if (!file.exists()) return null
        require(file.isFile && file.length() in 77L..(maximum.toLong() + 76L))
        return DataInputStream(file.inputStream()).use { upstream ->
            val magic = ByteArray(4)
            upstream.readFully(magic)
            require(magic.contentEquals(this.magic))
            val storedId = ByteArray(36)
            upstream.readFully(storedId)
            require(String(storedId, Charsets.US_ASCII) == id)
            val storedDigest = ByteArray(32)
            upstream.readFully(storedDigest)
            val size = upstream.readInt()
            require(size in 1..maximum && file.length() == 76L + size)
            val bytes = ByteArray(size)
            upstream.readFully(bytes)
            // Rejects any bytes after the declared payload.
            require(upstream.read() == -1)
            // Constant-time comparison against a freshly computed hash catches a corrupted
            // payload.
            require(MessageDigest.isEqual(storedDigest, digest(bytes)))
            bytes
        }
    }

    fun write(binding: String, id: String, bytes: ByteArray): Boolean {
        uuid(id); require(bytes.size in 1..maximum)
        return locked(binding) { directory ->
            val target = target(directory, id)
            if (target.exists()) {
                // Rewriting an id is idempotent: identical bytes return true, different bytes
                // throw, and the copy that was read is zeroed either way.
                val previous = load(target, id)!!; try { require(previous.contentEquals(bytes)) } finally { previous.fill(0) }
                true
            } else {
                if (multipleFiles) {
                    val existing = directory.listFiles()?.toList().orEmpty().filter { partName.matches(it.name) }
                    // At most 50 files may already be pending, so a binding holds no more than 51.
                    require(existing.size < 51)
                    // Existing payload sizes (length minus 76) plus the new payload must stay
                    // within 200 MiB. For example, six 30 MiB files plus another 30 MiB make 210
                    // MiB, which is rejected.
                    require(bytes.size.toLong() + existing.sumOf { require(it.canonicalFile == it.absoluteFile && it.canonicalFile.parentFile == directory && it.isFile && it.length() in 77L..(maximum.toLong() + 76L)); it.length() - 76L } <= 200L * 1024L * 1024L)
                }
                val temporary = File(directory, "incoming-${UUID.randomUUID()}.tmp")
                try {
                    temporary.outputStream().use { out ->
                        DataOutputStream(out).apply {
                            write(magic)
                            write(id.toByteArray(Charsets.US_ASCII))
                            write(digest(bytes))
                            writeInt(bytes.size)
                            write(bytes)
                            flush()
                        }
                        // Forces the data to disk before the rename, so a crash cannot leave a
                        // partly written file under the target name.
                        out.fd.sync()
                    }
                    require(!target.exists() && temporary.renameTo(target))
                } finally { temporary.delete() }
                true
            }
        }
    }

    fun read(binding: String, id: String): ByteArray? {
        uuid(id)
        return locked(binding) { directory -> load(target(directory, id), id) }
    }

    fun describe(binding: String, id: String): Map<String, Any>? {
        uuid(id)
        return locked(binding) { directory -> metadata(target(directory, id), id) }
    }

    fun delete(binding: String, id: String): Boolean {
        uuid(id)
        return locked(binding) { directory ->
            val file = target(directory, id)
            if (file.exists()) {
                // In single-file mode the file is fully verified first, so a stored id that
                // differs or a corrupt file throws instead of being deleted.
                if (multipleFiles) require(file.isFile) else load(file, id)!!.fill(0)
                require(file.delete())
            }
            true
        }
    }

    fun cleanup(now: Long): Int {
        val day = 24L * 60L * 60L * 1000L
        // now is in epoch milliseconds, and requiring at least seven days keeps the cutoff below
        // from going negative.
        require(now >= 7 * day)
        if (!root.isDirectory) return 0
        var removed = 0
        // Scans at most 1000 entries, skipping any that fail the same name and path checks used by
        // directory.
        root.listFiles()?.toList().orEmpty().take(1000).forEach { directory ->
            if (!bindingName.matches(directory.name) || !directory.isDirectory) return@forEach
            if (directory.canonicalFile != directory.absoluteFile || directory.canonicalFile.parentFile != root) return@forEach
            val lockedFile = File(directory, "transfer.lock")
            if (lockedFile.canonicalFile != lockedFile.absoluteFile) return@forEach
            RandomAccessFile(lockedFile, "rw").use { lock ->
                // Directories currently locked by another transfer are skipped.
                val channel = try { lock.channel.tryLock() } catch (_: OverlappingFileLockException) { null } ?: return@use
                channel.use {
                    directory.listFiles()?.toList().orEmpty().take(1024).forEach { file ->
                        val name = when {
                            multipleFiles -> partName.matches(file.name)
                            else -> file.name == "pending.bin"
                        } || Regex("""incoming-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\.tmp""").matches(file.name)
                        if (!name || !file.isFile || file.canonicalFile != file.absoluteFile || file.canonicalFile.parentFile != directory.canonicalFile) return@forEach
                        val modified = file.lastModified()
                        // A lastModified of 0 means the time could not be read, so such files are
                        // kept. Example: with now equal to day 10, only files modified on or
                        // before day 3 are removed.
                        if (modified > 0 && modified <= now - 7L * day && file.delete()) removed += 1
                    }
                }
            }
        }
        return removed
    }
}
