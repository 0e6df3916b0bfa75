/*
 * Draws a wide card on a horizontal brand gradient, with a caption above one large figure on the
 * left and an eye button on the right that calls onToggleHidden. The card holds no state of its
 * own. The caller decides the value text, including any masking, and amountsHidden only chooses
 * the icon and its description.
 */
package com.alvolor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.ui.theme.BrandDark
import com.alvolor.ui.theme.BrandLight
import com.alvolor.ui.theme.CardShape

/** A brand-gradient card with one big figure, its caption and the show/hide amounts toggle. */
@Composable
fun GradientHeroCard(
    value: String,
    subtitle: String,
    amountsHidden: Boolean,
    onToggleHidden: () -> Unit,
) {
    // The background is drawn with CardShape before the padding, so the gradient covers the padded
    // area and is clipped to the card's corners.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(BrandDark, BrandLight)), CardShape)
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width the button does not need, which keeps the
        // button at the end.
        Column(Modifier.weight(1f)) {
            Text(subtitle, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            Text(value, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        IconButton(onClick = onToggleHidden) {
            // While amounts are hidden, the icon is the crossed-out eye and its content
            // description offers to show the amounts; otherwise it offers to hide them.
            Icon(
                if (amountsHidden) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = if (amountsHidden) "إظهار المبالغ" else "إخفاء المبالغ",
                tint = Color.White,
            )
        }
    }
}
