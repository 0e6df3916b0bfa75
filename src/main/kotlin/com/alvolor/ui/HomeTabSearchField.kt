/*
 * Renders a search field for a lazy list: a 20 dp spacer, then a single-line outlined text field.
 * The text shown comes from the shared searchQuery state, and edits go to a
 * HomeTabSearchQueryChange built around the view model. The field therefore only shows new text
 * once something updates that state.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.PropertyListViewModel

/**
 * Keeps the view model and the query state given by the caller. This class reads the state but
 * never writes it.
 */
internal class HomeTabSearchField(
    private val viewModel: PropertyListViewModel,
    private val searchQuery: State<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The spacer is emitted before the field, so the gap sits above it.
        Spacer(modifier = Modifier.height(20.dp))
        // Reading the state here makes this item recompose when the query changes.
        val query by searchQuery
        // A new HomeTabSearchQueryChange is created on each recomposition. The placeholder shows
        // only while query is empty, and the icon has no content description.
        OutlinedTextField(
            value          = query,
            onValueChange  = HomeTabSearchQueryChange(viewModel),
            modifier       = Modifier.fillMaxWidth(),
            placeholder    = { Text("بحث عن عقار أو وحدة...", color = TextSecondary, fontSize = 14.sp) },
            leadingIcon    = { Icon(Icons.Outlined.Search, contentDescription = null, tint = TextSecondary) },
            singleLine     = true,
            colors         = TextFieldDefaults.outlinedTextFieldColors(
                placeholderColor    = TextSecondary,
            )
        )
    }
}
