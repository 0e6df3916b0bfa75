package com.alvolor.model

import java.util.UUID

/**
 * Each payment must name a contract. Amount and date are not validated here.
 */
data class Payment(
    val id: UUID = UUID.randomUUID(),
    val idContract: UUID,
    val amount: Double,
    val date: String,
    val notes: String? = null
)
