/*
 * Shared building blocks for the Arabic-language screens: helpers that turn amounts and signed day
 * counts into text, and composables that wrap Material widgets in the app's brand colours, shapes
 * and paddings. Read-only pickers (dates, dropdowns) are drawn as an OutlinedTextField with a
 * clickable Box laid over it through matchParentSize, so a tap lands on the overlay and opens a
 * dialog or menu instead of focusing the field. Screens pass data and callbacks in. The
 * composables keep no app data, only local UI state such as whether a dropdown is open or whether
 * an entry animation has run.
 */
package com.alvolor.ui

import android.app.DatePickerDialog
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.model.ContractStatus
import com.alvolor.model.Payment
import com.alvolor.ui.theme.AlertBg
import com.alvolor.ui.theme.AlertBorder
import com.alvolor.ui.theme.AlertText
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.BadgeActiveBg
import com.alvolor.ui.theme.BadgeActiveText
import com.alvolor.ui.theme.BadgeExpiredBg
import com.alvolor.ui.theme.BadgeExpiredText
import com.alvolor.ui.theme.BadgeShape
import com.alvolor.ui.theme.BadgeUpcomingBg
import com.alvolor.ui.theme.BadgeUpcomingText
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.ButtonShape
import com.alvolor.ui.theme.CardShape
import com.alvolor.ui.theme.CardSurface
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.InputShape
import com.alvolor.ui.theme.LightDivider
import com.alvolor.ui.theme.NeutralGray
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

/**
 * Arabic tab titles for the property screens: general, expenses and documents. As const vals they
 * are inlined at each use.
 */
object Strings {
    const val PropertyTabGeneral = "عام"
    const val PropertyTabExpenses = "المصروفات"
    const val PropertyTabDocuments = "المستندات"
}

/**
 * Grouping commas, at most two decimals and no trailing zeros: 1234.567 gives "1,234.57", 1000.0
 * gives "1,000" and -50.0 gives "-50". US symbols keep ASCII digits and the '.' separator even
 * when the device locale is Arabic.
 */
fun formatAmount(amount: Double): String =
    DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(amount)

/**
 * days is the signed day count from BusinessRules.calculateDaysRemaining; only its magnitude is
 * shown, the status decides the wording. Null gives an empty text.
 */
fun daysText(status: ContractStatus, days: Long?): String {
    if (days == null) return ""
    // Both negative cases become positive here: an UPCOMING contract with -5 reads "starts in 5
    // days", and an EXPIRED one with -3 reads "ended 3 days ago".
    val n = abs(days)
    // This when is used as an expression, so it must cover every ContractStatus value. A new
    // status will not compile until it is given a wording here.
    return when (status) {
        ContractStatus.UPCOMING -> "يبدأ بعد $n يوم"
        ContractStatus.ACTIVE -> "متبقي $n يوم"
        ContractStatus.EXPIRED -> "منتهي منذ $n يوم"
    }
}

@Composable
fun AppScaffold(
    title: String,
    onBack: () -> Unit,
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Flat brand-coloured top bar with a back arrow. The arrow is auto-mirrored, so it points the
    // right way in the right-to-left layout. Callers must apply the padding passed to content, or
    // their content is drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "رجوع") }
                },
                backgroundColor = Brand,
                contentColor = Color.White,
                elevation = 0.dp,
            )
        },
        floatingActionButton = floatingActionButton,
        backgroundColor = AppBackground,
        content = content,
    )
}

@Composable
fun AppButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.buttonColors(backgroundColor = Brand, contentColor = Color.White),
    content: @Composable RowScope.() -> Unit,
) {
    // The default colours are brand on white. Callers pass their own colours for destructive
    // actions, as the contract screen does with red for delete.
    Button(onClick = onClick, modifier = modifier, shape = ButtonShape, colors = colors, content = content)
}

@Composable
fun AppOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The same shape as AppButton, but with a 1dp brand border and brand text on a transparent
    // background, for secondary actions.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = ButtonShape,
        border = BorderStroke(1.dp, Brand),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Brand),
        content = content,
    )
}

/**
 * Shows an ISO yyyy-MM-dd date read-only; a tap opens the platform date picker, which cannot go
 * below minDate, and the picked day comes back as yyyy-MM-dd.
 */
@Composable
fun AppDateField(
    label: String,
    isoDate: String,
    onDateSelected: (String) -> Unit,
    minDate: LocalDate? = null,
) {
    val context = LocalContext.current
    // The field shows isoDate exactly as given and ignores typing. A new value only arrives
    // through onDateSelected, so the caller must store it and recompose with the new isoDate.
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = isoDate,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Outlined.DateRange, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // This overlay covers the whole field and takes the tap. Without it the read-only text
        // field would take focus and no picker would open.
        Box(
            Modifier
                .matchParentSize()
                .clickable {
                    // The picker opens on the shown date. If the text does not parse as a date, it
                    // opens on today instead.
                    val initial = runCatching { LocalDate.parse(isoDate) }.getOrNull() ?: LocalDate.now()
                    // A new dialog is built on each tap from the current isoDate, so it always
                    // starts from the latest value.
                    val dialog = DatePickerDialog(
                        context,
                        { _, year, month, day ->
                            onDateSelected(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
                        },
                        initial.year,
                        initial.monthValue - 1,
                        initial.dayOfMonth,
                    )
                    minDate?.let {
                        // minDate becomes epoch milliseconds at the start of that day in the
                        // device time zone, so the minimum day itself can still be picked.
                        dialog.datePicker.minDate = it.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    }
                    dialog.show()
                }
        )
    }
}

@Composable
fun <T> EnumDropdown(
    label: String,
    selected: T,
    options: List<T>,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open flag is remembered per call site and survives recomposition. It does not survive
    // leaving the screen.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedTextField(
            value = optionLabel(selected),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Outlined.ArrowDropDown, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // A tap anywhere on the field opens the menu. The DropdownMenu anchors to this Box, so it
        // drops below the field.
        Box(Modifier.matchParentSize().clickable { expanded = true })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each option is labelled with the same optionLabel used for the field. The field
            // itself shows only the selected value passed in, so the caller must update selected
            // when onSelect fires.
            options.forEach { option ->
                DropdownMenuItem(onClick = {
                    expanded = false
                    onSelect(option)
                }) { Text(optionLabel(option)) }
            }
        }
    }
}

@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = modifier, shape = CardShape, backgroundColor = CardSurface, elevation = 1.dp) {
        // The inner padding keeps text and controls clear of the 24dp rounded corners.
        Column(Modifier.padding(16.dp), content = content)
    }
}

@Composable
fun SectionHeader(label: String, value: String) {
    // A small grey label above a larger bold value, indented to line up with the cards' content.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(label, color = TextSecondary, fontSize = 12.sp)
        Text(value, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun InfoRow(label: String, value: String) {
    // The label's weight of 1 takes all spare width, which pushes the value to the row's far end.
    // In the right-to-left layout that is the left edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = TextSecondary)
        Text(value, color = TextPrimary, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun StatItem(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // A label above a bold value drawn in the caller's colour, centred. Callers can give it a
    // weight in a Row to share the width.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = TextSecondary, fontSize = 12.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun StatusBadge(status: ContractStatus) {
    // Each status has its own background and text colour pair. An exhaustive when means a new
    // status must be given colours before the code compiles.
    val (bg, fg) = when (status) {
        ContractStatus.ACTIVE -> BadgeActiveBg to BadgeActiveText
        ContractStatus.EXPIRED -> BadgeExpiredBg to BadgeExpiredText
        ContractStatus.UPCOMING -> BadgeUpcomingBg to BadgeUpcomingText
    }
    // The background is clipped to BadgeShape and drawn before the padding, so the coloured shape
    // surrounds the text with 10dp on each side and 4dp above and below.
    Text(
        Labels.contractStatus(status),
        modifier = Modifier.background(bg, BadgeShape).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun EmptyState(icon: ImageVector, title: String, supportingText: String) {
    // A grey icon, a title and a hint, centred, for sections with no items yet. The icon has no
    // content description because the title already says it.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = NeutralGray, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(8.dp))
        Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(supportingText, color = TextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun RowActions(onEdit: () -> Unit, onDelete: () -> Unit) {
    // Edit is tinted with the brand colour and delete with the danger red. The content
    // descriptions give screen readers Arabic labels for each button.
    Row {
        IconButton(onClick = onEdit) { Icon(Icons.Outlined.Edit, contentDescription = "تعديل", tint = Brand) }
        IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, contentDescription = "حذف", tint = DangerRed) }
    }
}

@Composable
fun PaymentRow(payment: Payment, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The amount is shown with the riyal abbreviation after it. Notes appear only when
            // they are present and not blank, so empty notes leave no gap.
            Text("${formatAmount(payment.amount)} ر.س", color = TextPrimary, fontWeight = FontWeight.SemiBold)
            Text(payment.date, color = TextSecondary, fontSize = 12.sp)
            payment.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
        }
        RowActions(onEdit = onEdit, onDelete = onDelete)
    }
}

/** A yes/no confirmation, e.g. before a delete; tapping outside counts as no. */
@Composable
fun ConfirmDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Neither button closes the dialog by itself. The caller's onConfirm and onDismiss must clear
    // the state that shows it, as the delete actions do by setting their pending item to null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("تأكيد", color = DangerRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

@Composable
fun ColorIcon(icon: ImageVector, tint: Color) {
    // A 44dp circle filled with the tint at 12% opacity, with the icon in the full tint on top.
    Box(
        Modifier.size(44.dp).background(tint.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, tint = tint) }
}

@Composable
fun AppearingItem(content: @Composable () -> Unit) {
    // The state starts hidden with its target set to visible, so the fade-in and slide play once
    // when the item first enters composition. remember keeps the animation from replaying on
    // recomposition.
    val state = remember { MutableTransitionState(false).apply { targetState = true } }
    // The slide starts a quarter of the item's own height below its final place. For a 200px item
    // that is 50px.
    AnimatedVisibility(visibleState = state, enter = fadeIn() + slideInVertically { it / 4 }) {
        content()
    }
}

@Composable
fun InfoCard(title: String) {
    // A bordered, unelevated note in the alert colours, used for warnings inside forms and
    // details.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = InputShape,
        backgroundColor = AlertBg,
        border = BorderStroke(1.dp, AlertBorder),
        elevation = 0.dp,
    ) {
        Text(title, modifier = Modifier.padding(12.dp), color = AlertText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun Table(columnWeights: List<Float>, rows: List<List<String>>) {
    // Rows are separated by dividers, and none is drawn before the first row. In every row the
    // first cell is grey, like a label, and the rest use the primary text colour.
    Column(Modifier.fillMaxWidth()) {
        rows.forEachIndexed { i, row ->
            if (i > 0) Divider(color = LightDivider)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                // A column with no weight gets 1f. With weights [2f, 1f] and three cells the
                // widths split 2:1:1. A row with fewer cells shares the whole width among the
                // cells it has.
                row.forEachIndexed { j, cell ->
                    Text(
                        cell,
                        modifier = Modifier.weight(columnWeights.getOrElse(j) { 1f }),
                        color = if (j == 0) TextSecondary else TextPrimary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
