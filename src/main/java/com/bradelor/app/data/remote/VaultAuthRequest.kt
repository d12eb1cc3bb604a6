/*
 * Vault credential payload with salt, iterations, verifier and enc_key_pw; enc_key may be omitted.
 */
package com.bradelor.app.data.remote

data class VaultAuthRequest(
    val salt: String,
    val iterations: Int,
    val verifier: String,
    val enc_key_pw: String,
    val enc_key: String? = null
)
