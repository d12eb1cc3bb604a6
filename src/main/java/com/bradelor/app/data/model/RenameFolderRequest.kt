package com.bradelor.app.data.model

data class RenameFolderRequest(val name: String)
