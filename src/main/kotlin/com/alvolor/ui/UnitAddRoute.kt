/*
 * Shows the unit editor in add mode for the property whose id comes from the back stack entry.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class UnitAddRoute(private val navController: NavHostController) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val id = Routes.uuidFrom(backStackEntry.arguments?.getString("propertyId"))
            ?: return
        // A property id with a null unit id is the add mode; going back pops this entry.
        UnitEditScreen(
            propertyId = id,
            unitId = null,
            onBack = { navController.popBackStack() },
        )
    }
}
