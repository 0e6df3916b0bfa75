package com.alvolor.model

import java.util.UUID

/**
 * Each instance built without an explicit id gets a fresh random UUID.
 */
data class PropertyUnit(
    val id: UUID = UUID.randomUUID(),
    val idProperty: UUID,
    val unitName: String,
    val notes: String? = null
)
