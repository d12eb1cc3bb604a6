package com.bradelor.app.data.model

/** Wrapper for the family user list response. */
data class UsersResponse(
    val users: List<FamilyMember> = emptyList(),
    val error: String? = null
)
