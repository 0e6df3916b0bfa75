/*
 * Returns the composable for the contract renewal destination: it reads the contractId argument,
 * and only when Routes.uuidFrom yields a non-null id does it show the renewal screen; otherwise
 * the destination renders nothing.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route composable for renewing a contract. The screen's callback pops the
 * back stack.
 */
internal fun ContractRenewRoute(navController: NavHostController): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
    { _: AnimatedContentScope, backStackEntry: NavBackStackEntry ->
        val contractId = Routes.uuidFrom(backStackEntry.arguments?.getString("contractId"))
        if (contractId != null) {
            // The expected type selects the no-argument popBackStack overload, and its Boolean
            // result is discarded.
            val onBack: () -> Unit = navController::popBackStack
            ContractRenewScreen(contractId, onBack)
        }
    }
