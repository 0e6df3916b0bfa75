package com.alvolor.viewmodel

import com.alvolor.business.PropertyStats
import com.alvolor.model.Property

/** Display model with computed stats. */
data class PropertyListItem(
    val property: Property,
    val stats: PropertyStats,
    val contractCount: Int,
    val annualIncome: Double
)
