/*
 * Room entity at the root of the model: documents and expenses reference its id and are deleted
 * along with it.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "property")
data class Property(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val name: String,
    val linkMap: String? = null,
    val folderDocumentsId: String? = null,
    val createdAt: String,
    val updatedAt: String
)
