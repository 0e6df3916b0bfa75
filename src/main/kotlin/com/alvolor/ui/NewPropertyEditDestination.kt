/*
 * Shows the property editor with no id, to create a property, and decides where to go once it is
 * saved.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class NewPropertyEditDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PropertyEditScreen(
            propertyId = null,
            onSaved = { id ->
                if (id != null) navController.navigate(Routes.propertyDetail(id)) { popUpTo(Routes.MAIN) { inclusive = false } }
                else navController.popBackStack()
            },
        )
    }
}
