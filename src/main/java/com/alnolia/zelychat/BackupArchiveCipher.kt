/*
 * Seals and opens backup archives with AES-GCM using a 32-byte key, a 12-byte IV and a 128-bit
 * tag, binding a versioned label as associated data.
 */
package com.alnolia.zelychat

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object BackupArchiveCipher {
    fun decrypt(encrypted: ByteArray, key: ByteArray, iv: ByteArray, version: Int): ByteArray {
        // The ciphertext limits equal the plaintext limits plus the 16-byte tag; a wrong key, IV
        // or version label makes doFinal throw.
        require(encrypted.size in 16..20_971_536 && key.size == 32 && iv.size == 12 && version in 1..2)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("ZeChat:user-history-backup:v${version}".toByteArray(Charsets.UTF_8))
        return cipher.doFinal(encrypted)
    }

    fun encrypt(clear: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        require(clear.size in 1..20_971_520 && key.size == 32 && iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // Encryption always uses the v2 label, while decryption accepts either v1 or v2.
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(clear)
    }
    private const val aad = "ZeChat:user-history-backup:v2"
}
