package com.bradelor.app.ui.picker

/** LazyColumn 项的默认 contentType：恒为 null。 */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all items share one reuse pool.
     */
    override fun invoke(item: Any?) = null
}
