package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/** uploadSingle 中解析 meta JSON 所用的类型。 */
class UploadSingleMetaType : TypeToken<Map<String, Any?>>()
