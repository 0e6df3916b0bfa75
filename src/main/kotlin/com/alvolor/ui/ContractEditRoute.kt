package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route composable for editing a contract.
 *
 * Reads the contract id from the back stack entry and shows nothing if it is
 * missing or invalid. The screen's callback pops the back stack.
 */
internal fun ContractEditRoute(navController: NavHostController): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
    { _: AnimatedContentScope, backStackEntry: NavBackStackEntry ->
        val contractId = Routes.uuidFrom(backStackEntry.arguments?.getString("contractId"))
        if (contractId != null) {
            // The explicit () -> Unit type selects the no-argument popBackStack overload and
            // discards its Boolean result.
            val onBack: () -> Unit = navController::popBackStack
            // Reached only with a parsed id; a missing or malformed argument composes nothing.
            ContractEditScreen(null, contractId, onBack)
        }
    }
