/*
 * Runs a suspending call and wraps its value or its failure in a Resource, turning HTTP, network
 * and other exceptions into readable error messages.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.util.Resource
import java.io.IOException
import retrofit2.HttpException

internal suspend fun <T> HomeRepository.safe(call: suspend () -> T): Resource<T> =
    try {
        Resource.Success(call())
    } catch (e: HttpException) {
        if (e.code() == 401) HomeRepository.markSessionExpired()   // 401: session expired
        // The parsed error body is preferred, then the HTTP message, and a failure while reading
        // the body also falls back to that message.
        val body = try { e.response()?.errorBody()?.string()?.let { parseError(it) } ?: e.message() }
                   catch (ex: Exception) { e.message() }
        Resource.Error(body ?: "请求失败 (${e.code()})")
    } catch (e: IOException) {
        Resource.Error("网络错误：${e.localizedMessage ?: "无法连接服务器"}")
    } catch (e: Exception) {
        Resource.Error(e.localizedMessage ?: "未知错误")
    }
