/*
 * Composable form that creates or edits a property through PropertyEditViewModel. It asks the view
 * model to load the given id, shows the view model's name, location and unit-count flows in text
 * fields, and sends each keystroke back through the matching setter. Saving is left to the view
 * model; the screen watches its saved flag and passes the resulting id to onSaved. Going back
 * calls onSaved with null. The location field can open a map app for the typed text.
 */
package com.alvolor.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.PropertyEditViewModel
import java.util.UUID

@Composable
fun PropertyEditScreen(
    propertyId: UUID?,
    onSaved: (UUID?) -> Unit,
    viewModel: PropertyEditViewModel = viewModel()
) {
    // Each flow is collected with lifecycle awareness, so collection stops while the screen is
    // below the started state.
    val name by viewModel.name.collectAsStateWithLifecycle()
    val linkMap by viewModel.linkMap.collectAsStateWithLifecycle()
    val unitCount by viewModel.unitCount.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()
    val savedPropertyId by viewModel.savedPropertyId.collectAsStateWithLifecycle()

    val context = LocalContext.current

    // Keyed on propertyId, so load runs again only when the id changes, not on every
    // recomposition; a new property passes null.
    LaunchedEffect(propertyId) {
        viewModel.load(propertyId)
    }

    // Runs whenever saved changes but reports only when it becomes true, using the savedPropertyId
    // value read in that same composition.
    LaunchedEffect(saved) {
        if (saved) onSaved(savedPropertyId)
    }

    // Edit mode depends only on whether an id was given; it picks the title and hides the
    // unit-count field.
    val isEdit = propertyId != null
    AppScaffold(
        title = if (isEdit) "تعديل العقار" else "إضافة عقار",
        onBack = { onSaved(null) }
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { viewModel.setName(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("اسم العقار") },
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))

            // The unit count is asked for only when creating, and the hint says 0 creates no
            // units. The raw text goes to setUnitCount, and the number keyboard does not stop
            // other characters from being typed.
            if (!isEdit) {
                OutlinedTextField(
                    value = unitCount,
                    onValueChange = { viewModel.setUnitCount(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("عدد الوحدات") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "سيُنشئ التطبيق هذه الوحدات تلقائيًا (0 = بدون وحدات)",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(12.dp))
            }

            OutlinedTextField(
                value = linkMap,
                onValueChange = { viewModel.setLinkMap(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("الموقع (رابط أو اسم المكان)") },
                trailingIcon = {
                    if (linkMap.isNotBlank()) {
                        IconButton(onClick = {
                            // Links open as they are; any other text is searched as a place name.
                            val mapUri = if (linkMap.startsWith("http") || linkMap.startsWith("geo:")) {
                                Uri.parse(linkMap)
                            } else {
                                // The "http" prefix also matches https links. Any other text, for
                                // example "Main Street", becomes geo:0,0?q=Main%20Street, which
                                // asks the map app to search for that name.
                                Uri.parse("geo:0,0?q=" + Uri.encode(linkMap))
                            }
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, mapUri)) }
                        }) {
                            Icon(Icons.Default.Map, contentDescription = "فتح الخريطة")
                        }
                    }
                },
                singleLine = true
            )

            Spacer(Modifier.height(4.dp))
            Text(
                text = "الصق رابط المشاركة من خرائط جوجل أو اكتب اسم المكان، ثم اضغط أيقونة الخريطة للفتح",
                color = TextSecondary,
                fontSize = 12.sp
            )

            // The error line is shown only while the view model holds a non-null message.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colors.error)
            }

            Spacer(Modifier.height(24.dp))
            // save gets the same id, which is null when creating. Leaving the screen happens
            // through the saved effect, not here.
            AppButton(
                onClick = { viewModel.save(propertyId) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("حفظ")
            }
        }
    }
}
