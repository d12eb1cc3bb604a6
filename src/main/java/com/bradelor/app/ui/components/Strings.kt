/*
 * Groups shared UI label strings under nested objects by where they are used.
 */
package com.bradelor.app.ui.components

/** 共用界面文字 */
object Strings {
    object Common {
        const val RENAME = "改名"
        const val DELETE = "删除"
    }
}
