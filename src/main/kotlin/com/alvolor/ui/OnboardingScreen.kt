/*
 * Shows a storage onboarding screen that lets the user pick a folder through the system
 * document-tree picker. The screen reads the app's storage manager once to seed a local flag. The
 * picker result updates that flag, which switches the view between a pick button and a
 * confirmation row. Both the back arrow and the bottom button call the same onDone callback, so
 * leaving the screen never depends on a folder being chosen.
 */
package com.alvolor.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.MyPropertiesApplication
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

/**
 * Explains in five steps how the app stores its data, then lets the user
 * pick a storage folder and continue.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit, canGoBack: Boolean) {
    val context = LocalContext.current
    // The cast requires the process Application to be MyPropertiesApplication, or it throws
    // ClassCastException; the storage manager shared through it is the single source of folder
    // state.
    val app = context.applicationContext as MyPropertiesApplication
    val storageManager = app.storageManager
    // hasFolder() is read only on the first composition, because remember keeps the value;
    // afterwards the flag changes only through the picker callback below, not through any later
    // change inside the storage manager.
    var folderChosen by remember { mutableStateOf(storageManager.hasFolder()) }

    // OpenDocumentTree hands back null when the user cancels, and that leaves the flag unchanged.
    // Otherwise the flag takes whatever setFolder returns, so a failed save keeps the pick button
    // visible.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { uri: Uri? ->
        uri?.let { folderChosen = storageManager.setFolder(it) }
    }

    Column(Modifier.fillMaxSize()) {
        // The back arrow appears only when canGoBack is true and calls onDone, the same exit as
        // the bottom button.
        TopAppBar(
            title = {},
            navigationIcon = {
                if (canGoBack) IconButton(onClick = onDone) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
            },
            backgroundColor = Brand,
            contentColor = Color.White,
            elevation = 0.dp,
        )
        Scaffold(backgroundColor = AppBackground) {
            // Modifier order matters: the Scaffold's inner padding is applied outside the scroll
            // container, while the 16.dp padding sits inside it and scrolls with the content.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(it)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                Text("مرحبًا بك في عقاراتي 👋", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("في ٥ خطوات بسيطة، بدون أي حسابات إضافية أو إعدادات معقدة.", color = TextSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(20.dp))

                StepCard(1, "اختر مكان الحفظ", "اضغط «اختيار مكان الحفظ» واختر مجلدًا. إن أردت نسخة سحابية تلقائية اختر «Google Drive» من قائمة المواقع في المنتقي.")
                Spacer(Modifier.height(12.dp))
                StepCard(2, "لا حاجة لتسجيل دخول إضافي", "أي حساب Drive يظهر في القائمة هو الحساب المسجّل على جهازك أصلًا.")
                Spacer(Modifier.height(12.dp))
                StepCard(3, "حفظ تلقائي بعد كل تعديل", "التطبيق يحفظ نسخة Excel تلقائيًا بعد كل تعديل، ويمكنك الحفظ يدويًا في أي وقت.")
                Spacer(Modifier.height(12.dp))
                StepCard(4, "تغيير مكان الحفظ لاحقًا", "من «المزيد ← الحفظ والنسخ الاحتياطي ← تغيير مكان الحفظ».")
                Spacer(Modifier.height(12.dp))
                StepCard(5, "خصوصيتك كاملة", "بياناتك تبقى داخل Drive الخاص بك فقط — لا يصل إليها التطبيق أو أي طرف آخر.")
                Spacer(Modifier.height(24.dp))

                // Once a folder is chosen the pick button is removed, so it cannot be pressed
                // again from this screen until the flag is reset by a new composition.
                if (folderChosen) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(12.dp).background(SuccessGreen, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text("تم اختيار مكان الحفظ ✓", color = TextPrimary, fontWeight = FontWeight.Medium)
                    }
                } else {
                    // The click handler is built from the launcher by OpenFolderPicker, so the
                    // result always comes back through the callback above.
                    AppButton(
                        onClick = OpenFolderPicker(folderPickerLauncher),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Brand),
                    ) {
                        Text("اختيار مكان الحفظ")
                    }
                    Spacer(Modifier.height(8.dp))
                    // The hint matches the code: the continue button below is not gated on
                    // folderChosen.
                    Text("يمكنك المتابعة الآن واختيار مكان الحفظ لاحقًا من شاشة «المزيد».", color = TextSecondary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(24.dp))
                // The label depends on canGoBack, which distinguishes a reopened screen from the
                // first run, but the action is onDone in both cases.
                AppButton(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Brand),
                ) { Text(if (canGoBack) "تم" else "متابعة") }
            }
        }
    }
}

/**
 * Each card draws a circular badge with the step number on a 12% alpha brand tint, beside a title
 * and a smaller body text.
 */
@Composable
private fun StepCard(number: Int, title: String, body: String) {
    SectionCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp)) {
            Box(
                Modifier.size(34.dp).background(Brand.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("$number", color = Brand, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 34.dp badge and 12.dp
            // spacer, so long bodies wrap instead of pushing the row past the card.
            Column(Modifier.weight(1f)) {
                Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(body, color = TextSecondary, fontSize = 12.sp, lineHeight = 19.sp)
            }
        }
    }
}
