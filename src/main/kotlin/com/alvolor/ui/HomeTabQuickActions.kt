/*
 * Lays out the home tab's row of three quick-action buttons for adding a property, adding a unit
 * and recording a payment. The first calls the given callback directly. The other two use small
 * handler classes that set shared MutableState flags to show the unit picker or, after a contracts
 * refresh, the payment contract picker.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvolor.viewmodel.ContractsViewModel

internal class HomeTabQuickActions(
    private val onAddProperty: () -> Unit,
    private val addUnitPickerVisible: MutableState<Boolean>,
    private val contractsViewModel: ContractsViewModel,
    private val paymentContractPickerVisible: MutableState<Boolean>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Puts 20dp of space above the row.
        Spacer(modifier = Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Each button has weight 1f, so the buttons split the width left after two 12dp gaps
            // equally: a 360dp row gives (360 − 24) / 3 = 112dp each.
            QuickActionButton(
                label    = "إضافة عقار",
                icon     = Icons.Outlined.Add,
                isPrimary = true,
                onClick  = onAddProperty,
                modifier = Modifier.weight(1f)
            )
            QuickActionButton(
                label    = "إضافة وحدة",
                icon     = Icons.Outlined.Home,
                isPrimary = false,
                onClick  = remember { HomeTabOpenUnitPicker(addUnitPickerVisible) },
                modifier = Modifier.weight(1f)
            )
            QuickActionButton(
                label    = "تسجيل دفعة",
                icon     = Icons.Outlined.DateRange,
                isPrimary = false,
                onClick  = HomeTabOpenPaymentPicker(contractsViewModel, paymentContractPickerVisible),
                modifier = Modifier.weight(1f)
            )
        }
    }
}
