/*
 * Holds a property's total, occupied and vacant unit counts.
 */
package com.alvolor.business

data class PropertyStats(
    val totalUnits: Int,
    val occupiedUnits: Int,
    val vacantUnits: Int
)
