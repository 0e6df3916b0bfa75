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
    val navController: NavHostController = rememberNavController()
    val context = LocalContext.current

    // Determine start destination once
    val startDestination = remember {
        // remember has no keys, so this runs once per composition and is not re-checked after
        // onboarding finishes. The cast throws if the application class is not
        // MyPropertiesApplication.
        val app = context.applicationContext as MyPropertiesApplication
        if (app.storageManager.isFirstLaunch) "onboarding" else "main"
    }

    // startDestination must equal one of the routes registered below, or NavHost fails at
    // composition.
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // ── Main shell ────────────────────────────────────────────────────────
        composable("main") {
            // The Routes helpers must build paths that match the templates registered here. A
            // mismatch fails only when navigate is called.
            MainTabScreen(
                onAddProperty = { navController.navigate("property_add") },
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
                    navController.navigate("onboarding")
                },
                onAddPayment = { contractId ->
                    navController.navigate(Routes.paymentAdd(contractId))
                },
                onAddContractTo = { unitId ->
                    navController.navigate(Routes.contractAdd(unitId))
                },
                onOpenReports = {
                    navController.navigate("reports")
                },
                onOpenAuditLog = {
                    navController.navigate("audit_log")
                }
            )
        }

        // ── Onboarding (first launch) ─────────────────────────────────────────
        composable("onboarding") {
            with(OnboardingDestination(navController, context)) { invoke(it) }
        }

        // ── Property screens ──────────────────────────────────────────────────
        composable("property_add") {
            with(NewPropertyEditDestination(navController)) { invoke(it) }
        }
        // No argument types are declared, so each {placeholder} value is passed as a String and
        // screens must parse it themselves.
        composable("property_edit/{propertyId}") {
            with(PropertyEditByIdDestination(navController)) { invoke(it) }
        }
        composable("property_detail/{propertyId}") {
            PropertyDetailRoute(navController).Content(this, it)
        }

        // ── Unit screens ──────────────────────────────────────────────────────
        composable("unit_add/{propertyId}") {
            UnitAddRoute(navController).Content(this, it)
        }
        composable("unit_edit/{unitId}") {
            UnitEditRoute(navController).Content(this, it)
        }
        composable("unit_detail/{unitId}") {
            UnitDetailRoute(navController).Content(this, it)
        }

        // ── Contract screens ──────────────────────────────────────────────────
        composable("contract_add/{unitId}") {
            with(ContractEditDestination(navController)) { invoke(it) }
        }
        composable("contract_edit/{contractId}") {
            ContractEditRoute(navController)(this, it)
        }
        // A placeholder in the deep-link pattern only fills contractId if it uses that exact name.
        composable(
            "contract_detail/{contractId}",
            deepLinks = listOf(
                navDeepLink(ContractDeepLinkBuilder)
            )
        ) {
            ContractDetailRoute(navController)(this, it)
        }
        composable("contract_renew/{contractId}") {
            ContractRenewRoute(navController)(this, it)
        }

        // ── Payment screens ───────────────────────────────────────────────────
        composable("payment_add/{contractId}") {
            PaymentAddRoute(navController)(this, it)
        }
        composable("payment_edit/{paymentId}") {
            PaymentEditRoute(navController)(this, it)
        }

        // ── Expense screens ───────────────────────────────────────────────────
        composable("expense_add/{propertyId}") {
            ExpenseEditRoute(navController)(this, it)
        }
        composable("expense_edit/{expenseId}") {
            with(ExpenseEditDestination(navController)) { invoke(it) }
        }

        // ── Reports ───────────────────────────────────────────────────────────
        composable("reports") {
            with(ReportsDestination(navController)) { invoke(it) }
        }

        // ── Audit log ─────────────────────────────────────────────────────────
        composable("audit_log") {
            with(AuditLogDestination(navController)) { invoke(it) }
        }
    }
}
