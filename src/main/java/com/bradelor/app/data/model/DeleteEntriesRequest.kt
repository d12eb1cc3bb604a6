/*
 * Request body that carries the ids of the entries to delete.
 */
package com.bradelor.app.data.model

data class DeleteEntriesRequest(val ids: List<String>)
