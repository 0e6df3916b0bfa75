/*
 * Posts high-priority contract reminders on one channel and opens either a contract deep link or
 * the main activity when tapped. showReminder returns silently when notification permission is
 * missing. Otherwise it calls ensureChannel itself, so callers never need to create the channel
 * first. One optional contract id sets the intent, the PendingIntent request code, the
 * notification id and the tag, which keeps each contract's reminder separate.
 */
package com.alvolor.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alvolor.MainActivity
import com.alvolor.R
import java.util.UUID

object NotificationHelper {
    /**
     * ensureChannel and the builder both use this value, so they refer to the same channel.
     */
    const val CHANNEL_ID = "contract_reminders"
    const val CHANNEL_NAME = "تنبيهات العقود"
    const val NOTIFICATION_ID = 1001

    /**
     * Recreating an existing channel keeps the importance the user chose, so calling this before
     * every post does not reset it.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "تذكيرات تجديد العقود والدفعات المتأخرة"
        }
        manager.createNotificationChannel(channel)
    }

    fun showReminder(
        context: Context,
        title: String,
        message: String,
        contractId: UUID? = null
    ) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        ensureChannel(context)

        val intent = if (contractId != null) {
            // This view intent names no component, so it reaches whichever activity is registered
            // for this URI, with the contract UUID in its text form as the last path segment.
            Intent(Intent.ACTION_VIEW, Uri.parse("myproperties://contract/$contractId")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        } else {
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
        // The request code is the contract id's hash, or 0 without one. With FLAG_UPDATE_CURRENT,
        // a matching earlier PendingIntent is updated instead of duplicated, and FLAG_IMMUTABLE
        // stops the receiving side from altering the intent.
        val pending = PendingIntent.getActivity(
            context,
            contractId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle shows the whole message when expanded, while the collapsed view shows the
        // content text. Auto-cancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // One notification slot per contract, so reminders for different contracts don't replace each other
        val id = if (contractId != null) NOTIFICATION_ID + (contractId.hashCode() % 1000) else NOTIFICATION_ID
        // The remainder keeps the sign of hashCode, so contract ids fall in 2..2000. For example,
        // a hash of -1500 gives 1001 + (-500) = 501. Ids can repeat, so the contract id is also the
        // tag, which keeps each contract's slot its own.
        NotificationManagerCompat.from(context).notify(contractId?.toString(), id, notification)
    }
}
