/*
 * Stores a rental contract as a Room row tied to one property unit through idUnit; the foreign key
 * cascade deletes a unit's contracts when that unit is deleted, and idUnit is indexed.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Each instance gets a new random id unless one is passed; dates are unchecked Strings.
 */
@Entity(
    tableName = "contract",
    foreignKeys = [ForeignKey(entity = PropertyUnit::class, parentColumns = ["id"], childColumns = ["idUnit"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("idUnit")]
)
/**
 * Only tenantPhone, tenantIdNumber, ejarContractNumber and notes may be null, and idUnit must
 * match an existing PropertyUnit id to satisfy the foreign key.
 */
data class Contract(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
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
