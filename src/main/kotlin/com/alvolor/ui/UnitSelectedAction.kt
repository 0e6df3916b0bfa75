/*
 * A function object that, given a unit, navigates to that unit's detail route built from its id.
 */
package com.alvolor.ui

import androidx.navigation.NavHostController
import com.alvolor.model.PropertyUnit

class UnitSelectedAction(private val navController: NavHostController) : (PropertyUnit) -> Unit {
    override fun invoke(unit: PropertyUnit) { navController.navigate(Routes.unitDetail(unit.id)) }
}
