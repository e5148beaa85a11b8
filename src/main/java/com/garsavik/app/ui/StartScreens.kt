/*
 * Provides the three screens around the start of a session: sign-in, the biometric lock and the
 * update offer. Each screen keeps its input and progress in remembered local state and hands the
 * real work to AppViewModel. Suspending calls run on the composition's coroutine scope, and a busy
 * flag disables the buttons until the call returns. The lock screen prompts once when it first
 * appears and again on each Unlock tap. The update dialog downloads the package and passes the
 * file to openAttachment with the installer's MIME type.
 */
package com.garsavik.app.ui

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.garsavik.app.data.AppVersionInfo
import kotlinx.coroutines.launch

/** Sign-in: server address, email and password; the notice tells why the user was signed out. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // The address and email start from the view model's stored values, and the password always
    // starts empty. These are read only once, when the state is first remembered.
    var url by remember { mutableStateOf(vm.serverUrl) }
    var email by remember { mutableStateOf(vm.lastEmail ?: "") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The connection test result is kept apart from the sign-in error, so running a test does not
    // clear or overwrite a failed sign-in message.
    var testResult by remember { mutableStateOf<String?>(null) }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("GarsaVik", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Brand)
            Text("Sign in to your restaurant ledger", color = Muted)
            vm.notice?.let { Text(it, color = Warn) }
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            error?.let { Text(it, color = Bad) }
            // vm.login's return value becomes the error text, so a null result shows no error.
            // Sign-in needs a non-blank email but only a non-empty password, so a password made of
            // spaces still enables the button.
            Button(
                onClick = {
                    busy = true; error = null
                    scope.launch { error = vm.login(url, email, password); busy = false }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
            ) { Text(if (busy) "Signing in…" else "Sign in") }
            // The test uses the address as typed, not a saved one. It shares the busy flag with
            // sign-in, so both buttons stay disabled while either call runs.
            OutlinedButton(
                onClick = { busy = true; scope.launch { testResult = vm.testConnection(url); busy = false } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Test connection") }
            // The colour depends only on whether the returned text starts with "Connected"; any
            // other text is shown as a failure.
            testResult?.let { Text(it, color = if (it.startsWith("Connected")) Good else Bad, fontSize = 13.sp) }
        }
    }
}

/** Shown instead of the app while locked: asks for a strong biometric or the device credential. */
@Composable
fun LockScreen(vm: AppViewModel) {
    // The cast throws if the hosting context is not a FragmentActivity, which BiometricPrompt
    // requires.
    val activity = LocalContext.current as FragmentActivity
    var message by remember { mutableStateOf<String?>(null) }
    // The prompt and its callback are remembered per activity, so they are not rebuilt on every
    // recomposition. The callbacks run on the main thread.
    val prompt = remember(activity) {
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            // Only success unlocks. A single failed match is not handled, so the system prompt
            // stays open. Errors, including the user cancelling, show the text the system
            // supplies.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = vm.unlock()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { message = errString.toString() }
        })
    }
    // Any exception thrown while building or starting the prompt is caught and shown as the
    // message, so the lock screen stays up.
    fun ask() = runCatching {
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock GarsaVik")
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                .build(),
        )
    }.onFailure { message = it.message }
    // Keyed on Unit, this runs once when the screen enters composition, so the prompt opens
    // without a tap. The Unlock button repeats it.
    LaunchedEffect(Unit) { ask() }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("App locked", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            message?.let { Text(it, color = Bad) }
            Button(onClick = { ask() }) { Text("Unlock") }
            // Logging out is offered while locked, so a user who cannot authenticate is not stuck
            // on this screen.
            TextButton(onClick = { vm.logout() }) { Text("Log out") }
        }
    }
}

/** Offers the advertised version; a mandatory one has no "Later". */
@Composable
fun UpdateDialog(vm: AppViewModel, info: AppVersionInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // For a mandatory update, back presses and taps outside the dialog are ignored. Together with
    // the missing "Later" button, this means the dialog cannot be dismissed.
    AlertDialog(
        onDismissRequest = { if (!info.mandatory) onDismiss() },
        title = { Text("Update available: ${info.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!info.notes.isNullOrBlank()) Text(info.notes)
                if (info.mandatory) Text("This update is required.", color = Warn)
                error?.let { Text(it, color = Bad) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true; error = null
                scope.launch {
                    // downloadApk yields a Result. On success the file is opened through
                    // openAttachment with the package-archive type. On failure its message is
                    // shown, with "Download failed." used when the message is null.
                    vm.downloadApk(info.url)
                        .onSuccess { openAttachment(context, it, "application/vnd.android.package-archive") }
                        .onFailure { error = it.message ?: "Download failed." }
                    // busy is cleared after either outcome, so Update can be pressed again after a
                    // failure or a completed download.
                    busy = false
                }
            }) { Text(if (busy) "Downloading…" else "Update") }
        },
        dismissButton = if (info.mandatory) null else ({ TextButton(onClick = onDismiss) { Text("Later") } }),
    )
}
