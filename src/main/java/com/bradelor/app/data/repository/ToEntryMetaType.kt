package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/** toEntry 中解析 meta JSON 所用的类型。 */
class ToEntryMetaType : TypeToken<Map<String, Any?>>()
