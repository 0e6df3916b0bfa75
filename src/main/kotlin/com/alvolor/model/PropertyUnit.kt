/*
 * Room row for one unit of a Property. Deleting the parent property deletes its units through the
 * cascading foreign key, and idProperty is indexed for lookups by property.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "unit",
    foreignKeys = [ForeignKey(entity = Property::class, parentColumns = ["id"], childColumns = ["idProperty"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("idProperty")]
)
data class PropertyUnit(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val idProperty: UUID,
    val unitName: String,
    val notes: String? = null
)
