package com.alvolor

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Robolectric makes an Application per test, but libraries keep the first one's state in statics:
 * lifecycle's AndroidViewModelFactory its Application (later view models would read that app's
 * database), FileProvider its files folder. A device starts each process without them; tests call
 * this before they start the app.
 */
fun forgetEarlierApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    (FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; get(null) } as HashMap<*, *>).clear()
}

/** Waits for [text] to show: the view models load from Room off the main thread, outside what the rule waits for. */
fun ComposeTestRule.waitForText(text: String, millis: Long = 10_000) =
    waitUntil(millis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Writes [change] in one transaction and returns once Room has told the app of it. Room tells its
 * observers in the order they were added, the app's own first, so by then it is settled whether
 * the change asked for a save: with no folder chosen, none follows.
 */
fun <T> MyPropertiesApplication.write(change: suspend () -> T): T = runBlocking {
    val told = CompletableDeferred<Unit>()
    val listener = object : InvalidationTracker.Observer(MyPropertiesApplication.DATA_TABLES) {
        override fun onInvalidated(tables: Set<String>) { told.complete(Unit) }
    }
    database.invalidationTracker.addObserver(listener)
    try {
        database.withTransaction { change() }.also { withTimeout(10_000) { told.await() } }
    } finally {
        database.invalidationTracker.removeObserver(listener)
    }
}
