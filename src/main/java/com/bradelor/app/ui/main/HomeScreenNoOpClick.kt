/*
 * A stateless singleton callback whose `invoke` ignores the call and returns.
 */
package com.bradelor.app.ui.main

/** No-op action. */
private object HomeScreenNoOpClick : () -> Unit {
    override fun invoke() {}
}
