package com.bradelor.app.ui.main

/** Second no-op action. */
private object HomeScreenNoOpSecondClick : () -> Unit {
    /**
     * Behaves like HomeScreenNoOpClick, but is a distinct, unequal object.
     */
    override fun invoke() {}
}
