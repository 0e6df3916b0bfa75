/*
 * Shows a unit's detail screen for the unit id taken from the back stack entry, routing its
 * callbacks to navigation.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class UnitDetailRoute(private val navController: NavHostController) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without a usable unitId argument nothing is composed.
        val id = Routes.uuidFrom(backStackEntry.arguments?.getString("unitId"))
            ?: return
        UnitDetailScreen(
            unitId = id,
            onBack = { navController.popBackStack() },
            onAddContract = { navController.navigate(Routes.contractAdd(id)) },
            onOpenContract = { contractId -> navController.navigate(Routes.contractDetail(contractId)) },
            onEditContract = { contractId -> navController.navigate(Routes.contractEdit(contractId)) },
        )
    }
}
