/*
 * Draws three tabs that share one selected index: 0 is general, 1 is expenses and 2 is documents.
 * Each tab shows as selected when the state equals its index, and clicking it writes that index.
 */
package com.alvolor.ui

import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class PropertyTabs(private val selectedTab: MutableIntState) {
    @Composable
    operator fun invoke() {
        // Writing the state recomposes every tab that reads intValue, so only one tab is marked
        // selected.
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = { selectedTab.intValue = 0 },
            text = { Text(Strings.PropertyTabGeneral) },
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = { selectedTab.intValue = 1 },
            text = { Text(Strings.PropertyTabExpenses) },
        )
        Tab(
            selected = selectedTab.intValue == 2,
            onClick = { selectedTab.intValue = 2 },
            text = { Text(Strings.PropertyTabDocuments) },
        )
    }
}
