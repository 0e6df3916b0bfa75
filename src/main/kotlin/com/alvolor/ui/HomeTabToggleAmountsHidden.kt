/*
 * Adapter that calls the view model's hide-amounts toggle on each click.
 */
package com.alvolor.ui

import com.alvolor.viewmodel.PropertyListViewModel

internal class HomeTabToggleAmountsHidden(private val viewModel: PropertyListViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleAmountsHidden()
}
