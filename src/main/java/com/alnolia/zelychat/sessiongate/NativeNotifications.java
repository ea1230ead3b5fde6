/*
 * Posts and clears system notifications for chat messages and incoming calls, using maps sent over
 * a method channel. Each notification shows only fixed text, and the identifiers travel inside its
 * tap intent. show validates the map exactly, checks that posting is allowed, creates the channel
 * on API 26+, then builds a launch intent whose data URI and extras carry the kind, recipient and
 * event id. Each notification's tag is built from its kind's prefix, the recipient and the event,
 * and cancel relies on that layout to find every notification of one recipient. valid is shared
 * with the plugin, which checks the same identifiers when a tap comes back.
 */
package com.alnolia.zelychat.sessiongate;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.regex.Pattern;

final class NativeNotifications {
    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 layout, so an id written in uppercase, or one
     * with surrounding spaces, fails valid.
     */
    private static final Pattern UUID = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
    );
    private static final String CHANNEL = "zechat.messages.v1";
    private static final String CALL_CHANNEL = "zechat.calls.v1";
    /**
     * Both tag prefixes end in a dot, and cancel adds the recipient plus another dot, so a prefix
     * match covers exactly one recipient's notifications of that kind.
     */
    private static final String PREFIX = "zechat.message.";
    private static final String CALL_PREFIX = "zechat.call.";
    private final Context context;

    NativeNotifications(Context context) {
        this.context = context;
    }

    boolean show(Object value) {
        return show(value, false);
    }

    boolean showCall(Object value) {
        return show(value, true);
    }

    /**
     * Returns false when the system or the user blocks posting, but throws
     * IllegalArgumentException for a malformed map; the plugin turns that exception into an error
     * reply.
     */
    private boolean show(Object value, boolean call) {
        if (!(value instanceof Map)) throw new IllegalArgumentException();
        Map<?, ?> data = (Map<?, ?>) value;
        String kind = call ? "call" : "message";
        // The key count must match exactly: a message map holds kind, event_id and recipient, and
        // a call map also holds timeout_ms, so any extra key is rejected even when the required
        // ones are valid.
        if (data.size() != (call ? 4 : 3)
                || !kind.equals(data.get("kind"))
                || !valid(data.get("event_id"))
                || !valid(data.get("recipient"))) {
            throw new IllegalArgumentException();
        }
        // Messages keep this 180000 ms timeout, and calls replace it with their own value.
        long timeout = 180000L;
        if (call) {
            Object raw = data.get("timeout_ms");
            // Only Integer or Long pass, so a Double such as 30000.0 throws; the value must lie in
            // 1..45000 ms, so 30000 passes and 60000 throws.
            if (!(raw instanceof Integer) && !(raw instanceof Long)) {
                throw new IllegalArgumentException();
            }
            timeout = ((Number) raw).longValue();
            if (timeout <= 0L || timeout > 45000L) throw new IllegalArgumentException();
            // Calls below API 26 are dropped only after validation, so malformed input still
            // throws there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        }
        String channel = call ? CALL_CHANNEL : CHANNEL;

        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Reading the channel back after creating it reports the importance now in force, so a
        // channel the user has switched off stops the post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                channel,
                call ? "Appels ZeChat" : "Messages ZeChat",
                call ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(notificationChannel);
            if (manager.getNotificationChannel(channel).getImportance()
                == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }

        String eventId = (String) data.get("event_id");
        String recipient = (String) data.get("recipient");
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent that resolves to a component there is nothing to open on tap, so
        // nothing is posted.
        if (intent == null || intent.getComponent() == null) return false;
        // The payload carries only identifiers, no sender or message body.
        intent.setAction(context.getPackageName() + ".OPEN_NOTIFICATION");
        intent.setData(new Uri.Builder()
            .scheme("zechat-notification")
            .authority(kind)
            .appendPath(recipient)
            .appendPath(eventId)
            .build());
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("zechat_kind", kind);
        intent.putExtra("zechat_event", eventId);
        intent.putExtra("zechat_recipient", recipient);
        PendingIntent open = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, channel)
            : new Notification.Builder(context);
        builder
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("ZeChat")
            .setContentText(call
                ? "Vous recevez un appel. Ouvrez ZeChat pour répondre."
                : "Vous avez un nouveau message.")
            .setCategory(call ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(open);
        // On API 26+ the notification dismisses itself when the timeout ends, so a call
        // notification disappears with its ringing window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setTimeoutAfter(timeout);
        }

        // The tag is prefix + recipient + "." + eventId, with id 0, for example
        // "zechat.call.<recipient>.<eventId>". Posting the same event again replaces its
        // notification.
        manager.notify(
            (call ? CALL_PREFIX : PREFIX) + recipient + "." + eventId, 0, builder.build());
        return true;
    }

    // Removes every active message and call notification of the recipient.
    void cancel(String recipient) {
        // A malformed recipient throws before any lookup; with no manager there is nothing to
        // remove.
        if (!valid(recipient)) throw new IllegalArgumentException();
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String messagePrefix = PREFIX + recipient + ".";
        String callPrefix = CALL_PREFIX + recipient + ".";
        // The manager lists only this app's active notifications, and each one is matched by tag,
        // so other recipients' messages and calls stay.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String tag = notification.getTag();
            if (tag != null && (tag.startsWith(messagePrefix) || tag.startsWith(callPrefix))) {
                manager.cancel(tag, notification.getId());
            }
        }
    }

    /**
     * Returns false for null or non-String values instead of throwing, so callers can pass raw map
     * entries or intent extras directly.
     */
    static boolean valid(Object value) {
        return value instanceof String && UUID.matcher((String) value).matches();
    }
}
