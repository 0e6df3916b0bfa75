/*
 * Opens the phone dialer prefilled with the number as a tel: URI, with every space removed first.
 */
package com.alvolor.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class DialPhoneAction(
    private val phone: String,
    private val scope: ColumnScope,
    private val context: Context
): () -> Unit {
    override fun invoke() {
        // Any exception thrown by startActivity is caught and discarded, so a failed launch just
        // does nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}"))
            )
        }
    }
}
