/*
 * Reply wrapping the current User, which is null when absent.
 */
package com.bradelor.app.data.remote

import com.bradelor.app.data.model.User

data class MeResponse(val user: User? = null)
