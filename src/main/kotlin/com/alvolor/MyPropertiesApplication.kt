package com.alvolor

import android.app.Application
import androidx.room.InvalidationTracker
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds the app-wide objects the view models, the worker and the screens read. WorkManager is
 * initialised on demand through [Configuration.Provider], as the library's own start-up provider
 * is not part of this manifest. Once a folder is chosen, every change to the data saves the Excel
 * copy in the background, as onboarding promises.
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

    /**
     * Save requests from data changes. Conflated: requests that arrive while a save runs merge into
     * one save after it, so one action that writes many rows does not use up the archives.
     */
    private val saveRequests = Channel<Unit>(Channel.CONFLATED)
    private val autoSave = CoroutineScope(Dispatchers.IO).launch {
        for (request in saveRequests) syncManager.saveNow()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "contract_reminders",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ReminderWorker>(1, TimeUnit.DAYS).build(),
        )
        database.invalidationTracker.addObserver(object : InvalidationTracker.Observer(DATA_TABLES) {
            override fun onInvalidated(tables: Set<String>) {
                if (storageManager.hasFolder()) saveRequests.trySend(Unit)
            }
        })
    }

    /** Called when an emulated process ends (never on a device): a save asked for runs to its end. */
    override fun onTerminate() {
        saveRequests.close()
        runBlocking { autoSave.join() }
        super.onTerminate()
    }

    companion object {
        /**
         * The tables whose changes ask for a save. The tables a save writes itself (metadata) are
         * left out, or each save would ask for the next one.
         */
        val DATA_TABLES = arrayOf("property", "unit", "contract", "payment", "expense", "document")
    }
}
