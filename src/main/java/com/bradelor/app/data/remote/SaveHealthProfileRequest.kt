/*
 * Health-profile fields to save; unlike RemoteHealthProfile, it has no member field and no
 * defaults, and carries clientUpdatedAt.
 */
package com.bradelor.app.data.remote

data class SaveHealthProfileRequest(
    val age: String,
    val gender: String,
    val idCard: String,
    val birthday: String,
    val meds: List<RemoteMedItem>,
    val chronic: List<String>,
    val cautions: List<String>,
    val allergies: List<String>,
    val bloodType: String,
    val clientUpdatedAt: String
)
