/*
 * Defines fixed ARGB colours for each module and document type, and maps module type keys to their
 * colour for home tiles. moduleContainer derives its colour from moduleAccent at 14% alpha, so
 * both functions fall back to the document colour for an unknown key.
 */
package com.bradelor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 各模块与文档类型的主色 */
object ModuleColors {
    val diary = Color(0xFF8E6CD8)
    val doc = Color(0xFF3B7DD8)
    val health = Color(0xFFE0566B)
    val item = Color(0xFF2E9E7A)
    val vault = Color(0xFF5C6B7A)
    val reminder = Color(0xFFE89B2D)

    val docIdCard = Color(0xFF3F6FD1)
    val docContract = Color(0xFF7A5AC8)
    val docFinance = Color(0xFFD08A1E)
    val docManual = Color(0xFF2F9CA8)
    val docCertificate = Color(0xFFC4962B)
    val docMedical = Color(0xFFD9534F)
    val docFallback = Color(0xFF6F7F95)
}

/** 类型 → 主色 */
val typeColors: Map<String, Color> = mapOf(
    "diary" to ModuleColors.diary,
    "doc" to ModuleColors.doc,
    "health" to ModuleColors.health,
    "item" to ModuleColors.item,
    "vault" to ModuleColors.vault,
    "reminder" to ModuleColors.reminder,
)

/** 首页模块方块的图标色；未知键用文档色 */
fun moduleAccent(key: String): Color = typeColors[key] ?: ModuleColors.doc

/** 首页模块方块的图标底色 */
fun moduleContainer(key: String): Color = moduleAccent(key).copy(alpha = 0.14f)
