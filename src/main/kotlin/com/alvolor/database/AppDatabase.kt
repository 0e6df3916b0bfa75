/*
 * Declares the Room database over nine entity tables, exposes one DAO accessor per entity, and
 * carries the step migrations that bring older on-device schemas up to version 6. When these
 * migrations are registered, Room runs them in version order, and each one assumes the schema left
 * by the one before it. For example, MIGRATION_4_5 copies the document's localPath column that
 * MIGRATION_3_4 added, and it rebuilds child tables only after their parent tables. Converters
 * turn dates, UUIDs and enums into the TEXT columns that this SQL declares. After migrating, Room
 * checks the resulting tables against the entity classes, so any change to this SQL must stay in
 * step with those classes.
 */
package com.alvolor.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alvolor.model.AuditEntry
import com.alvolor.model.Contract
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.Metadata
import com.alvolor.model.Payment
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.model.SyncState

/**
 * The version number must go up with every schema change. An existing install at an older version
 * needs a migration path up to this number before it can open.
 */
@Database(
    entities = [Property::class, PropertyUnit::class,
        Contract::class, Payment::class, Expense::class, Document::class,
        Metadata::class,
        SyncState::class,
        AuditEntry::class],
    version = 6,
    exportSchema = true
)
/**
 * Registers the converters for every entity and DAO in this database, not just for one class.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the implementations. Each accessor returns the DAO whose queries run against
     * the table it is named after.
     */
    abstract fun propertyDao(): PropertyDao
    abstract fun unitDao(): UnitDao
    abstract fun contractDao(): ContractDao
    abstract fun paymentDao(): PaymentDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun documentDao(): DocumentDao
    abstract fun metadataDao(): MetadataDao
    abstract fun syncStateDao(): SyncStateDao
    abstract fun auditDao(): AuditDao

    companion object {
        /**
         * Migration from v1 to v2: Add payment table.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // IF NOT EXISTS makes a rerun harmless, but it also leaves an existing payment table
            // unchecked. These five columns are exactly the ones MIGRATION_4_5 later copies.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `payment` " +
                            "(" +
                            "`id` TEXT NOT NULL, " +
                            "`idContract` TEXT NOT NULL, " +
                            "`amount` REAL NOT NULL, " +
                            "`date` TEXT NOT NULL, " +
                            "`notes` TEXT, " +
                            "PRIMARY KEY(`id`)" +
                            ")"
                )
            }
        }

        /**
         * Migration from v2 to v3: Add sync_state table.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // The two has-flags are INTEGER columns holding 0 or 1. SyncStateDao only ever reads
            // the row with id 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sync_state` " +
                            "(" +
                            "`id` INTEGER NOT NULL, " +
                            "`lastSyncVersion` TEXT NOT NULL, " +
                            "`hasLocalChanges` INTEGER NOT NULL, " +
                            "`hasPendingSync` INTEGER NOT NULL, " +
                            "`updatedAt` TEXT NOT NULL, " +
                            "PRIMARY KEY(`id`)" +
                            ")"
                )
            }
        }

        /**
         * Migration from v3 to v4: Add localPath column to document table.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Existing rows get NULL in the new column because it has no default. MIGRATION_4_5
            // copies this column, so this step must run before that one.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `document` ADD COLUMN `localPath` TEXT"
                )
            }
        }

        /**
         * Migration from v4 to v5: Add foreign keys with ON DELETE CASCADE.
         * Rebuilds all tables that reference other tables.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // SQLite's ALTER TABLE cannot add a foreign key to an existing table. So each child
            // table is copied into a *_new table that carries the constraint, the old table is
            // dropped, and the copy is renamed. Ids are copied unchanged, so references between
            // tables still line up.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Clean orphaned rows before creating FKs
                // Parents before children, so the rows that each purge orphans are purged next.
                db.execSQL("DELETE FROM `unit` WHERE `idProperty` NOT IN (SELECT `id` FROM `property`)")
                db.execSQL("DELETE FROM `contract` WHERE `idUnit` NOT IN (SELECT `id` FROM `unit`)")
                db.execSQL("DELETE FROM `payment` WHERE `idContract` NOT IN (SELECT `id` FROM `contract`)")
                // Expense and document rows reference only property here, so their place among the
                // purges does not matter. Their nullable idUnit, idContract and idExpense columns
                // are not checked, so these rows can still point at rows that no longer exist.
                db.execSQL("DELETE FROM `expense` WHERE `idProperty` NOT IN (SELECT `id` FROM `property`)")
                db.execSQL("DELETE FROM `document` WHERE `idProperty` NOT IN (SELECT `id` FROM `property`)")

                // Rebuild unit table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `unit_new` " +
                            "(`id` TEXT NOT NULL, `idProperty` TEXT NOT NULL, " +
                            "`unitName` TEXT NOT NULL, `notes` TEXT, " +
                            "PRIMARY KEY(`id`), " +
                            "FOREIGN KEY(`idProperty`) REFERENCES `property`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
                // Both the INSERT and the SELECT name their columns, so the copy does not depend
                // on the column order of the old table.
                db.execSQL("INSERT INTO `unit_new` (`id`, `idProperty`, `unitName`, `notes`) SELECT `id`, `idProperty`, `unitName`, `notes` FROM `unit`")
                db.execSQL("DROP TABLE `unit`")
                db.execSQL("ALTER TABLE `unit_new` RENAME TO `unit`")
                // Dropping the old table also dropped its indexes. The name follows Room's
                // index_<table>_<column> pattern, which Room's schema check compares against the
                // entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_unit_idProperty` ON `unit` (`idProperty`)")

                // Rebuild contract table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `contract_new` " +
                            "(`id` TEXT NOT NULL, `idUnit` TEXT NOT NULL, " +
                            "`tenantName` TEXT NOT NULL, `tenantPhone` TEXT, " +
                            "`tenantIdNumber` TEXT, `ejarContractNumber` TEXT, " +
                            "`rentAmount` REAL NOT NULL, " +
                            "`paymentMethod` TEXT NOT NULL, " +
                            "`paymentFrequency` TEXT NOT NULL, " +
                            "`startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, " +
                            "`notes` TEXT, " +
                            "PRIMARY KEY(`id`), " +
                            "FOREIGN KEY(`idUnit`) REFERENCES `unit`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
                // contract_new references `unit`, which at this point is already the rebuilt
                // table, so the unit rebuild has to come first.
                db.execSQL("INSERT INTO `contract_new` (`id`, `idUnit`, `tenantName`, `tenantPhone`, `tenantIdNumber`, `ejarContractNumber`, `rentAmount`, `paymentMethod`, `paymentFrequency`, `startDate`, `endDate`, `notes`) SELECT `id`, `idUnit`, `tenantName`, `tenantPhone`, `tenantIdNumber`, `ejarContractNumber`, `rentAmount`, `paymentMethod`, `paymentFrequency`, `startDate`, `endDate`, `notes` FROM `contract`")
                db.execSQL("DROP TABLE `contract`")
                db.execSQL("ALTER TABLE `contract_new` RENAME TO `contract`")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_contract_idUnit` ON `contract` (`idUnit`)")

                // Rebuild expense table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `expense_new` " +
                            "(`id` TEXT NOT NULL, `idProperty` TEXT NOT NULL, " +
                            "`idUnit` TEXT, `date` TEXT NOT NULL, " +
                            "`amount` REAL NOT NULL, `category` TEXT NOT NULL, " +
                            "`notes` TEXT, " +
                            "PRIMARY KEY(`id`), " +
                            "FOREIGN KEY(`idProperty`) REFERENCES `property`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
                // idUnit is copied but gets no foreign key. Only idProperty is constrained and
                // cascades.
                db.execSQL("INSERT INTO `expense_new` (`id`, `idProperty`, `idUnit`, `date`, `amount`, `category`, `notes`) SELECT `id`, `idProperty`, `idUnit`, `date`, `amount`, `category`, `notes` FROM `expense`")
                db.execSQL("DROP TABLE `expense`")
                db.execSQL("ALTER TABLE `expense_new` RENAME TO `expense`")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_expense_idProperty` ON `expense` (`idProperty`)")

                // Rebuild document table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `document_new` " +
                            "(`id` TEXT NOT NULL, `idProperty` TEXT NOT NULL, " +
                            "`idContract` TEXT, `idExpense` TEXT, " +
                            "`driveFileId` TEXT NOT NULL, `fileName` TEXT NOT NULL, " +
                            "`mimeType` TEXT NOT NULL, `createdAt` TEXT NOT NULL, " +
                            "`localPath` TEXT, " +
                            "PRIMARY KEY(`id`), " +
                            "FOREIGN KEY(`idProperty`) REFERENCES `property`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
                // This copy reads localPath, so it relies on MIGRATION_3_4 having already run.
                // idContract and idExpense stay without foreign keys.
                db.execSQL("INSERT INTO `document_new` (`id`, `idProperty`, `idContract`, `idExpense`, `driveFileId`, `fileName`, `mimeType`, `createdAt`, `localPath`) SELECT `id`, `idProperty`, `idContract`, `idExpense`, `driveFileId`, `fileName`, `mimeType`, `createdAt`, `localPath` FROM `document`")
                db.execSQL("DROP TABLE `document`")
                db.execSQL("ALTER TABLE `document_new` RENAME TO `document`")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_document_idProperty` ON `document` (`idProperty`)")

                // Rebuild payment table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `payment_new` " +
                            "(`id` TEXT NOT NULL, `idContract` TEXT NOT NULL, " +
                            "`amount` REAL NOT NULL, `date` TEXT NOT NULL, " +
                            "`notes` TEXT, " +
                            "PRIMARY KEY(`id`), " +
                            "FOREIGN KEY(`idContract`) REFERENCES `contract`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)"
                )
                // Payment is rebuilt last. After the purge, every idContract copied here matches
                // an id in the rebuilt contract table.
                db.execSQL("INSERT INTO `payment_new` (`id`, `idContract`, `amount`, `date`, `notes`) SELECT `id`, `idContract`, `amount`, `date`, `notes` FROM `payment`")
                db.execSQL("DROP TABLE `payment`")
                db.execSQL("ALTER TABLE `payment_new` RENAME TO `payment`")
                // Same naming rule as the other indexes, so that Room's schema check passes.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_idContract` ON `payment` (`idContract`)")
            }
        }

        /**
         * Migration from v5 to v6: Add audit_log table.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // AUTOINCREMENT means SQLite never reuses the id of a pruned row, so ids keep rising.
            // The timestamp is TEXT and is compared as text when sorting.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `audit_log` " +
                            "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`action` TEXT NOT NULL, `entityType` TEXT NOT NULL, " +
                            "`entityName` TEXT NOT NULL, `timestamp` TEXT NOT NULL)"
                )
            }
        }
    }
}
