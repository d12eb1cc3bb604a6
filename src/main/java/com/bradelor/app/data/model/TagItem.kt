/*
 * One tag with an id, a name and a count that defaults to zero.
 */
package com.bradelor.app.data.model

data class TagItem(
    val id: String = "",
    val name: String = "",
    val count: Int = 0,
)
