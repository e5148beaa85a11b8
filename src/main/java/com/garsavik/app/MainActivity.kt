/*
 * Hosts the Compose UI, choosing the lock, main or login screen from the view model's user, login
 * and lock state. An update check runs once when the content is composed, and its result can show
 * an update dialog on top of the current screen. Stopping the activity asks the view model to
 * lock.
 */
package com.garsavik.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.garsavik.app.data.AppVersionInfo
import com.garsavik.app.ui.AppViewModel
import com.garsavik.app.ui.LockScreen
import com.garsavik.app.ui.LoginScreen
import com.garsavik.app.ui.MainScreen
import com.garsavik.app.ui.GarsaVikTheme
import com.garsavik.app.ui.UpdateDialog

class MainActivity : FragmentActivity() {

    /**
     * Scoped to the activity through viewModels(), so its state outlives configuration changes.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GarsaVikTheme(darkTheme = vm.darkTheme) {
                val screen = vm.me
                // These remember values live only in the composition, so recreating the activity
                // clears them and reruns the update check.
                var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
                var updateDismissed by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { updateInfo = vm.checkForUpdate() }
                // The lock check comes first, so a locked, logged-in user never reaches
                // MainScreen. A null me shows LoginScreen even when isLoggedIn is true.
                if (screen != null && vm.isLoggedIn && vm.appLocked) LockScreen(vm)
                else if (screen != null && vm.isLoggedIn) MainScreen(vm, screen)
                else LoginScreen(vm)

                // A mandatory update keeps showing even after it was dismissed
                updateInfo?.let { info ->
                    if (!updateDismissed || info.mandatory) {
                        UpdateDialog(vm, info, onDismiss = { updateDismissed = true })
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Lock when the app goes to background, if locking is enabled
        vm.lockIfEnabled()
    }
}
