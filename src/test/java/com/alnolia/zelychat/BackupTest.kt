/*
 * Checks the backup channels. Two file stores keep encrypted history envelopes for a binding: the
 * transfer store holds one pending file, and the set store holds one file per id. A third channel
 * seals and opens archive bytes with a caller's key, IV and version. The envelope helper builds
 * the JSON these stores accept, and tests change its version or add keys to show what gets
 * refused. The files helper sends binding, id and bytes in one map and awaits the reply.
 */
package com.alnolia.zelychat

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val activity = Host.start().get()

    /**
     * Defaults to version 2; extra is spliced in just before the closing brace to add keys, and
     * the IV is 12 bytes, the ciphertext 40.
     */
    private fun envelope(version: Int = 2, extra: String = "") = ("{\"format\":\"zely-history\",\"version\":$version," +
        "\"iv\":\"${Base64.encodeToString(ByteArray(12) { 3 }, Base64.NO_WRAP)}\"," +
        "\"ciphertext\":\"${Base64.encodeToString(ByteArray(40) { it.toByte() }, Base64.NO_WRAP)}\"$extra}").toByteArray()

    /**
     * bytes defaults to null, so read, describe and delete send a null bytes entry along with
     * binding and id.
     */
    private fun files(channel: String, method: String, id: String, bytes: ByteArray? = null) =
        activity.call(channel, method, mapOf("binding" to "owner.1", "id" to id, "bytes" to bytes)).await()

    @Test
    fun transferFileIsWrittenReadDescribedAndDeleted() {
        val id = UUID.randomUUID().toString()
        val bytes = envelope()
        assertEquals(true, files("backup-transfer-files", "write", id, bytes).value)
        assertArrayEquals(bytes, files("backup-transfer-files", "read", id).value as ByteArray)
        // Lowercase hex SHA-256 of the envelope, two digits per byte, as describe reports it.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(mapOf("size" to bytes.size, "sha256" to sha), files("backup-transfer-files", "describe", id).value)
        assertEquals(true, files("backup-transfer-files", "delete", id).value)
        // Once deleted, the id reads as null rather than as an error.
        assertNull(files("backup-transfer-files", "read", id).value)
    }

    @Test
    fun backupSetKeepsSeveralPartsAndCleanupRemovesOnlyOldOnes() {
        val old = UUID.randomUUID().toString()
        val fresh = UUID.randomUUID().toString()
        // Two ids written into the set are both kept, each in its own file.
        assertEquals(true, files("backup-set-files", "write", old, envelope(1)).value)
        assertEquals(true, files("backup-set-files", "write", fresh, envelope(2)).value)
        assertArrayEquals(envelope(1), files("backup-set-files", "read", old).value as ByteArray)
        val folder = File(activity.noBackupFilesDir, "personal-backup-set-transfers/owner.1")
        // Backdates the old id's file, named pending-<id>.bin, by eight days, so that only it
        // counts as old.
        File(folder, "pending-$old.bin").setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        // cleanup takes no arguments and answers the number of files it removed: one here, because
        // the fresh file keeps its current time.
        assertEquals(1, activity.call("backup-set-files", "cleanup").await().value)
        assertNull(files("backup-set-files", "describe", old).value)
        assertArrayEquals(envelope(2), files("backup-set-files", "read", fresh).value as ByteArray)
    }

    @Test
    fun invalidEnvelopesAndAlteredFilesAreRefused() {
        val id = UUID.randomUUID().toString()
        // Version 3 is refused with unavailable.
        assertEquals("unavailable", files("backup-transfer-files", "write", id, envelope(3)).code)
        // An envelope with an unknown key is refused too.
        assertEquals("unavailable", files("backup-transfer-files", "write", id, envelope(extra = ",\"x\":1")).code)
        // A malformed id is refused with invalid, even though no bytes are sent.
        assertEquals("invalid", files("backup-transfer-files", "write", "not-a-uuid").code)
        // The uppercase form of a valid id gets unavailable, not invalid, so ids are only accepted
        // in lowercase.
        assertEquals("unavailable", files("backup-transfer-files", "write", id.uppercase(), envelope()).code)
        assertEquals(true, files("backup-transfer-files", "write", id, envelope()).value)
        val stored = File(activity.noBackupFilesDir, "personal-backup-transfers/owner.1/pending.bin")
        // Raising the second-to-last byte of the stored file by one makes the next read fail with
        // unavailable, so the stored bytes are checked when read.
        stored.writeBytes(stored.readBytes().also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() })
        assertEquals("unavailable", files("backup-transfer-files", "read", id).code)
    }

    @Test
    fun archiveIsSealedAndOpenedOnlyWithItsKeyAndVersion() {
        // A 32-byte key and a 12-byte IV are used; copies are sent on each call so the test's own
        // arrays stay as they are, whatever the host does with the ones it receives.
        val key = ByteArray(32) { 9 }
        val iv = ByteArray(12) { 4 }
        val sealed = activity.call("backup-archive-crypto", "seal",
            mapOf("clear" to "historique".toByteArray(), "key" to key.copyOf(), "iv" to iv.copyOf())).await().value as ByteArray
        // open sends the sealed bytes with a key, the same IV and a version, and waits for the
        // reply.
        fun open(key: ByteArray, version: Int) = activity.call("backup-archive-crypto", "open",
            mapOf("ciphertext" to sealed.copyOf(), "key" to key, "iv" to iv.copyOf(), "version" to version)).await()
        assertArrayEquals("historique".toByteArray(), open(key.copyOf(), 2).value as ByteArray)
        // With the right key and version 2, opening returns the clear bytes; a different key, or
        // version 1 with the right key, answers unavailable.
        assertEquals("unavailable", open(ByteArray(32) { 8 }, 2).code)
        assertEquals("unavailable", open(key.copyOf(), 1).code)
    }
}
