package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route composable for adding a payment to a contract. Passes `null` as the
 * payment id so the screen enters "Add" mode.
 */
internal fun PaymentAddRoute(navController: NavHostController): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
    { _: AnimatedContentScope, backStackEntry: NavBackStackEntry ->
        val contractId = Routes.uuidFrom(backStackEntry.arguments?.getString("contractId"))
        if (contractId != null) {
            val onBack: () -> Unit = navController::popBackStack
            // Order is contract id, then payment id. Both come from Routes.uuidFrom, so swapping
            // them still compiles.
            PaymentEditScreen(contractId, null, onBack)
        }
    }
