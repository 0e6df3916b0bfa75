package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route composable for the contract detail screen.
 *
 * Editing, adding a payment and renewing navigate to their routes for the
 * given contract; going back pops the back stack.
 */
internal fun ContractDetailRoute(navController: NavHostController): @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
    { _: AnimatedContentScope, backStackEntry: NavBackStackEntry ->
        val contractId = Routes.uuidFrom(backStackEntry.arguments?.getString("contractId"))
        if (contractId != null) {
            // Typed as () -> Unit so the reference resolves to the no-argument popBackStack and
            // drops its Boolean.
            val onBack: () -> Unit = navController::popBackStack
            // The callbacks navigate with the id the screen hands back (cid), not this route's
            // contractId; navigate pushes, so back returns here.
            ContractDetailScreen(
                contractId = contractId,
                onBack = onBack,
                onEditContract = { cid -> navController.navigate(Routes.contractEdit(cid)) },
                onAddPayment = { cid -> navController.navigate(Routes.paymentAdd(cid)) },
                onRenewContract = { cid -> navController.navigate(Routes.contractRenew(cid)) },
                onEditPayment = { pid -> navController.navigate(Routes.paymentEdit(pid)) },
            )
        }
    }
