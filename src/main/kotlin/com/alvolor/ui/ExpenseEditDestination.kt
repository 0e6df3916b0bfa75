/*
 * Opens the expense editor for the id in the entry's "expenseId" argument, and finishing pops back
 * to the previous screen.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ExpenseEditDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // When the argument is absent or uuidFrom yields null, the composable returns early and
        // draws nothing.
        val id = Routes.uuidFrom(entry.arguments?.getString("expenseId")) ?: return
        ExpenseEditScreen(null, expenseId = id, onDone = { navController.popBackStack() })
    }
}
