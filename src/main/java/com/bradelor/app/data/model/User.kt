/*
 * Holds a user parsed with Gson; display_name maps to displayName, and role defaults to member.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: String = "",
    val username: String = "",
    @SerializedName("display_name") val displayName: String = "",
    val role: String = "member"
)
