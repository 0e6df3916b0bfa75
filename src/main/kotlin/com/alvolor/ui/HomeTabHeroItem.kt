/*
 * Renders the home tab's hero card with the projected annual income total, masked when amounts are
 * hidden, and wires its hide toggle to the view model.
 */
package com.alvolor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.alvolor.viewmodel.PropertyListViewModel

internal class HomeTabHeroItem(
    private val viewModel: PropertyListViewModel,
    private val amountsHidden: State<Boolean>,
    private val totalIncome: State<Double>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Both State values are read during composition, so the card recomposes when either
        // changes; while hidden it shows the fixed mask instead of the formatted amount.
        GradientHeroCard(
            value          = if (amountsHidden.value) "••••" else "${formatAmount(totalIncome.value)} ر.س",
            subtitle       = "إجمالي الدخل السنوي المتوقع",
            amountsHidden  = amountsHidden.value,
            onToggleHidden = HomeTabToggleAmountsHidden(viewModel)
        )
    }
}
