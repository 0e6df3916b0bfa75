package com.alvolor.model

import java.util.UUID

/**
 * Each instance gets a new random id unless one is passed; dates are unchecked Strings.
 */
data class Contract(
    val id: UUID = UUID.randomUUID(),
    val idUnit: UUID,
    val tenantName: String,
    val tenantPhone: String? = null,
    val tenantIdNumber: String? = null,
    val ejarContractNumber: String? = null,
    val rentAmount: Double,
    val paymentMethod: PaymentMethod,
    val paymentFrequency: PaymentFrequency,
    val startDate: String,
    val endDate: String,
    val notes: String? = null,
)
