/*
 * Reads the property id from the back stack entry and shows the property detail screen, mapping
 * each of its callbacks to a navigation call or a back stack pop. Edit and the three add actions
 * reuse this property's id. Contract, expense and unit callbacks navigate with the id the screen
 * passes in.
 */
package com.alvolor.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PropertyDetailRoute(private val navController: NavHostController) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the argument is absent or Routes.uuidFrom yields null, the composable returns early
        // and draws nothing for this entry.
        val id = Routes.uuidFrom(backStackEntry.arguments?.getString("propertyId"))
            ?: return
        PropertyDetailScreen(
            propertyId = id,
            onBack = { navController.popBackStack() },
            onEdit = { navController.navigate(Routes.propertyEdit(id)) },
            onAddUnit = { navController.navigate(Routes.unitAdd(id)) },
            onAddExpense = { navController.navigate(Routes.expenseAdd(id)) },
            onAddContract = { unitId -> navController.navigate(Routes.contractAdd(unitId)) },
            onContractClick = { contractId -> navController.navigate(Routes.contractDetail(contractId)) },
            onEditContract = { contractId -> navController.navigate(Routes.contractEdit(contractId)) },
            onEditExpense = { expenseId -> navController.navigate(Routes.expenseEdit(expenseId)) },
            onEditUnit = { unitId -> navController.navigate(Routes.unitEdit(unitId)) },
            onUnitClick = { unitId -> navController.navigate(Routes.unitDetail(unitId)) },
        )
    }
}
