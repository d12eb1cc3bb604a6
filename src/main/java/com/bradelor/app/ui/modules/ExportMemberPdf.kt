package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope

// 导出单个成员 PDF
internal class ExportMemberPdf(
    private val member: String,
    private val exportScope: CoroutineScope,
    private val exporting: MutableState<Boolean>,
    private val showExportPicker: MutableState<Boolean>,
    private val repo: HomeRepository,
    private val vm: HealthHomeViewModel,
    private val previewPath: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Passes the member name where the all-members export passes "all"; other arguments are
        // the same.
        exportPdf(exportScope, exporting, showExportPicker, repo, vm, previewPath, member)
    }
}
