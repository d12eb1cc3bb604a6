/*
 * Lists the modules in a fixed order and maps a type string to one of them, returning the first
 * module when no module's type value matches.
 */
package com.bradelor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Password
import com.bradelor.app.data.model.EntryType

/**
 * Order matters here: moduleOf falls back to index 0, the diary module, for an unknown type, so
 * reordering this list changes that fallback.
 */
val MODULES = listOf(
    ModuleDef(EntryType.DIARY, "日记", Icons.Filled.EditNote),
    ModuleDef(EntryType.DOC, "文档", Icons.Filled.Description, folderNoun = "目录", fileRequired = true),
    ModuleDef(EntryType.HEALTH, "健康", Icons.Filled.MonitorHeart),
    ModuleDef(EntryType.ITEM, "物品", Icons.Filled.Inventory2),
    ModuleDef(EntryType.VAULT, "密码本", Icons.Filled.Password),
)

/** 按类型查找模块，找不到时回退到第一个 */
fun moduleOf(type: String): ModuleDef = MODULES.firstOrNull { it.type.value == type } ?: MODULES[0]
