/*
 * Renders a notifications settings section: a bold heading, a smaller hint line, then the
 * notification settings card, which gets the Android context held by the instance.
 */
package com.alvolor.ui

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

/**
 * Implements a composable function type that takes a ColumnScope, so an instance can be passed
 * wherever such a content lambda is expected.
 */
internal class NotificationsSettingsContent(
    private val context: Context
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Lays its items out in its own column with 16 dp padding, separated by 8 dp spacers.
        Column(modifier = Modifier.padding(16.dp)) {
            Text("تفضيلات الإشعارات", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            Text("تحكم في التذكيرات التي تصلك:", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            NotificationSettingsCard(context = context)
        }
    }
}
