package com.alvolor.model

import java.util.UUID

/**
 * Needs a property; contract, expense and local path may be null. A new random id comes unless one
 * is passed.
 */
data class Document(
    val id: UUID = UUID.randomUUID(),
    val idProperty: UUID,
    val idContract: UUID? = null,
    val idExpense: UUID? = null,
    val driveFileId: String,
    val fileName: String,
    val mimeType: String,
    val createdAt: String,
    val localPath: String? = null
)
