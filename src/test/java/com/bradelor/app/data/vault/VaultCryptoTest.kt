/*
 * Walks VaultCrypto's whole key chain once. A password and salt give a wrap key and an auth key,
 * the wrap key wraps a new random data key, and the auth key yields a verifier. Deriving again
 * from the same password and salt must reproduce the verifier, unwrap the data key and round-trip
 * an encrypted JSON blob. A different password must give a different verifier and local check, and
 * unwrapping or decrypting with its key must throw instead of returning bytes.
 */
package com.bradelor.app.data.vault

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class VaultCryptoTest {
    // The same steps VaultKeyHolder.setup and unlockWithPassword take, at a test-sized iteration count.
    @Test fun roundTripAndWrongPasswordRefused() {
        val salt = VaultCrypto.newSaltB64()
        val (wrapKey, authKey) = VaultCrypto.deriveKeys("correct horse", salt, 1000)
        val keyB64 = VaultCrypto.newKeyB64()
        val wrapped = VaultCrypto.wrapKey(wrapKey, keyB64)
        val verifier = VaultCrypto.makeVerifier(authKey)

        // The second derivation stands for a later unlock. Equal verifiers show that derivation is
        // deterministic for the same password, salt and count.
        val (wrap2, auth2) = VaultCrypto.deriveKeys("correct horse", salt, 1000)
        assertEquals(verifier, VaultCrypto.makeVerifier(auth2))
        // unwrapKey returns the key as Base64 text, which is decoded to raw bytes before encrypt
        // and decrypt use it.
        val key = java.util.Base64.getDecoder().decode(VaultCrypto.unwrapKey(wrap2, wrapped))
        val json = """{"name":"邮箱","pass":"p@ss"}"""
        val blob = VaultCrypto.encrypt(key, json)
        assertNotEquals(json, blob)
        assertEquals(json, VaultCrypto.decrypt(key, blob))

        val (badWrap, badAuth) = VaultCrypto.deriveKeys("wrong horse", salt, 1000)
        assertNotEquals(verifier, VaultCrypto.makeVerifier(badAuth))
        assertNotEquals(VaultCrypto.makeLocalCheck(authKey), VaultCrypto.makeLocalCheck(badAuth))
        // runCatching turns the expected throw into a failure result, so a wrong wrap key that
        // silently produced a key would fail the test.
        assertTrue(runCatching { VaultCrypto.unwrapKey(badWrap, wrapped) }.isFailure)
        // The wrong password's wrap key is used directly as a data key, and decryption must reject
        // it.
        assertTrue(runCatching { VaultCrypto.decrypt(badWrap, blob) }.isFailure)
    }
}
