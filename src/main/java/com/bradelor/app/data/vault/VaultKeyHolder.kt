/*
 * Keeps the vault's decrypted encryption key in memory as a state flow and moves it between
 * checking, setup, locked and unlocked states. Password paths derive a wrap key and an auth key
 * from password, salt and iteration count through VaultCrypto. They check the auth key against the
 * server verifier or a locally cached check, then wrap or unwrap the random vault key. They also
 * write salt, iterations, local check and wrapped copy to AppModules.settings so later unlocks can
 * work offline. The biometric path instead unwraps a Keystore-wrapped copy saved by tryWrap or
 * enableBiometric, and onBackground with onForeground lock after a minute away.
 */
package com.bradelor.app.data.vault

import android.content.Context
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.remote.VaultAuthRequest
import com.bradelor.app.data.repository.HomeRepository
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object VaultKeyHolder {
    sealed interface State {
        data object Checking : State
        data object NoSetup : State
        data object Locked : State
        data object NeedsNewPassword : State
        /**
         * Only this state carries the raw vault key bytes, so dropping to any other state removes
         * the key from the flow.
         */
        data class Unlocked(val encKey: ByteArray) : State
    }

    /**
     * Stays Checking until refreshSetup resolves it to a concrete state.
     */
    val state = MutableStateFlow<State>(State.Checking)

    /**
     * Null in every state except Unlocked.
     */
    fun encKeyOrNull(): ByteArray? = (state.value as? State.Unlocked)?.encKey
    fun isUnlocked(): Boolean = state.value is State.Unlocked

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later refreshes; IO
     * suits the network call inside.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repo = HomeRepository()
    /**
     * One minute in the background before onForeground locks.
     */
    private const val LOCK_TIMEOUT_MS = 60_000L

    /**
     * Zero means onBackground has not run yet, and onForeground then skips the timeout check.
     */
    private var backgroundAt = 0L

    fun refreshSetup() {
        scope.launch {
            // An already unlocked vault is never downgraded by a refresh.
            if (state.value is State.Unlocked) return@launch
            if (!ApiClient.hasSession()) {
                state.value = State.Locked
                return@launch
            }
            // A failed request becomes null, so an offline device falls through to the salt branch
            // below.
            val auth = runCatching { ApiClient.api.vaultAuth() }.getOrNull()
            when {
                // The server flagged a reset: local unlock material is dropped and the user must
                // pick a new password through resetMasterPassword.
                auth?.reset == true -> {
                    clearLocalVault()
                    state.value = State.NeedsNewPassword
                }
                // The vault no longer exists on the server, so both the unlock material and the
                // local mirror are cleared.
                auth?.unset == true -> {
                    clearLocalVault()
                    repo.dropLocalVaultMirror()
                    state.value = State.NoSetup
                }
                auth?.salt == null -> {
                    // Offline with a cached salt gives Locked, so password unlock can use the
                    // local check; offline with nothing cached gives NoSetup. A server reply
                    // without salt gives Locked.
                    state.value = if (auth == null && AppModules.settings.vaultSalt == null) {
                        State.NoSetup
                    } else {
                        State.Locked
                    }
                }
                // The salt branch above makes auth non-null here; a salt without a
                // password-wrapped key is treated as no setup.
                auth.enc_key_pw == null -> {
                    clearLocalVault()
                    repo.dropLocalVaultMirror()
                    state.value = State.NoSetup
                }
                else -> state.value = State.Locked
            }
        }
    }

    private fun clearLocalVault() {
        with(AppModules.settings) {
            vaultSalt = null
            vaultIterations = 0
            vaultLocalCheck = null
            vaultEncKeyPw = null
            vaultWrappedKey = null
        }
        // Deleting the Keystore key as well leaves nothing that could unwrap an old biometric
        // blob.
        VaultKeystore.deleteKey()
    }

    /**
     * Creates a fresh salt and random vault key, wraps the key under the password, uploads salt,
     * verifier and wrapped copy, and only then caches material locally and unlocks.
     */
    suspend fun setup(password: String): Result<Unit> = runCatching {
        check(password.isNotBlank()) { "主密码不能为空" }
        val salt = VaultCrypto.newSaltB64()
        val iter = 600_000
        val (wrapKey, authKey) = VaultCrypto.deriveKeys(password, salt, iter)
        val keyB64 = VaultCrypto.newKeyB64()
        val wrapped = VaultCrypto.wrapKey(wrapKey, keyB64)
        val res = ApiClient.api.setVaultAuth(
            VaultAuthRequest(
                salt = salt,
                iterations = iter,
                verifier = VaultCrypto.makeVerifier(authKey),
                enc_key_pw = wrapped,
                keyB64
            )
        )
        // error() throws, and runCatching turns that into a failed Result, so a rejected request
        // persists nothing and leaves the state unchanged.
        res.error?.let { error(it) }
        val enc = Base64.getDecoder().decode(keyB64)
        persistLocalUnlockMaterial(salt, iter, authKey, wrapped)
        state.value = State.Unlocked(enc)
        tryWrap(enc)
    }

    suspend fun unlockWithPassword(password: String): Result<Unit> = runCatching {
        check(password.isNotBlank()) { "请输入主密码" }
        val store = AppModules.settings
        val param = fetchParams()
        val salt = param.salt ?: error("尚未设置主密码")
        val (wrapKey, authKey) = VaultCrypto.deriveKeys(password, salt, param.iterations)
        // The server verifier takes priority; offline, the check cached by
        // persistLocalUnlockMaterial is used; with neither, unlock fails, so the first unlock on a
        // device needs the network.
        val verified = when {
            param.verifier != null -> VaultCrypto.makeVerifier(authKey) == param.verifier
            store.vaultLocalCheck != null ->
                VaultCrypto.makeLocalCheck(authKey) == store.vaultLocalCheck
            else -> error("无法校验主密码（离线且本机无缓存，请先联网解锁一次）")
        }
        if (!verified) error("主密码不正确")

        val wrapped = param.encKeyPw ?: error("缺少密钥包装副本（旧版数据，请重新设置主密码）")
        val keyB64 = VaultCrypto.unwrapKey(wrapKey, wrapped)
        val enc = Base64.getDecoder().decode(keyB64)
        // Refreshing the cache keeps later offline unlocks in step with the current server salt
        // and iterations.
        persistLocalUnlockMaterial(salt, param.iterations, authKey, wrapped)
        state.value = State.Unlocked(enc)
        tryWrap(enc)
    }

    /** 主密码遗忘：从服务端取回托管的 enc_key，并设置新主密码。 */
    suspend fun resetMasterPassword(newPassword: String): Result<Unit> = runCatching {
        check(newPassword.isNotBlank()) { "新主密码不能为空" }
        // Only valid after refreshSetup saw the server reset flag; the data object compares equal
        // to its single instance.
        check(state.value == State.NeedsNewPassword) { "当前无需重设主密码" }
        check(ApiClient.hasSession()) { "需先连接服务器完成重设" }

        val recovered = ApiClient.api.recoverVaultKey()
        recovered.error?.let { error(it) }
        // The recovered key is rewrapped under the new password, since the old password is not
        // available.
        val keyB64 = recovered.enc_key ?: error("服务端未返回托管密钥")

        val salt = VaultCrypto.newSaltB64()
        val iter = 600_000
        val (wrapKey, authKey) = VaultCrypto.deriveKeys(newPassword, salt, iter)
        val wrapped = VaultCrypto.wrapKey(wrapKey, keyB64)
        val res = ApiClient.api.setVaultAuth(
            VaultAuthRequest(
                salt = salt,
                iterations = iter,
                verifier = VaultCrypto.makeVerifier(authKey),
                enc_key_pw = wrapped,
            )
        )
        res.error?.let { error(it) }

        val enc = Base64.getDecoder().decode(keyB64)
        persistLocalUnlockMaterial(salt, iter, authKey, wrapped)
        state.value = State.Unlocked(enc)
        tryWrap(enc)
    }

    /**
     * Returns false when no wrapped blob is stored. When unwrap returns null, the blob and
     * Keystore key are removed so later attempts fail at once and the user falls back to the
     * password.
     */
    fun unlockWithBiometric(context: Context): Boolean {
        val store = AppModules.settings
        val wrapped = store.vaultWrappedKey ?: return false
        val enc = VaultKeystore.unwrap(context, wrapped)
        return if (enc != null) {
            state.value = State.Unlocked(enc)
            true
        } else {
            store.vaultWrappedKey = null
            VaultKeystore.deleteKey()
            false
        }
    }

    fun lock() {
        // Only changes the state; stored unlock material stays, so password or biometric unlock
        // still works.
        state.value = State.Locked
    }

    fun onBackground() {
        backgroundAt = System.currentTimeMillis()
    }

    fun onForeground() {
        if (state.value is State.Unlocked && backgroundAt > 0L) {
            // Example: background at t=0 and foreground at 60,001 ms locks, while exactly 60,000
            // ms stays unlocked.
            if (System.currentTimeMillis() - backgroundAt > LOCK_TIMEOUT_MS) lock()
        }
    }

    suspend fun changeMasterPassword(oldPassword: String, newPassword: String): Result<Unit> =
        runCatching {
            // Requires Unlocked because the new wrapped copy is made from the key held in memory,
            // not unwrapped again.
            val unlocked = state.value as? State.Unlocked ?: error("请先解锁")
            check(newPassword.isNotBlank()) { "新主密码不能为空" }
            val param = fetchParams()
            val salt = param.salt ?: error("尚未设置主密码")
            // Only the old auth key is needed, to verify the old password; the old wrap key is
            // discarded.
            val (_, oldAuthKey) = VaultCrypto.deriveKeys(oldPassword, salt, param.iterations)
            // As in unlockWithPassword: the server verifier wins, else the locally cached check.
            val verified = when {
                param.verifier != null -> VaultCrypto.makeVerifier(oldAuthKey) == param.verifier
                AppModules.settings.vaultLocalCheck != null ->
                    VaultCrypto.makeLocalCheck(oldAuthKey) == AppModules.settings.vaultLocalCheck
                else -> error("无法校验原主密码")
            }
            if (!verified) error("原主密码不正确")
            // Re-encodes the in-memory key to Base64, the form wrapKey takes elsewhere.
            val keyB64 = Base64.getEncoder().encodeToString(unlocked.encKey)

            val newSalt = VaultCrypto.newSaltB64()
            val iter = 600_000
            val (wrapKey, authKey) = VaultCrypto.deriveKeys(newPassword, newSalt, iter)
            val wrapped = VaultCrypto.wrapKey(wrapKey, keyB64)
            ApiClient.api.setVaultAuth(
                VaultAuthRequest(
                    salt = newSalt,
                    iterations = iter,
                    verifier = VaultCrypto.makeVerifier(authKey),
                    enc_key_pw = wrapped,
                )
            ).also { it.error?.let { e -> error(e) } }

            // The state stays Unlocked with the same key; only salt, iterations, check and wrapped
            // copy change.
            persistLocalUnlockMaterial(newSalt, iter, authKey, wrapped)
        }

    /**
     * Uses server parameters when a session exists and the server has a live salt, else the cached
     * ones. The cached set has no verifier, so callers fall back to the local check, and a null
     * salt makes them fail.
     */
    private suspend fun fetchParams(): Params {
        if (ApiClient.hasSession()) {
            runCatching { ApiClient.api.vaultAuth() }.getOrNull()?.let { auth ->
                if (auth.unset != true && auth.salt != null) {
                    return Params(
                        auth.salt,
                        auth.iterations ?: 600_000,
                        auth.verifier,
                        auth.enc_key_pw,
                        reset = auth.reset == true,
                    )
                }
            }
        }
        val store = AppModules.settings
        return Params(
            store.vaultSalt,
            store.vaultIterations.takeIf { it > 0 } ?: 600_000,
            null,
            store.vaultEncKeyPw,
            reset = false,
        )
    }

    private fun persistLocalUnlockMaterial(
        salt: String,
        iterations: Int,
        authKey: ByteArray,
        encKeyPw: String
    ) {
        with(AppModules.settings) {
            vaultSalt = salt
            vaultIterations = iterations
            // Stores a local check derived from the auth key, which lets the password be verified
            // offline.
            vaultLocalCheck = VaultCrypto.makeLocalCheck(authKey)
            vaultEncKeyPw = encKeyPw
        }
    }

    /**
     * Quietly skipped when biometrics are off or not ready; a null blob keeps any stored blob.
     */
    private fun tryWrap(enc: ByteArray) {
        val store = AppModules.settings
        if (!store.vaultBiometricEnabled) return
        val context = AppModules.appContext
        if (!VaultKeystore.biometricReady(context)) return
        val blob = VaultKeystore.wrap(context, enc)
        if (blob != null) store.vaultWrappedKey = blob
    }

    /**
     * Needs Unlocked; the enabled flag is set only after wrapping succeeds, so a failure leaves
     * settings as they were.
     */
    fun enableBiometric(): Boolean {
        val enc = encKeyOrNull() ?: return false
        val context = AppModules.appContext
        if (!VaultKeystore.biometricReady(context)) return false
        val blob = VaultKeystore.wrap(context, enc) ?: return false
        AppModules.settings.vaultWrappedKey = blob
        AppModules.settings.vaultBiometricEnabled = true
        return true
    }

    fun disableBiometric() {
        AppModules.settings.vaultBiometricEnabled = false
        AppModules.settings.vaultWrappedKey = null
        // Deleting the key also makes any leftover blob unusable.
        VaultKeystore.deleteKey()
    }

    /**
     * Unlock parameters from either source; a null verifier means the local check must decide.
     */
    private data class Params(
        val salt: String?,
        val iterations: Int,
        val verifier: String?,
        val encKeyPw: String?,
        val reset: Boolean,
    )
}
