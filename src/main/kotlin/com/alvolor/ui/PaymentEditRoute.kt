package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route composable for editing an existing payment. Only the payment id is
 * passed; the contract id is `null`.
 */
internal fun PaymentEditRoute(navController: NavHostController): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
    { _: AnimatedContentScope, backStackEntry: NavBackStackEntry ->
        val paymentId = Routes.uuidFrom(backStackEntry.arguments?.getString("paymentId"))
        if (paymentId != null) {
            // The argument key must match the "paymentId" placeholder in this route's pattern, or
            // uuidFrom gets null.
            val onBack: () -> Unit = navController::popBackStack
            // The contract id is null here; the payment id goes in the second position.
            PaymentEditScreen(null, paymentId, onBack)
        }
    }
