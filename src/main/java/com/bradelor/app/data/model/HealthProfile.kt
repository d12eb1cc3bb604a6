package com.bradelor.app.data.model

/**
 * 家庭成员的健康档案（本地 SettingsStore 以 JSON 保存）。
 * Every field has a default, so HealthProfile(member) and Gson both work.
 */
data class HealthProfile(
    val member: String = "",
    val age: String = "",
    val gender: String = "",
    val idCard: String = "",
    val birthday: String = "",
    val meds: List<MedItem> = emptyList(),
    val chronic: List<String> = emptyList(),
    val cautions: List<String> = emptyList(),
    val allergies: List<String> = emptyList(),
    val bloodType: String = "",
    val updatedAt: String = "",
)
