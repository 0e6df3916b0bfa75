/*
 * Shows the unit editor for an existing unit, found by the unitId argument, and pops back when
 * done.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class UnitEditRoute(private val navController: NavHostController) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val id = Routes.uuidFrom(backStackEntry.arguments?.getString("unitId"))
            ?: return
        // No property id is passed here, the reverse of the add route.
        UnitEditScreen(
            propertyId = null,
            unitId = id,
            onBack = { navController.popBackStack() },
        )
    }
}
