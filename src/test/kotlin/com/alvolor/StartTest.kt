/*
 * Launches the main activity as the home screen's launcher would, then checks which screen
 * appears. A fresh install shows onboarding, and once onboarding is marked done the app opens on
 * the main tabs.
 */
package com.alvolor

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()

    /**
     * Clears statics left by an earlier test's Application, so the view models of this launch read
     * this test's app and its database.
     */
    @Before fun freshProcess() = forgetEarlierApplication()

    private fun launch() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    )

    @Test
    fun firstLaunchShowsOnboarding() {
        launch().use { compose.onNodeWithText("مرحبًا بك في عقاراتي 👋").assertExists() }
    }

    @Test
    fun launchAfterOnboardingShowsTheMainTabs() {
        // Stored before the launch, so the activity already sees onboarding as done when it first
        // opens.
        app.storageManager.markOnboardingDone()
        launch().use {
            compose.onNodeWithText("العقود").assertExists()
            compose.onNodeWithText("المزيد").assertExists()
        }
    }
}
