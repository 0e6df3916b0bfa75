/*
 * Turns each SyncUiState into a small white indicator for the top bar: a 20 dp spinner while
 * syncing, a tick on success, a warning icon on error, and nothing when idle.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alvolor.viewmodel.SyncUiState

/** The top bar's save state: a spinner while saving, a tick or a warning after; nothing when idle. */
@Composable
fun SyncStatusBadge(state: SyncUiState) {
    // Success and Error are matched with is, so any instance of them counts, while Idle and
    // Syncing are compared as single values. Idle draws nothing and takes no space.
    when (state) {
        SyncUiState.Idle -> Unit
        SyncUiState.Syncing -> CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        is SyncUiState.Success -> Icon(Icons.Outlined.CheckCircle, contentDescription = "تم الحفظ", tint = Color.White)
        is SyncUiState.Error -> Icon(Icons.Outlined.ErrorOutline, contentDescription = "تعذر الحفظ", tint = Color.White)
    }
}
