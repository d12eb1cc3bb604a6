package com.bradelor.app.util

/** MediaStore 中一个文件的大小与修改时间（秒），用于判断外部编辑是否改动了文件。 */
data class MediaSnapshot(val size: Long, val dateModified: Long)
