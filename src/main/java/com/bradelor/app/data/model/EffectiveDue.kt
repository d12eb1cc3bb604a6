/*
 * Holds a due date, days left, an in-window flag and an age; every field is optional.
 */
package com.bradelor.app.data.model

data class EffectiveDue(
    val date: String? = null,
    val daysLeft: Int? = null,
    val inWindow: Boolean = false,
    val yearsOld: Int? = null,
)
