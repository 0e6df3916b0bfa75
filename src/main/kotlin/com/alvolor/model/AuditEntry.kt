package com.alvolor.model

/**
 * id defaults to 0 when not given; timestamp is a plain String with no format enforced.
 */
data class AuditEntry(
    val id: Long = 0,
    val action: String,
    val entityType: String,
    val entityName: String = "",
    val timestamp: String,
)
