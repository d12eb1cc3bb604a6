/*
 * Vault credential reply whose fields are all nullable, so any absent value, including reset and
 * unset, arrives as null.
 */
package com.bradelor.app.data.remote

data class VaultAuthResponse(
    val salt: String? = null,
    val iterations: Int? = null,
    val verifier: String? = null,
    val enc_key_pw: String? = null,
    val reset: Boolean? = null,
    val unset: Boolean? = null,
    val error: String? = null
)
