/*
 * Builds the one navigation graph that maps each route constant to its screen, and picks either
 * the onboarding route or the main route as the start. The main tab screen is wired only through
 * callbacks, and each callback turns a user action into a navigate call, often to an id-built
 * route from Routes. Every other destination gets the shared NavHostController so it can navigate
 * onward or pop itself.
 */
package com.alvolor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.navDeepLink
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.alvolor.MyPropertiesApplication

/**
 * Root navigation host for the My Properties app.
 *
 * Start destination logic:
 *   - "onboarding" if this is the first launch
 *   - "main" otherwise
 *
 * The start destination is resolved once and remembered before the NavHost
 * is composed.
 */
@Composable
fun MyPropertiesApp() {
    // rememberNavController keeps one controller across recompositions. Every route lambda below
    // captures this same instance, so all screens share one back stack.
    val navController: NavHostController = rememberNavController()
    val context = LocalContext.current

    // Determine start destination once
    val startDestination = remember {
        // The cast throws ClassCastException if the application object is not a
        // MyPropertiesApplication.
        val app = context.applicationContext as MyPropertiesApplication
        // remember has no keys, so isFirstLaunch is read only on the first composition. If the
        // flag changes later, the graph keeps its original start route for as long as this
        // composable stays in composition.
        if (app.storageManager.isFirstLaunch) Routes.ONBOARDING else Routes.MAIN
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // ── Main shell ────────────────────────────────────────────────────────
        composable(Routes.MAIN) {
            // None of these callbacks pops the back stack, so each pushes a new entry above MAIN
            // and Back returns to the tabs. onOpenHelp reuses the onboarding route, so the screen
            // shown on first launch can be reached again later.
            MainTabScreen(
                onAddProperty = { navController.navigate(Routes.PROPERTY_ADD) },
                onPropertyClick = { property ->
                    navController.navigate(Routes.propertyDetail(property.id))
                },
                onAddUnitToProperty = { propertyId ->
                    navController.navigate(Routes.unitAdd(propertyId))
                },
                onOpenContract = { contractId ->
                    navController.navigate(Routes.contractDetail(contractId))
                },
                onOpenHelp = {
                    navController.navigate(Routes.ONBOARDING)
                },
                onAddPayment = { contractId ->
                    navController.navigate(Routes.paymentAdd(contractId))
                },
                onAddContractTo = { unitId ->
                    navController.navigate(Routes.contractAdd(unitId))
                },
                onOpenReports = {
                    navController.navigate(Routes.REPORTS)
                },
                onOpenAuditLog = {
                    navController.navigate(Routes.AUDIT_LOG)
                }
            )
        }

        // ── Onboarding (first launch) ─────────────────────────────────────────
        composable(Routes.ONBOARDING) {
            // This is the only destination that also receives the Context along with the
            // controller.
            with(OnboardingDestination(navController, context)) { invoke(it) }
        }

        // ── Property screens ──────────────────────────────────────────────────
        composable(Routes.PROPERTY_ADD) {
            with(NewPropertyEditDestination(navController)) { invoke(it) }
        }
        composable(Routes.PROPERTY_EDIT) {
            with(PropertyEditByIdDestination(navController)) { invoke(it) }
        }
        composable(Routes.PROPERTY_DETAIL) {
            // Content gets the composable scope (this) and the back stack entry (it) explicitly.
            // The with(...) destinations instead call invoke with the destination object as
            // receiver.
            PropertyDetailRoute(navController).Content(this, it)
        }

        // ── Unit screens ──────────────────────────────────────────────────────
        composable(Routes.UNIT_ADD) {
            UnitAddRoute(navController).Content(this, it)
        }
        composable(Routes.UNIT_EDIT) {
            UnitEditRoute(navController).Content(this, it)
        }
        composable(Routes.UNIT_DETAIL) {
            UnitDetailRoute(navController).Content(this, it)
        }

        // ── Contract screens ──────────────────────────────────────────────────
        composable(Routes.CONTRACT_ADD) {
            with(ContractEditDestination(navController)) { invoke(it) }
        }
        composable(Routes.CONTRACT_EDIT) {
            ContractEditRoute(navController)(this, it)
        }
        // This route is reached in-app through Routes.contractDetail. It also matches external
        // URIs described by ContractDeepLinkBuilder, so a deep link can open this screen directly.
        composable(
            Routes.CONTRACT_DETAIL,
            deepLinks = listOf(
                navDeepLink(ContractDeepLinkBuilder)
            )
        ) {
            // A new ContractDetailRoute is built each time this lambda runs, and it is called as a
            // function with the scope and the back stack entry.
            ContractDetailRoute(navController)(this, it)
        }
        composable(Routes.CONTRACT_RENEW) {
            ContractRenewRoute(navController)(this, it)
        }

        // ── Payment screens ───────────────────────────────────────────────────
        composable(Routes.PAYMENT_ADD) {
            PaymentAddRoute(navController)(this, it)
        }
        composable(Routes.PAYMENT_EDIT) {
            PaymentEditRoute(navController)(this, it)
        }

        // ── Expense screens ───────────────────────────────────────────────────
        composable(Routes.EXPENSE_ADD) {
            ExpenseEditRoute(navController)(this, it)
        }
        composable(Routes.EXPENSE_EDIT) {
            with(ExpenseEditDestination(navController)) { invoke(it) }
        }

        // ── Reports ───────────────────────────────────────────────────────────
        composable(Routes.REPORTS) {
            // In this graph, reports is reached only from the main screen's onOpenReports
            // callback.
            with(ReportsDestination(navController)) { invoke(it) }
        }

        // ── Audit log ─────────────────────────────────────────────────────────
        composable(Routes.AUDIT_LOG) {
            // In this graph, the audit log is reached only from the main screen's onOpenAuditLog
            // callback.
            with(AuditLogDestination(navController)) { invoke(it) }
        }
    }
}
