/*
 * Renders the signed-in user's account page as one scrolling column of section cards: profile,
 * subscription, per-branch capabilities, security controls and app info, followed by a logout
 * button. All displayed data comes from the passed Me value and AppViewModel. The only local state
 * is the password-change form, kept in remember'd variables that survive recomposition but not
 * leaving the composition. The password change runs in a coroutine, and its result string both
 * sets the message and decides whether the fields are cleared.
 */
package com.garsavik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsavik.app.BuildConfig
import com.garsavik.app.data.Me

import kotlinx.coroutines.launch

@Composable
fun AccountScreen(vm: AppViewModel, me: Me, modifier: Modifier) {
    // Coroutine scope tied to this composition, so a password change launched from it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var showPw by remember { mutableStateOf(false) }
    var currentPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    // Null hides the message line. Otherwise it holds either the error text from changePassword or
    // the success text, which is compared literally below.
    var pwMsg by remember { mutableStateOf<String?>(null) }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionCard("Profile") {
            LineItem("Name", me.name)
            LineItem("Email", me.email)
            LineItem("Role", me.role)
            // tenantName is nullable and shows as "-" when absent.
            LineItem("Company", me.tenantName ?: "-")
            LineItem("Currency", me.currency)
        }

        SectionCard("Subscription") {
            LineItem("Valid until", Fmt.date(me.subscriptionEnd))
            // daysLeft is nullable. When it is null, only the end date is shown.
            val d = me.daysLeft
            if (d != null) {
                // Seven or fewer days, including zero or negative values, shows red plus the renew
                // hint. For example, 8 shows green with no hint.
                LineItem("Days left", d.toString(), color = if (d <= 7) Bad else Good)
                if (d <= 7) {
                    Text("Please ask the owner to renew from the website (Subscription page).", color = Bad, fontSize = 12.sp)
                }
            }
        }

        SectionCard("Branches you can see") {
            // Each branch lists the capabilities whose flags are true. A branch with both reads
            // "reports + entry", and one with neither shows an empty value.
            me.branches.forEach { b ->
                val caps = listOfNotNull(
                    if (b.canViewReports) "reports" else null,
                    if (b.canEnter) "entry" else null,
                ).joinToString(" + ")
                LineItem(b.name, caps)
            }
        }

        SectionCard("Security") {
            // The switch row appears only when biometricAvailable() is true. The switch keeps no
            // state of its own and shows whatever vm.biometricEnabled holds.
            if (vm.biometricAvailable()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Unlock with fingerprint / face")
                    Switch(checked = vm.biometricEnabled, onCheckedChange = { vm.enableBiometric(it) })
                }
            }
            // showPw is never set back to false here, so once opened the form stays open while the
            // screen is composed.
            if (!showPw) {
                OutlinedButton(onClick = { showPw = true }) { Text("Change password") }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(currentPw, { currentPw = it }, label = { Text("Current password") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(newPw, { newPw = it }, label = { Text("New password") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = PasswordVisualTransformation())
                    // The colour is picked by matching the exact success string, so this literal
                    // must stay identical to the one assigned after changePassword.
                    pwMsg?.let { Text(it, color = if (it == "Password changed.") Good else Bad, fontSize = 13.sp) }
                    Button(onClick = {
                        scope.launch {
                            // changePassword returns an error message, or null on success
                            val err = vm.changePassword(currentPw, newPw)
                            // A null result means success. Fields are cleared only on success, so
                            // a failed attempt keeps the typed values for a retry.
                            pwMsg = err ?: "Password changed."
                            if (pwMsg == "Password changed.") { currentPw = ""; newPw = "" }
                        }
                    }) { Text("Update password") }
                }
            }
        }

        SectionCard("App") {
            LineItem("Server", vm.serverUrl)
            LineItem("Version", BuildConfig.VERSION_NAME)
        }

        // Logout is called directly on tap with no confirmation step.
        Button(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Bad)) { Text("Log out") }
    }
}
