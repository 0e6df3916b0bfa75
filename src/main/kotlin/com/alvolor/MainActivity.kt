/*
 * Entry activity: on Android 13 and later it asks for the notification permission when it is not
 * yet granted, then hands the whole window to the Compose app inside its theme.
 */
package com.alvolor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.alvolor.ui.MyPropertiesApp
import com.alvolor.ui.theme.MyPropertiesTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this permission NotificationHelper drops every reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request does not wait for the user's answer, so setContent runs straight after
            // it whatever they choose.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { MyPropertiesTheme { MyPropertiesApp() } }
    }
}
