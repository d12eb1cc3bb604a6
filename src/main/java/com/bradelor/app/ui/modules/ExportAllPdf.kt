/*
 * Starts a PDF export of every member by calling exportPdf with the fixed value "all" in the slot
 * where a single-member export passes a member name. The export scope, the exporting flag, the
 * picker visibility flag, the repository, the view model and the preview path state are passed
 * through as given.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope

// 导出全部成员 PDF
internal class ExportAllPdf(
    private val exportScope: CoroutineScope,
    private val exporting: MutableState<Boolean>,
    private val showExportPicker: MutableState<Boolean>,
    private val repo: HomeRepository,
    private val vm: HealthHomeViewModel,
    private val previewPath: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        exportPdf(exportScope, exporting, showExportPicker, repo, vm, previewPath, "all")
    }
}
