/*
 * Adapts the view model's select to an (Int) -> Unit callback.
 */
package com.bradelor.app.ui.modules

internal class DocViewerSelect(private val vm: DocViewerViewModel) : (Int) -> Unit {
    override operator fun invoke(i: Int) {
        vm.select(i)
    }
}
