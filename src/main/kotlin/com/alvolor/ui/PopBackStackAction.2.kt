package com.alvolor.ui

import androidx.navigation.NavHostController

/** Pops the nav back stack; used as the contract-edit screen's close callback. */
internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // The returned flag is ignored; with nothing to pop, nothing happens.
        navController.popBackStack()
    }
}
