package com.bradelor.app.ui.modules

/** Default content type for list items: always null. */
internal object ProfileListNullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
