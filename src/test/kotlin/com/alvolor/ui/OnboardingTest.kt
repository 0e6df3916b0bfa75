package com.alvolor.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvolor.MainActivity
import com.alvolor.MyPropertiesApplication
import com.alvolor.forgetEarlierApplication
import com.alvolor.waitForText
import com.alvolor.stubs.FolderDocumentsProvider
import com.alvolor.stubs.LegacyQueryShadow
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar-w400dp-h720dp", shadows = [LegacyQueryShadow::class])
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    private val saf = FolderDocumentsProvider.register()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** A scenario left open keeps its work going into the next test. */
    @After fun close() { scenario?.close() }
    private lateinit var activity: Activity

    private fun launch() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        forgetEarlierApplication()
        scenario = ActivityScenario.launch<MainActivity>(MainActivity::class.java).onActivity { activity = it }
    }

    /** The host's folder picker: the user picks the stand-in's folder. */
    private fun pickFolder() {
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(saf.treeUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
    }

    @Test
    fun firstLaunchPicksFolderFinishesAndOpensMain() {
        launch()
        rule.onNodeWithText("اختيار مكان الحفظ").performClick()
        pickFolder()
        rule.onNodeWithText("تم اختيار مكان الحفظ ✓").assertExists()
        rule.onNodeWithText("متابعة").performClick()
        rule.onNodeWithText("المزيد").assertExists()
        rule.onNodeWithText("مرحبًا بك في عقاراتي 👋").assertDoesNotExist()
        assertFalse(app.storageManager.isFirstLaunch)
        assertEquals(saf.treeUri.toString(), app.storageManager.folderUri)
        assertEquals(saf.folder.name, app.storageManager.folderName)
    }

    @Test
    fun changingFolderFromMoreTabSavesThereAtOnce() {
        app.storageManager.markOnboardingDone()
        launch()
        rule.onNodeWithText("المزيد").performClick()
        rule.onNodeWithText("اختيار مجلد الحفظ").performClick()
        pickFolder()
        // The save ends when the card shows its time; a save still running would outlive the test.
        rule.waitForText("آخر حفظ: " + SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date()), 15_000)
        assertTrue(File(saf.folder, "MyProperties.xlsx").length() > 0)
        rule.waitForText("تم اختيار مكان الحفظ")
        assertTrue(app.storageManager.hasFolder())
    }
}
