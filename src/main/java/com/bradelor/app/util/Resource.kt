package com.bradelor.app.util

/** Result of a repository call: data, an error message for the UI, or still loading. */
sealed class Resource<T> {
    data class Success<T>(val data: T) : Resource<T>()
    data class Error<T>(val message: String) : Resource<T>()
    class Loading<T> : Resource<T>()
}
