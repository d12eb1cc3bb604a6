package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class MoveFolderRequest(@SerializedName("parent_id") val parentId: String?)
