package com.alvolor.model

/**
 * Every instance built without an explicit id shares id 1, unlike the UUID models.
 */
data class Metadata(
    val id: Int = 1,
    val schemaVersion: Int,
    val lastModifiedAt: String,
    val lastModifiedBy: String
)
