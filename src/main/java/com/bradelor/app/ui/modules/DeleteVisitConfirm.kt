/*
 * Confirms a visit deletion: asks the view model to delete the visit by its id, then resets the
 * shared delete target to null.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Entry

// 确认删除就诊记录
internal class DeleteVisitConfirm(
    private val vm: HealthHomeViewModel,
    private val visit: Entry,
    private val visitDeleteTarget: MutableState<Entry?>
) : () -> Unit {
    override fun invoke() {
        vm.deleteVisit(visit.id)
        // Runs after deleteVisit, so the target stays set while the delete request is made.
        setVisitDeleteTarget(visitDeleteTarget, null)
    }
}
