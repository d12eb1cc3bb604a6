package com.bradelor.app.data.remote

import com.bradelor.app.data.model.User

// 登录接口的响应：成功时带 user，失败时带 error。
data class ApiUserResponse(
    val ok: Boolean? = null,
    val user: User? = null,
    val error: String? = null,
)
