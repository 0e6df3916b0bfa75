package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route composable for adding an expense to a property. Always enters "Add"
 * mode (the expense id is `null`).
 */
internal fun ExpenseEditRoute(navController: NavHostController): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
    { _: AnimatedContentScope, backStackEntry: NavBackStackEntry ->
        val propertyId = Routes.uuidFrom(backStackEntry.arguments?.getString("propertyId"))
        if (propertyId != null) {
            // The argument key must match the "propertyId" placeholder, otherwise nothing is
            // composed.
            val onBack: () -> Unit = navController::popBackStack
            // A null expense id forces Add mode; this route cannot open an existing expense.
            ExpenseEditScreen(propertyId, null, onBack)
        }
    }
