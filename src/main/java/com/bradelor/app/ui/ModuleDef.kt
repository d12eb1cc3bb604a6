package com.bradelor.app.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.bradelor.app.data.model.EntryType

/**
 * 模块定义 —— 类型、标签、图标，以及目录的叫法和是否带文件。
 */
data class ModuleDef(
    val type: EntryType,
    val label: String,
    val icon: ImageVector,
    /** 目录的叫法 */
    val folderNoun: String = "目录",
    /** 该模块的条目是否带文件 */
    val fileRequired: Boolean = false,
) {
    /** 目录为空时的提示 */
    val emptyHint: String get() = "还没有${folderNoun}"
}
