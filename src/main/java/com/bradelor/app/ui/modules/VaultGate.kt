/*
 * Gates the vault screens behind an unlock state and supplies the vault's toolbar security
 * actions. VaultGate asks VaultKeyHolder to refresh its setup state once, then observes its state
 * flow: Unlocked renders the caller's content, Checking renders a loading indicator, and every
 * other state falls through to the unlock or setup screen. decryptVaultPayload reads an encrypted
 * string from a metadata map, decrypts it with the key VaultKeyHolder currently holds, and parses
 * the result with a shared Gson instance. VaultSecurityActions offers locking, a biometric toggle
 * dialog and a master-password change dialog whose work runs on a background dispatcher.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.vault.VaultCrypto
import com.bradelor.app.data.vault.VaultKeyHolder
import com.bradelor.app.data.vault.VaultKeystore
import com.bradelor.app.data.vault.VaultPayload
import com.bradelor.app.ui.components.LoadingState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One Gson instance is shared by both JSON helpers below so payloads are serialized and parsed
 * with the same configuration.
 */
private val vaultGson = Gson()

fun vaultPayloadToJson(p: VaultPayload): String = vaultGson.toJson(p)

/**
 * runCatching turns a parse exception from malformed JSON into null instead of letting it reach
 * the caller.
 */
fun vaultPayloadFromJson(json: String): VaultPayload? =
    runCatching { vaultGson.fromJson(json, VaultPayload::class.java) }.getOrNull()

/** 从 metadata 解出保险柜明文（未解锁或解密失败返回 null） */
fun decryptVaultPayload(metadata: Map<String, Any?>?): VaultPayload? {
    // Each step returns null early: no held key (the vault is locked), a missing or non-string
    // "vault" entry, a decrypt that throws, or unparseable JSON, so callers cannot tell these
    // causes apart.
    val key = VaultKeyHolder.encKeyOrNull() ?: return null
    val blob = metadata?.get("vault") as? String ?: return null
    val json = runCatching { VaultCrypto.decrypt(key, blob) }.getOrNull() ?: return null
    return vaultPayloadFromJson(json)
}

/** 保险柜守卫：未解锁时显示解锁/设置界面；解锁通过才显示 content */
@Composable
fun VaultGate(onBack: () -> Unit, content: @Composable () -> Unit) {
    // 进入时刷新一次设置状态
    LaunchedEffect(Unit) { VaultKeyHolder.refreshSetup() }
    // collectAsState recomposes whenever the holder's state changes, so unlocking swaps in content
    // and locking removes it without any navigation call.
    val state by VaultKeyHolder.state.collectAsState()
    when (state) {
        is VaultKeyHolder.State.Unlocked -> content()
        is VaultKeyHolder.State.Checking -> LoadingState()
        else -> VaultUnlockScreen(state = state, onBack = onBack)  // 其余状态 → 解锁/设置界面
    }
}

/** 保险柜页顶栏操作：锁定 / 开关生物识别 / 修改主密码 */
@Composable
fun VaultSecurityActions() {
    // Visibility flags for the two dialogs; remember keeps them across recompositions of the
    // toolbar.
    var showChange by remember { mutableStateOf(false) }
    var showBiometric by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    IconButton(onClick = { VaultKeyHolder.lock() }) { Icon(Icons.Default.Lock, contentDescription = "锁定") }
    IconButton(onClick = { showBiometric = true }) { Icon(Icons.Default.Fingerprint, contentDescription = "生物识别") }
    IconButton(onClick = { showChange = true }) { Icon(Icons.Default.Key, contentDescription = "修改密码") }

    if (showBiometric) {
        val context = LocalContext.current
        val s = AppModules.settings
        var biometricError by remember { mutableStateOf<String?>(null) }
        // Not remembered, so device biometric readiness is checked again on each recomposition of
        // the dialog.
        val biometricReady = VaultKeystore.biometricReady(context)
        // 本机是否已启用指纹且存有包装后的密钥
        var biometricOn by remember { mutableStateOf(s.vaultBiometricEnabled && s.vaultWrappedKey != null) }

        // The confirm button only closes the dialog; switch changes take effect immediately in
        // onCheckedChange and need no separate save.
        AlertDialog(
            onDismissRequest = { showBiometric = false },
            confirmButton = { TextButton(onClick = { showBiometric = false }) { Text("完成") } },
            title = { Text("生物识别") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("用指纹解锁密码本", modifier = Modifier.weight(1f))
                        Switch(
                            checked = biometricOn,
                            enabled = biometricReady,
                            onCheckedChange = { on ->
                                biometricError = null
                                if (on) {
                                    // enableBiometric reports success as a Boolean; only on true
                                    // does the switch turn on, otherwise it stays off and the
                                    // error text is shown.
                                    if (VaultKeyHolder.enableBiometric()) biometricOn = true
                                    else biometricError = "当前无法启用指纹（设备未录入指纹或已锁定），请先用主密码解锁"
                                } else {
                                    // Disabling has no failure path here, so the switch is cleared
                                    // unconditionally.
                                    VaultKeyHolder.disableBiometric()
                                    biometricOn = false
                                }
                            }
                        )
                    }
                    // Shown together with the disabled switch when the device reports biometrics
                    // as not ready.
                    if (!biometricReady) Text("未检测到手纹，请先在手机系统设置中录入指纹。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    biometricError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Text("开启后指纹直接解密本机缓存的密钥副本，不需要再输主密码；退后台超时后仍需重新解锁。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }

    if (showChange) {
        // These fields are remembered inside the if block, so they are discarded when the dialog
        // closes and start empty each time it reopens.
        var oldPwd by remember { mutableStateOf("") }
        var newPwd by remember { mutableStateOf("") }
        var newPwd2 by remember { mutableStateOf("") }
        var err by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        // Tapping outside cannot dismiss the dialog while a change is running, and the cancel
        // button is hidden for the same reason.
        AlertDialog(
            onDismissRequest = { if (!busy) showChange = false },
            confirmButton = {
                TextButton(
                    enabled = !busy && oldPwd.isNotBlank() && newPwd.isNotBlank() && newPwd == newPwd2,
                    onClick = {
                        err = null; busy = true
                        coroutineScope.launch(Dispatchers.Default) {
                            // The password change runs on Dispatchers.Default to keep re-wrapping
                            // the key off the main thread; a failed Result stores its exception
                            // message, or a generic fallback when the message is null.
                            val r = VaultKeyHolder.changeMasterPassword(oldPwd, newPwd)
                            r.exceptionOrNull()?.let { err = it.message ?: "修改失败" }
                            busy = false
                            // err was cleared before launch, so it is non-null here only when this
                            // attempt failed; the dialog then stays open to show the error.
                            if (err == null) showChange = false
                        }
                    }
                ) { Text("确认修改") }
            },
            dismissButton = { if (!busy) TextButton(onClick = { showChange = false }) { Text("取消") } },
            title = { Text("修改保险柜主密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // While busy, the input fields are replaced by a progress indicator, but their
                    // remembered values survive and reappear if the change fails.
                    if (busy) {
                        Text("正在重新加密主密钥，请稍候…")
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    } else {
                        Text("条目内容不受影响（加密钥不变，只换主密码对它的包装）。忘记新主密码可请管理员重置，重置后条目保留。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(oldPwd, { oldPwd = it }, label = { Text("当前主密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(newPwd, { newPwd = it }, label = { Text("新主密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(newPwd2, { newPwd2 = it }, label = { Text("再次输入新主密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        )
    }
}
