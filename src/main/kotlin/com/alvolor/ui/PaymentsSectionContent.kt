/*
 * Lays out a payment summary: a row of three equal-width stats, an optional overpayment note, a
 * heading with the payment count, then one PaymentRow per payment or an empty state. Amounts
 * arrive already computed, and the list is read from State, so the caller owns both. Each row's
 * delete callback is a PaymentDeleteRequest built with the shared paymentToDelete holder.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.model.Payment
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import java.util.UUID

@Composable
internal fun PaymentsSectionContent(
    overpaid: Double,
    expected: Double,
    paid: Double,
    outstanding: Double,
    payments: State<List<Payment>>,
    paymentToDelete: MutableState<Payment?>,
    onEditPayment: (UUID) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth()) {
            StatItem("المستحق", formatAmount(expected), TextSecondary, Modifier.weight(1f))
            StatItem("المدفوع", formatAmount(paid), SuccessGreen, Modifier.weight(1f))
            // A positive outstanding amount is shown in red, and zero or a negative amount in
            // green. For example, 150.0 is red and 0.0 is green.
            StatItem(
                "المتبقي", formatAmount(outstanding),
                if (outstanding > 0) DangerRed else SuccessGreen,
                Modifier.weight(1f),
            )
        }
        // Only a positive overpaid value adds the note and its spacer. A value of 0.0 or less
        // skips both.
        if (overpaid > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                "تم الدفع بزيادة ${formatAmount(overpaid)} ر.س — تُحتسب لصالحك في الفترة القادمة",
                color = SuccessGreen, fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "سجل الدفعات (${payments.value.size})",
            color = TextPrimary, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // An empty list shows the empty state, and the forEach below then draws nothing, so the
        // empty state and the rows are never shown together.
        if (payments.value.isEmpty()) {
            EmptyState(Icons.Outlined.DateRange, "لا توجد دفعات بعد", "سجّل أول دفعة لهذا العقد")
        }
        // The edit callback passes only the payment id upward, while the delete request receives
        // the whole payment.
        payments.value.forEach { p ->
            PaymentRow(p, onEdit = { onEditPayment(p.id) }, onDelete = PaymentDeleteRequest(p, paymentToDelete))
        }
    }
}
