package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/** 解析 meta JSON 所用的类型。 */
class MetaMapType : TypeToken<Map<String, Any?>>()
