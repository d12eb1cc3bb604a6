package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

/** 家庭成员：{id, username, display_name, role}。 */
data class FamilyMember(
    val id: String = "",
    val username: String = "",
    @SerializedName("display_name") val displayName: String = "",
    val role: String = "member"
)
