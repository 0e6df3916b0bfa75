/*
 * Draws a home shortcut button that stacks an icon above a small label: a filled AppButton when
 * isPrimary is true, otherwise an AppOutlinedButton.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A home shortcut: brand-filled when primary, outlined otherwise; icon above its label. */
@Composable
fun QuickActionButton(
    label: String,
    icon: ImageVector,
    isPrimary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both branches share this content lambda, so the primary and outlined variants lay out the
    // same way.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null)
            Text(label, fontSize = 12.sp)
        }
    }
    if (isPrimary) AppButton(onClick = onClick, modifier = modifier) { content() }
    else AppOutlinedButton(onClick = onClick, modifier = modifier) { content() }
}
