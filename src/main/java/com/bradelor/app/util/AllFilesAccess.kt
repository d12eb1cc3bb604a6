package com.bradelor.app.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

/** 打开本应用「所有文件访问权限」的系统设置页。 */
fun allFilesAccessIntent(pkg: String): Intent =
    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$pkg"))

/** Android 11+ 是否已获所有文件访问权限；更早的系统没有该权限，视为已有。查不到（没有外部存储）时视为没有。 */
fun hasAllFilesAccessPermission(): Boolean =
    Build.VERSION.SDK_INT < 30 || runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
