/*
 * Closes the export picker by setting its shared visibility flag to false.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 关闭导出选择器
internal class HideExportPicker(
    private val showExportPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowExportPicker(showExportPicker, false)
    }
}
