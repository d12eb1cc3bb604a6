/*
 * Returns null for every item, so all items share one null content type.
 */
package com.bradelor.app.ui.modules

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
