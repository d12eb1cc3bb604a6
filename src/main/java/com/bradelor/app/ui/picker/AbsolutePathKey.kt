/*
 * Singleton function object: two File objects with the same absolute path produce equal keys.
 */
package com.bradelor.app.ui.picker

import java.io.File

/** 列表 key：文件的绝对路径。 */
private object AbsolutePathKey : (File) -> String {
    override fun invoke(file: File): String = file.absolutePath
}
