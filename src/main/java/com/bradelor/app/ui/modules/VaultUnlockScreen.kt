/*
 * Renders the vault's gate screen and picks one of three forms from the VaultKeyHolder state:
 * reset after an admin reset, first-time setup, or a locked form with password and fingerprint
 * unlock. The top-level composable owns the busy flag, the error text and the coroutine scope, and
 * passes them down so the forms report progress through callbacks instead of holding their own.
 * Each form checks its input in the click handler, then launches its action on Dispatchers.Default
 * and hands it the password State. No form navigates; leaving the screen depends on the caller
 * passing a new state. Fingerprint unlock goes through launchBiometric, which reports failures
 * through the same error callback.
 */
package com.bradelor.app.ui.modules

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.vault.VaultKeyHolder
import com.bradelor.app.data.vault.VaultKeystore
import com.bradelor.app.ui.theme.ModuleColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The vault unlock / first-time setup screen.
 *
 *  • Locked: master-password field, plus a fingerprint prompt when a wrapped
 *    key is stored and a biometric is ready.
 *  • First-time setup: choose + confirm the master password.
 *  • Reset: an admin reset the master password — choose a new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultUnlockScreen(
    state: VaultKeyHolder.State,
    onBack: () -> Unit,
) {
    // The scope from rememberCoroutineScope is cancelled when this screen leaves composition, and
    // any action still running in it is cancelled too.
    val scope = rememberCoroutineScope()
    // busy and err are held here rather than in each form, so their values carry over when the
    // state switches from one form to another.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // NoSetup selects the setup form and NeedsNewPassword the reset form; every other state falls
    // through to the locked form.
    val isSetup = state is VaultKeyHolder.State.NoSetup
    val isReset = state is VaultKeyHolder.State.NeedsNewPassword

    Scaffold(
        topBar = { TopAppBar(title = { Text("密码本") }, navigationIcon = { remember(onBack) { VaultUnlockBackButton(onBack) }() }) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(20.dp))
                    .background(ModuleColors.vault.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(34.dp), tint = ModuleColors.vault)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                when {
                    // Reset is tested before setup here and in the two whens below, so the title,
                    // description and form always match each other.
                    isReset -> "设置新主密码"
                    isSetup -> "设置主密码"
                    else -> "解锁密码本"
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    isReset -> "管理员已重置你的主密码。设置一个新主密码即可继续访问，原有密码条目全部保留。"
                    isSetup -> "主密码用于加密所有密码条目。忘记主密码可请管理员重置——" +
                        "重置后条目保留，只需重设主密码。"
                    else -> "输入主密码，或用手机指纹解锁。"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))

            // Each form gets setters for busy and err instead of the values' owners, so a
            // background action can switch the spinner and message without holding this screen's
            // state.
            when {
                isReset -> ResetForm(
                    busy = busy,
                    error = err,
                    onBusyChange = { busy = it },
                    onError = { err = it },
                    scope = scope,
                )
                isSetup -> SetupForm(
                    busy = busy,
                    error = err,
                    onBusyChange = { busy = it },
                    onError = { err = it },
                    scope = scope,
                )
                else -> LockedForm(
                    busy = busy,
                    error = err,
                    scope = scope,
                    onBusy = { busy = it },
                    onError = { err = it },
                )
            }
        }
    }
}

@Composable
private fun SetupForm(
    busy: Boolean,
    error: String?,
    onBusyChange: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    scope: CoroutineScope,
) {
    // The State object is kept beside the delegate so the launched action is given the holder
    // itself, not a copy of the string taken at click time.
    val pwdState = remember { mutableStateOf("") }
    var pwd by pwdState
    var pwd2 by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = pwd, onValueChange = { pwd = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("主密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = pwd2, onValueChange = { pwd2 = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("确认主密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ) {
            Text(
                "重要：主密码无法恢复。忘记它时请联系管理员重置——重置后密码条目保留，" +
                    "但需要重新设置主密码。",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(12.dp),
            )
        }
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Both fields must be non-blank. A whitespace-only entry keeps the button disabled, but "
        // a  " is not blank and has length 4, so it passes the length check below.
        val enabled = !busy && pwd.isNotBlank() && pwd2.isNotBlank()
        // The error is cleared first so a stale message doesn't linger. Mismatch is checked before
        // length: "abc" with "abd" reports the mismatch, and "abc" with "abc" reports the
        // 4-character minimum.
        Button(
            onClick = {
                onError(null)
                if (pwd != pwd2) { onError("两次输入不一致"); return@Button }
                if (pwd.length < 4) { onError("主密码至少 4 位"); return@Button }
                onBusyChange(true)
                // This form never navigates away by itself: on success VaultKeyHolder's state turns
                // Unlocked and the caller swaps the screen.
                scope.launch(Dispatchers.Default) { SetupFormSetupAction(pwdState, onBusyChange, onError)(this) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            // busy is set true in onClick and is turned off only through onBusyChange, which the
            // launched action receives.
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            } else {
                Text("创建并进入")
            }
        }
    }
}

/**
 * Shown after an admin reset. The user chooses a new master password, which is passed to
 * VaultKeyHolder.resetMasterPassword.
 */
@Composable
private fun ResetForm(
    busy: Boolean,
    error: String?,
    onBusyChange: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    scope: CoroutineScope,
) {
    // Same State-holder pattern as SetupForm: the action is given the holder, not a snapshot of
    // the text.
    val pwdState = remember { mutableStateOf("") }
    var pwd by pwdState
    var pwd2 by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = pwd, onValueChange = { pwd = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新主密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = pwd2, onValueChange = { pwd2 = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("确认新主密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Same rules as SetupForm: both fields non-blank to enable, then mismatch before the
        // 4-character minimum.
        val enabled = !busy && pwd.isNotBlank() && pwd2.isNotBlank()
        Button(
            onClick = {
                onError(null)
                if (pwd != pwd2) { onError("两次输入不一致"); return@Button }
                if (pwd.length < 4) { onError("主密码至少 4 位"); return@Button }
                onBusyChange(true)
                // This form never leaves by itself, so moving on depends on the state passed into
                // VaultUnlockScreen changing.
                scope.launch(Dispatchers.Default) { ResetFormResetAction(pwdState, onBusyChange, onError)(this) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            } else {
                Text("设置并进入")
            }
        }
    }
}

@Composable
private fun LockedForm(
    busy: Boolean,
    error: String?,
    scope: CoroutineScope,
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
) {
    // The context serves both the biometric readiness check and launchBiometric, which needs it to
    // be a FragmentActivity.
    val context = LocalContext.current
    val pwdState = remember { mutableStateOf("") }
    var pwd by pwdState
    val s = AppModules.settings
    // Biometric-first needs the setting on, a wrapped key stored on this install AND a usable biometric.
    val biometricReady = remember { VaultKeystore.biometricReady(context) }
    // Also computed once: turning the setting on or off, or storing a wrapped key, doesn't flip
    // this flag while the form stays on screen.
    val useBiometricFirst = remember { s.vaultBiometricEnabled && s.vaultWrappedKey != null && biometricReady }

    // Auto-launch the prompt once when biometric-first.
    var autoPrompted by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs when LockedForm enters composition. The flag is set before the
    // prompt starts. When biometric-first is off nothing launches, and the hint below is shown
    // instead.
    LaunchedEffect(Unit) {
        if (useBiometricFirst && !autoPrompted) {
            autoPrompted = true
            launchBiometric(context, onError)
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Offline notice: no session and no vault salt stored yet.
        if (!ApiClient.hasSession() && s.vaultSalt == null) {
            // The notice only informs: the password field and unlock button stay usable.
            Text(
                "需先连接服务器完成初始设置。",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (useBiometricFirst) {
            FilledTonalButton(
                onClick = { launchBiometric(context, onError) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.Fingerprint, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(6.dp))
                Text("使用指纹解锁")
            }
        } else {
            // The checks run in order. If biometrics are ready and the setting is on, the only way
            // useBiometricFirst can be false is a null vaultWrappedKey, so the last hint covers
            // exactly that case.
            val hint = when {
                !biometricReady -> "未检测到手纹，请先在手机系统设置中录入指纹"
                !s.vaultBiometricEnabled -> "指纹解锁已关闭，可在密码本目录页顶栏开启"
                else -> "用主密码解锁一次后，即可用指纹解锁"
            }
            Text(
                hint,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedTextField(
            value = pwd, onValueChange = { pwd = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("主密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only one field here, so the button needs just a non-blank password and no running
        // action.
        val enabled = !busy && pwd.isNotBlank()
        Button(
            onClick = {
                onError(null)
                if (pwd.isBlank()) { onError("请输入主密码"); return@Button }
                onBusy(true)
                // A failed attempt shows the Result's message (e.g. "主密码不正确"). The typed
                // password is cleared after every attempt, on Main before the message shows.
                scope.launch(Dispatchers.Default) { LockedFormUnlockAction(pwdState, { pwd = ""; onBusy(it) }, onError)(this) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            } else {
                Text("解锁")
            }
        }
        Text(
            "忘记主密码可请管理员重置，条目不会丢失。",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Launches the BiometricPrompt; on success unlocks via VaultKeyHolder with the
 * stored key. Any failure is reported through onError so the user can fall back
 * to the master-password field. A no-op when the context isn't a FragmentActivity.
 */
private fun launchBiometric(context: Context, onError: (String?) -> Unit) {
    // context as? FragmentActivity returns null for any other context, so the function returns
    // without showing a prompt or an error.
    val activity = context as? FragmentActivity ?: return
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        // Runs on the main thread because the prompt uses the main executor, so onError changes
        // Compose state from the main thread. On true nothing is shown here, and the screen
        // changes only when the state passed to VaultUnlockScreen changes.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            if (!VaultKeyHolder.unlockWithBiometric(context)) {
                onError("指纹解锁失败，请用主密码")
            }
        }

        // code and msg are ignored. Every error, including the user tapping the negative button,
        // gives the same message.
        override fun onAuthenticationError(code: Int, msg: CharSequence) {
            // Cancelled / lockout / no enrollment → fall back to the password field.
            onError("指纹不可用，请用主密码")
        }

        // BiometricPrompt calls this for each finger it doesn't recognise while the dialog stays
        // open, so the message can appear before the user gives up.
        override fun onAuthenticationFailed() {
            onError("指纹未识别，请用主密码")
        }
    }
    // Binding the prompt to the activity ties its lifecycle to that activity.
    val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(context), callback)
    // Only strong biometrics are allowed and device credential is not, so the negative button text
    // is required for build() to succeed.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("解锁密码本")
        .setSubtitle("验证指纹以解密条目")
        .setNegativeButtonText("用主密码")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build()
    // Any Throwable from authenticate becomes an error message instead of a crash, and the user
    // can still use the password field.
    try {
        prompt.authenticate(info)
    } catch (t: Throwable) {
        onError("指纹解锁不可用，请用主密码")
    }
}
