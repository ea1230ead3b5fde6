/*
 * Returns null unchanged, or a non-empty string of at most 2048 UTF-8 bytes; anything else makes
 * require throw.
 */
package com.alnolia.zelychat

object ContactQrPayload {
    fun checked(raw: String?): String? {
        require(
            raw == null ||
                raw.isNotEmpty() &&
                    raw.toByteArray(Charsets.UTF_8).size <= 2_048
        ) { "QR payload invalid" }
        return raw
    }
}
