/*
 * Pairs a navigation entry's text label with its vector icon.
 */
package com.alvolor.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val label: String, val icon: ImageVector)
