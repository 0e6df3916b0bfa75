/*
 * Reads the unitId argument from a back-stack entry and, when an id results, shows the
 * contract-edit screen with back handling tied to the same navigation controller.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Contract-edit destination; shows nothing when the entry carries no valid unit id. */
internal class ContractEditDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // If uuidFrom yields null, the early return leaves this destination empty.
        val id = Routes.uuidFrom(entry.arguments?.getString("unitId"))
            ?: return
        ContractEditScreen(
            id,
            null,
            PopBackStackAction(navController)
        )
    }
}
