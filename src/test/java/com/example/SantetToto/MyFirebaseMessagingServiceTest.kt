/*
 * Checks through Robolectric that MyFirebaseMessagingService turns each incoming push into one
 * posted notification, and that tapping it opens ChatBubbleActivity with that push's text. The
 * push helper hands a RemoteMessage straight to onMessageReceived and returns the notification
 * that appeared. Each test then either reads the channel, shortcut and bubble settings, or fires
 * the content intent and starts the resulting activity.
 */
package com.example.SantetToto

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ShortcutManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    // Delivers a push to the service as FCM would, with its payload in FCM's wire format.
    private fun push(title: String? = null, body: String? = null): Notification {
        val data = Bundle()
        // The three keys mark the bundle as a notification message with a title and body; with no
        // title the bundle stays empty, as in a data-only push.
        if (title != null) {
            data.putString("gcm.n.e", "1")
            data.putString("gcm.n.title", title)
            data.putString("gcm.n.body", body)
        }
        val before = shadowOf(manager).allNotifications
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(data))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // Subtracting the earlier list leaves only what this push added, and single fails unless
        // exactly one notification appeared.
        return (shadowOf(manager).allNotifications - before).single()
    }

    @Test
    fun pushPostsBubbleNotificationOnSantetChannel() {
        val notification = push("Budi", "Besok rapat jam 9")

        assertEquals("santet", notification.channelId)
        assertEquals("Budi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Besok rapat jam 9", notification.extras.getString(Notification.EXTRA_TEXT))
        // A bubble opens the same pending intent as a tap.
        assertEquals(notification.contentIntent, notification.bubbleMetadata!!.intent)
        val shortcut = context.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
        assertEquals(shortcut.id, notification.shortcutId)
        assertTrue(shortcut.isLongLived)
        val channel = manager.getNotificationChannel("santet")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.canBubble())

        val dataOnly = push()
        // A count of two shows that the second push was added beside the first rather than
        // replacing it.
        assertEquals(2, shadowOf(manager).allNotifications.size)
        assertEquals("SantetToto", dataOnly.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pesan baru dari sistem", dataOnly.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tapOpensChatWithItsOwnMessage() {
        val chats = listOf("Budi" to "Besok rapat jam 9", "Sari" to "Oke, sampai nanti")
        val notifications = chats.map { (title, message) -> push(title, message) }

        // Both chats are posted before either is tapped, so each intent must still carry its own
        // extras rather than those of the later push.
        for ((notification, sent) in notifications.zip(chats)) {
            notification.contentIntent.send()
            val chat = Robolectric.buildActivity(
                ChatBubbleActivity::class.java, shadowOf(context).nextStartedActivity
            ).setup().get()
            assertEquals(sent.first, chat.title)
            // ChatBubbleActivity sets a bare TextView as its content view, so that view is the
            // first child of the content frame.
            val content = chat.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
            assertEquals(sent.second, content.text)
        }
    }
}
