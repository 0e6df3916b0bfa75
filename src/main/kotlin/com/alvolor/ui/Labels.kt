/*
 * Maps contract status, payment method, payment frequency and expense category enum values to
 * fixed Arabic display labels.
 */
package com.alvolor.ui

import com.alvolor.model.ContractStatus
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod

object Labels {
    /**
     * Each mapping is a when expression with no else branch, so it must cover every constant;
     * adding an enum constant stops this code from compiling until a label is added.
     */
    fun paymentMethod(method: PaymentMethod) = when (method) {
        PaymentMethod.BANK -> "بنكي"
        PaymentMethod.CASH -> "نقدي"
        PaymentMethod.CHEQUE -> "شيك"
        PaymentMethod.APP_TRANSFER -> "تحويل تطبيق"
    }

    fun paymentFrequency(frequency: PaymentFrequency) = when (frequency) {
        PaymentFrequency.MONTHLY -> "شهري"
        PaymentFrequency.QUARTERLY -> "ربع سنوي"
        PaymentFrequency.HALFYEARLY -> "نصف سنوي"
        PaymentFrequency.YEARLY -> "سنوي"
    }

    /**
     * OTHER has its own label rather than a default fallback.
     */
    fun expenseCategory(category: ExpenseCategory) = when (category) {
        ExpenseCategory.PLUMBING -> "سباكة"
        ExpenseCategory.ELECTRICITY -> "كهرباء"
        ExpenseCategory.RENOVATION -> "ترميم"
        ExpenseCategory.OTHER -> "أخرى"
    }

    fun contractStatus(status: ContractStatus) = when (status) {
        ContractStatus.UPCOMING -> "قادم"
        ContractStatus.ACTIVE -> "نشط"
        ContractStatus.EXPIRED -> "منتهي"
    }
}
