/*
 * Recovery reply with nullable enc_key and error fields.
 */
package com.bradelor.app.data.remote

data class VaultRecoverResponse(val enc_key: String? = null, val error: String? = null)
