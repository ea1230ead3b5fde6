/*
 * Keeps at most one invitation link taken from a VIEW intent and hands it out once within two
 * minutes. offer accepts only an exact fixed https prefix followed by two UUIDs and a 43-character
 * token joined by colons. take returns the value only while it is under 120,000 ms old, and always
 * clears it.
 */
package com.alnolia.zelychat

import android.content.Intent
import android.os.SystemClock

internal class InvitationLinks {
    private val uuid = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
    private val allowed = Regex("https://chat\\.app\\.example/invitation-appel/#$uuid:$uuid:[A-Za-z0-9_-]{43}")
    private var pending: String? = null
    private var receivedAt = 0L

    fun offer(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val value = intent?.dataString ?: return false
        if (value.length > 512 || !allowed.matches(value)) return false
        pending = value
        // elapsedRealtime does not follow wall-clock changes, so setting the clock cannot change
        // the link's age.
        receivedAt = SystemClock.elapsedRealtime()
        return true
    }

    fun take(): String? {
        val age = SystemClock.elapsedRealtime() - receivedAt
        val value = pending.takeIf { age in 0..120_000 }
        clear()
        return value
    }

    fun clear() {
        pending = null
        receivedAt = 0
    }
}
