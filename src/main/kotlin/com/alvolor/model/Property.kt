package com.alvolor.model

import java.util.UUID

/**
 * Timestamps are unchecked strings. Map link and documents folder may be null.
 */
data class Property(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val linkMap: String? = null,
    val folderDocumentsId: String? = null,
    val createdAt: String,
    val updatedAt: String
)
