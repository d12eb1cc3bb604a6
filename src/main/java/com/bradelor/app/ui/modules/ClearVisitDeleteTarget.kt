/*
 * Cancels a pending visit deletion by resetting the shared visit delete target to null, leaving
 * the visit itself untouched.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Entry

// 取消删除就诊
internal class ClearVisitDeleteTarget(
    private val visitDeleteTarget: MutableState<Entry?>
) : () -> Unit {
    override fun invoke() {
        setVisitDeleteTarget(visitDeleteTarget, null)
    }
}
