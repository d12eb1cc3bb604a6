package com.bradelor.app.data.vault

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 密码本加密：主密码经 PBKDF2-HMAC-SHA256 派生出 64 字节，前 32 字节为包装密钥（wrapKey，
 * 用来加密随机的数据密钥），后 32 字节为认证密钥（authKey，只用来算校验值）。
 * 数据密钥以 AES-256-GCM 加密条目载荷；密文格式为 Base64(12 字节 IV ‖ 密文+标签)。
 */
object VaultCrypto {
    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    private fun randomB64(n: Int): String = b64.encodeToString(ByteArray(n).also { random.nextBytes(it) })

    fun newSaltB64(): String = randomB64(16)

    /** 新的 256 位数据密钥（标准 Base64，无换行）。 */
    fun newKeyB64(): String = randomB64(32)

    /** 返回 (wrapKey, authKey)。 */
    fun deriveKeys(password: String, saltB64: String, iterations: Int): Pair<ByteArray, ByteArray> {
        val spec = PBEKeySpec(password.toCharArray(), unb64.decode(saltB64), iterations, 512)
        val out = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    fun wrapKey(wrapKey: ByteArray, keyB64: String): String = encryptBytes(wrapKey, unb64.decode(keyB64))

    /** 密码错时 GCM 标签校验失败并抛出异常。 */
    fun unwrapKey(wrapKey: ByteArray, wrapped: String): String = b64.encodeToString(decryptBytes(wrapKey, wrapped))

    /** 上传给服务端校验主密码的值。 */
    fun makeVerifier(authKey: ByteArray): String = hmac(authKey, "bradelor-vault-verifier")

    /** 只存本机、离线解锁时校验主密码的值（与服务端的不同）。 */
    fun makeLocalCheck(authKey: ByteArray): String = hmac(authKey, "bradelor-vault-local-check")

    fun encrypt(key: ByteArray, plaintextJson: String): String = encryptBytes(key, plaintextJson.toByteArray(Charsets.UTF_8))

    fun decrypt(key: ByteArray, blob: String): String = String(decryptBytes(key, blob), Charsets.UTF_8)

    private fun hmac(key: ByteArray, label: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(label.toByteArray()))

    private fun encryptBytes(key: ByteArray, plain: ByteArray): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return b64.encodeToString(iv + c.doFinal(plain))
    }

    private fun decryptBytes(key: ByteArray, blob: String): ByteArray {
        val raw = unb64.decode(blob)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        return c.doFinal(raw, 12, raw.size - 12)
    }
}
