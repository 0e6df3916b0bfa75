/*
 * Shows onboarding, marks it finished through the application's storage manager, then returns to
 * main whether or not main is already on the back stack.
 */
package com.alvolor.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alvolor.MyPropertiesApplication

class OnboardingDestination(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Onboarding opened on top of "main" rather than as the start screen
        val fromSettings = navController.previousBackStackEntry?.destination?.route == Routes.MAIN
        OnboardingScreen(
            onDone = {
                val app = context.applicationContext as MyPropertiesApplication
                app.storageManager.markOnboardingDone()
                val popped = navController.popBackStack(Routes.MAIN, inclusive = false)
                if (!popped) {
                    // Main is pushed and onboarding removed, so pressing back does not reopen
                    // onboarding.
                    navController.navigate(Routes.MAIN) { popUpTo(Routes.ONBOARDING) { inclusive = true } }
                }
            },
            canGoBack = fromSettings,
        )
    }
}
