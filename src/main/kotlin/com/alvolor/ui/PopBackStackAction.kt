package com.alvolor.ui

import androidx.navigation.NavHostController

/** Callback that pops the back stack of [navController]. */
internal class PopBackStackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // The Boolean result is ignored, even when nothing was popped.
        navController.popBackStack()
    }
}
