/*
 * Renders a contract's details as a padded column of label–value rows with Arabic labels, using
 * InfoRow for every row except the phone. Optional fields appear only when non-null. The phone row
 * is clickable and hands the number, the enclosing ColumnScope receiver and the Context to
 * DialPhoneAction.
 */
package com.alvolor.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alvolor.model.Contract
import com.alvolor.ui.theme.BrandText
import com.alvolor.ui.theme.TextSecondary

@Composable
internal fun ColumnScope.ContractInfoColumnContent(
    contract: Contract,
    context: Context,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        InfoRow("المستأجر", contract.tenantName)
        // A null phone produces no row at all, so a tenant without a number has nothing to tap.
        contract.tenantPhone?.let { phone ->
            // Tapping the phone row opens the dialer with the tenant's number
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = DialPhoneAction(phone, this@ContractInfoColumnContent, context))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the label take the spare width, which pushes the number and the
                // call icon to the row's far end.
                Text("الهاتف", modifier = Modifier.weight(1f), color = TextSecondary)
                Text(phone, fontWeight = FontWeight.Medium, color = BrandText)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Outlined.Call, contentDescription = "اتصال", tint = BrandText, modifier = Modifier.size(16.dp))
            }
        }
        // A missing ID number or Ejar number is left out rather than shown as a blank row.
        contract.tenantIdNumber?.let { InfoRow("رقم الهوية", it) }
        contract.ejarContractNumber?.let { InfoRow("رقم إيجار", it) }
        // Builds one value string from the formatted amount, the currency suffix and the frequency
        // label in parentheses.
        InfoRow("الإيجار", "${formatAmount(contract.rentAmount)} ر.س (${Labels.paymentFrequency(contract.paymentFrequency)})")
        InfoRow("طريقة الدفع", Labels.paymentMethod(contract.paymentMethod))
        InfoRow("البداية", contract.startDate)
        InfoRow("النهاية", contract.endDate)
    }
}
