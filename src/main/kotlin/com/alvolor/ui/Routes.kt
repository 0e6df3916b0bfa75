/*
 * Central table of navigation route strings. Each parameterised screen has a pattern constant with
 * a {placeholder}, used when registering the destination, and a builder that fills that
 * placeholder with a UUID's string form when navigating. The two must share the same prefix, and
 * the placeholder name must match the argument the destination reads. uuidFrom turns the argument
 * back into a UUID, returning null for a missing or malformed string.
 */
package com.alvolor.ui

import java.util.UUID

object Routes {
    const val ONBOARDING = "onboarding"
    const val MAIN = "main"

    const val PROPERTY_ADD = "property_add"
    const val PROPERTY_EDIT = "property_edit/{propertyId}"
    fun propertyEdit(propertyId: UUID) = "property_edit/$propertyId"

    const val PROPERTY_DETAIL = "property_detail/{propertyId}"
    fun propertyDetail(propertyId: UUID) = "property_detail/$propertyId"

    /**
     * Add routes carry the parent's id rather than their own: a new unit is keyed by its property,
     * a new contract by its unit, an expense by its property and a payment by its contract.
     */
    const val UNIT_ADD = "unit_add/{propertyId}"
    fun unitAdd(propertyId: UUID) = "unit_add/$propertyId"

    const val UNIT_EDIT = "unit_edit/{unitId}"
    fun unitEdit(unitId: UUID) = "unit_edit/$unitId"

    const val UNIT_DETAIL = "unit_detail/{unitId}"
    fun unitDetail(unitId: UUID) = "unit_detail/$unitId"

    const val CONTRACT_ADD = "contract_add/{unitId}"
    fun contractAdd(unitId: UUID) = "contract_add/$unitId"

    const val CONTRACT_EDIT = "contract_edit/{contractId}"
    fun contractEdit(contractId: UUID) = "contract_edit/$contractId"

    const val CONTRACT_DETAIL = "contract_detail/{contractId}"
    fun contractDetail(contractId: UUID) = "contract_detail/$contractId"

    const val CONTRACT_RENEW = "contract_renew/{contractId}"
    fun contractRenew(contractId: UUID) = "contract_renew/$contractId"

    const val EXPENSE_ADD = "expense_add/{propertyId}"
    fun expenseAdd(propertyId: UUID) = "expense_add/$propertyId"

    const val EXPENSE_EDIT = "expense_edit/{expenseId}"
    fun expenseEdit(expenseId: UUID) = "expense_edit/$expenseId"

    const val AUDIT_LOG = "audit_log"

    const val REPORTS = "reports"

    const val PAYMENT_ADD = "payment_add/{contractId}"
    fun paymentAdd(contractId: UUID) = "payment_add/$contractId"

    const val PAYMENT_EDIT = "payment_edit/{paymentId}"
    fun paymentEdit(paymentId: UUID) = "payment_edit/$paymentId"

    /** Safely parse a UUID from navigation argument string */
    fun uuidFrom(arg: String?): UUID? = arg?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}
