/*
 * Holds one member's health profile from the remote side, with meds as RemoteMedItem entries;
 * every field defaults to an empty string or list, so it can be built with no arguments.
 */
package com.bradelor.app.data.remote

data class RemoteHealthProfile(
    val member: String = "",
    val age: String = "",
    val gender: String = "",
    val idCard: String = "",
    val birthday: String = "",
    val meds: List<RemoteMedItem> = emptyList(),
    val chronic: List<String> = emptyList(),
    val cautions: List<String> = emptyList(),
    val allergies: List<String> = emptyList(),
    val bloodType: String = "",
    val updatedAt: String = ""
)
