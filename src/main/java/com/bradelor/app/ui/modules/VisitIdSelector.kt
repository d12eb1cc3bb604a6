/*
 * Key selector that identifies each visit Entry by its id.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Entry

internal object VisitIdSelector : (Entry) -> Any {
    override fun invoke(item: Entry) = item.id
}
