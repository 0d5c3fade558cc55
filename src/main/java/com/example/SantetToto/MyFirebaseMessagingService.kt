/*
 * Shows each incoming Firebase Cloud Messaging message as a conversation-style notification that
 * can open as a bubble hosting ChatBubbleActivity. onMessageReceived takes the title and body,
 * falling back to defaults, and hands them to sendBubbleNotification. That method builds the
 * launch PendingIntent, bubble metadata, a Person with a MessagingStyle, and a long-lived
 * shortcut. It creates the "santet" channel if it is missing, then posts. The shortcut is pushed
 * and the channel created before notify(), so the notification's shortcut and channel IDs already
 * exist when it is posted.
 */
package com.example.SantetToto

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // notification is null for data-only messages, so both fields fall back to fixed defaults
        // rather than being null.
        val title = remoteMessage.notification?.title ?: "SantetToto"
        val message = remoteMessage.notification?.body ?: "Pesan baru dari sistem"
        sendBubbleNotification(title, message)
    }

    private fun sendBubbleNotification(title: String, message: String) {
        val intent = Intent(this, ChatBubbleActivity::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
            // CLEAR_TOP reuses an open ChatBubbleActivity instead of stacking copies, and NEW_TASK
            // is needed because a Service has no activity task to start from.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // A bubble's PendingIntent must be mutable. UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent that has the same request code.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        // toInt keeps only the low 32 bits of the millisecond clock, so the ID can be negative.
        // Two messages in the same millisecond share an ID, and the later one replaces the
        // earlier.
        val notificationId = System.currentTimeMillis().toInt()

        // The ID is also the request code, so each notification keeps a PendingIntent, and
        // its title and message extras, of its own.
        val bubbleIntent = PendingIntent.getActivity(
            this, notificationId, intent, pendingFlags
        )

        val icon = IconCompat.createWithResource(this, R.drawable.ic_notification)

        // Bubble metadata (hanya Android 10+)
        val bubble = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The bubble auto-expands when posted, and setSuppressNotification(false) keeps the
            // shade entry alongside it.
            NotificationCompat.BubbleMetadata.Builder()
                .setDesiredHeight(600)
                .setIcon(icon)
                .setIntent(bubbleIntent)
                .setAutoExpandBubble(true)
                .setSuppressNotification(false)
                .build()
        } else null

        // Sender/Person untuk MessagingStyle
        val bot = Person.Builder()
            .setName(title)
            .setImportant(true)
            .build()

        // The same Person is both the style's user and the message sender, so the conversation
        // shows a single participant named by the title.
        val messagingStyle = NotificationCompat.MessagingStyle(bot)
            .addMessage(
                message,
                System.currentTimeMillis(),
                bot
            )

        // From Android 11, a bubble needs a long-lived conversation shortcut
        val shortcut = ShortcutInfoCompat.Builder(this, "santet")
            .setShortLabel("SantetToto")
            .setIntent(Intent(intent).setAction(Intent.ACTION_VIEW))
            .setLongLived(true)
            .setPerson(bot)
            .build()
        // The shortcut ID is fixed, so every message updates one shortcut whose person reflects
        // the latest title.
        ShortcutManagerCompat.pushDynamicShortcut(this, shortcut)

        val builder = NotificationCompat.Builder(this, "santet")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(bubbleIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(messagingStyle)
            .setShortcutInfo(shortcut)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // bubble is null below Android 10, so this guard keeps a null from reaching the
            // builder.
            builder.setBubbleMetadata(bubble)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android 8, the channel must exist before notify() is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val existingChannel = notificationManager.getNotificationChannel("santet")
            // The channel is created only once. Its importance and bubble setting come from that
            // first creation, and later runs never change them.
            if (existingChannel == null) {
                val channel = NotificationChannel(
                    "santet",
                    "Notifikasi SantetToto",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Untuk notifikasi chat SantetToto"
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setAllowBubbles(true)
                }
                notificationManager.createNotificationChannel(channel)
            }
        }

        // areBubblesAllowed() only exists from Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These log calls are diagnostics only. They read the system and channel bubble
            // permissions but do not alter what is posted.
            Log.d("BubbleDebug", "Bubble allowed globally: ${notificationManager.areBubblesAllowed()}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val channel = notificationManager.getNotificationChannel("santet")
            Log.d("BubbleDebug", "Bubble allowed on channel: ${channel?.canBubble()}")
        }

        notificationManager.notify(notificationId, builder.build())
    }
}
