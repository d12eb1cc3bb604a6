package com.bradelor.app.data.repository

import com.bradelor.app.data.model.Entry

/** Orders entries by creation time, treating a missing time as the empty string. */
class CreatedAtComparator : java.util.Comparator<Entry> {
    /**
     * Null times compare as "", so they sort before every non-empty time; order is by string.
     */
    override fun compare(o1: Entry, o2: Entry): Int =
        compareValues(o1.createdAt ?: "", o2.createdAt ?: "")
}
