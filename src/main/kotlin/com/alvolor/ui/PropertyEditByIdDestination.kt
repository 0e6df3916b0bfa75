/*
 * Opens the property editor for the id in the entry's "propertyId" argument, and saving pops back
 * to the previous screen.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PropertyEditByIdDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument or a null from uuidFrom returns early, so nothing is drawn.
        val id = Routes.uuidFrom(entry.arguments?.getString("propertyId")) ?: return
        PropertyEditScreen(propertyId = id, onSaved = { navController.popBackStack() })
    }
}
