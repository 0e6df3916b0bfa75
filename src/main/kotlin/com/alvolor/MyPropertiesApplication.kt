package com.alvolor

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.alvolor.database.AppDatabase
import com.alvolor.excel.ExcelAdapter
import com.alvolor.notifications.ReminderWorker
import com.alvolor.repository.Repository
import com.alvolor.storage.StorageManager
import com.alvolor.sync.SyncManager
import java.util.concurrent.TimeUnit

/**
 * Holds the app-wide objects the view models, the worker and the screens read. WorkManager is
 * initialised on demand through [Configuration.Provider], as the library's own start-up provider
 * is not part of this manifest.
 */
class MyPropertiesApplication : Application(), Configuration.Provider {

    val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "my_properties.db")
            .addMigrations(
                AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6,
            )
            .build()
    }
    val repository by lazy { Repository(database) }
    val storageManager by lazy { StorageManager(this) }
    val syncManager by lazy { SyncManager(this, repository, ExcelAdapter(), storageManager) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "contract_reminders",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ReminderWorker>(1, TimeUnit.DAYS).build(),
        )
    }
}
