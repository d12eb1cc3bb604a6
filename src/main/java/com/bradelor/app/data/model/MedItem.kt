package com.bradelor.app.data.model

/** 一项用药：名称与药品照片路径（对应服务端的 {text, photos}）。 */
data class MedItem(
    val name: String = "",
    val photos: List<String> = emptyList(),
) {
    /** 名称与照片都为空的项在保存时丢弃。 */
    val isBlank: Boolean get() = name.isBlank() && photos.isEmpty()
}
