package com.bradelor.app.data.repository

/** 导入结果：导入条数、错误数与提示信息。 */
data class ImportSummary(val count: Int, val errors: Int, val message: String?)
