package com.bradelor.app.ui.main

/** No-op callback taking two strings. */
private object HomeScreenNoOpPair : (String, String) -> Unit {
    /**
     * Ignores both strings. One shared instance serves every caller of this shape.
     */
    override fun invoke(id: String, type: String) {}
}
