package com.bradelor.app.ui.modules

/**
 * Returns null for every record, so all rows share one content type.
 */
internal object NoContentType : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
