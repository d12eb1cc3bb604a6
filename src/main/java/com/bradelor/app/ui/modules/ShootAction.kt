/*
 * Starts a photo capture for one medication entry by first recording that entry's index as the
 * target.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class ShootAction(
    private val index: Int,
    private val shoot: () -> Unit,
    private val shootTargetState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
                                    // The target is written before shoot() runs, so anything shoot
                                    // starts can already read it.
                                    shootTargetState.value = index
                                    shoot()  // 记下目标条目后启动拍照
                                }
}
