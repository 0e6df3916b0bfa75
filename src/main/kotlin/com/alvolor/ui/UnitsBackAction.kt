/*
 * A function object that pops the top back-stack entry when called.
 */
package com.alvolor.ui

import androidx.navigation.NavHostController

class UnitsBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}
