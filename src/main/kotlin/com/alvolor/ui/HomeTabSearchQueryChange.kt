/*
 * Adapter that forwards each changed search text to the property list view model.
 */
package com.alvolor.ui

import com.alvolor.viewmodel.PropertyListViewModel

internal class HomeTabSearchQueryChange(private val viewModel: PropertyListViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setSearchQuery(query)
}
