/*
 * Formats a byte as two lowercase hex digits; 10 gives "0a".
 */
package com.bradelor.app.data.repository

internal val HEX_BYTE: (Byte) -> CharSequence = { "%02x".format(it) }
