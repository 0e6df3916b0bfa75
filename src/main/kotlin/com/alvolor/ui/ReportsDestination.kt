/*
 * Renders the reports screen for a navigation entry, and its back action pops one entry off the
 * back stack.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ReportsDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ReportsScreen(onBack = { navController.popBackStack() })
    }
}
