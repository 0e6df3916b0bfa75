/*
 * Renders the help entry on the More tab: a bold heading, a secondary description of choosing the
 * first save location, changing it later and backup details, and a text button. They are stacked
 * from the start edge inside 16dp padding with 8dp gaps. Tapping the button runs the onOpenHelp
 * callback passed in at construction; this section shows no help content itself.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

class MoreTabHelpSection(private val onOpenHelp: () -> Unit) {
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "كيفية الاستخدام", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(text = "شرح خطوة بخطوة لاختيار مكان الحفظ الأول، والتغيير لاحقًا، وتفاصيل النسخة الاحتياطية.", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // onClick takes the stored callback directly, so each tap calls it once and adds no
            // state of its own.
            TextButton(onClick = onOpenHelp, content = { Text("عرض الشرح") })
        }
    }
}
