package com.bradelor.app.ui.modules

/** Default content type for list items: always null. */
internal object ProfileListNullKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
