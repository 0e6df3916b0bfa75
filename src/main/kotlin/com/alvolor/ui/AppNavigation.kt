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
                onNavigateToPropertyAdd = { navController.navigate("property_add") },
                onNavigateToPropertyDetail = { property ->
                    navController.navigate(Routes.propertyDetail(property.id))
                },
                onNavigateToUnitAdd = { propertyId ->
                    navController.navigate(Routes.unitAdd(propertyId))
                },
                onNavigateToContractDetail = { contractId ->
                    navController.navigate(Routes.contractDetail(contractId))
                },
                onNavigateToOnboarding = {
                    navController.navigate("onboarding")
                },
                onNavigateToPaymentAdd = { contractId ->
                    navController.navigate(Routes.paymentAdd(contractId))
                },
                onNavigateToContractAdd = { unitId ->
                    navController.navigate(Routes.contractAdd(unitId))
                },
                onNavigateToReports = {
                    navController.navigate("reports")
                },
                onNavigateToAuditLog = {
                    navController.navigate("audit_log")
                }
            )
        }

        // ── Onboarding (first launch) ─────────────────────────────────────────
        composable("onboarding") {
            onboardingScreen(navController = navController, applicationContext = context)
        }

        // ── Property screens ──────────────────────────────────────────────────
        composable("property_add") {
            propertyAddScreen(navController = navController)
        }
        // No argument types are declared, so each {placeholder} value is passed as a String and
        // screens must parse it themselves.
        composable("property_edit/{propertyId}") {
            propertyEditScreen(navController = navController)
        }
        composable("property_detail/{propertyId}") {
            propertyDetailScreen(navController = navController)
        }

        // ── Unit screens ──────────────────────────────────────────────────────
        composable("unit_add/{propertyId}") {
            unitAddScreen(navController = navController)
        }
        composable("unit_edit/{unitId}") {
            unitEditScreen(navController = navController)
        }
        composable("unit_detail/{unitId}") {
            unitDetailScreen(navController = navController)
        }

        // ── Contract screens ──────────────────────────────────────────────────
        composable("contract_add/{unitId}") {
            contractAddScreen(navController = navController)
        }
        composable("contract_edit/{contractId}") {
            contractEditScreen(
                navController = navController,
                onSuccess = { navController.popBackStack() }
            )
        }
        // A placeholder in the deep-link pattern only fills contractId if it uses that exact name.
        composable(
            "contract_detail/{contractId}",
            deepLinks = listOf(
                navDeepLink { uriPattern = Routes.contractDetailDeepLink }
            )
        ) {
            contractDetailScreen(navController = navController)
        }
        composable("contract_renew/{contractId}") {
            contractRenewScreen(navController = navController)
        }

        // ── Payment screens ───────────────────────────────────────────────────
        composable("payment_add/{contractId}") {
            paymentAddScreen(navController = navController)
        }
        composable("payment_edit/{paymentId}") {
            paymentEditScreen(navController = navController)
        }

        // ── Expense screens ───────────────────────────────────────────────────
        composable("expense_add/{propertyId}") {
            expenseAddScreen(navController = navController)
        }
        composable("expense_edit/{expenseId}") {
            expenseEditScreen(navController = navController)
        }

        // ── Reports ───────────────────────────────────────────────────────────
        composable("reports") {
            reportsScreen(navController = navController)
        }

        // ── Audit log ─────────────────────────────────────────────────────────
        composable("audit_log") {
            auditLogScreen(navController = navController)
        }
    }
}
