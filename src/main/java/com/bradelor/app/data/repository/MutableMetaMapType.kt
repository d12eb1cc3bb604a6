package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/** Gson type for a meta map that is edited before it is written back. */
class MutableMetaMapType : TypeToken<MutableMap<String, Any?>>()
