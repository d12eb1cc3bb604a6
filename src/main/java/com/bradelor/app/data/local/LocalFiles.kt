package com.bradelor.app.data.local

import com.bradelor.app.data.AppModules
import java.io.File
import java.io.IOException

/**
 * On-device file cache backing the rich items. Uses app-specific external storage,
 * falling back to the internal files dir when it is unavailable.
 */
object LocalFiles {
    private fun root(): File {
        // getExternalFilesDir returns null when external storage is unavailable; filesDir keeps
        // the cache usable.
        val base = AppModules.appContext.getExternalFilesDir(null)
            ?: AppModules.appContext.filesDir
        // Recreated on each call, so saves still work after clearAll removes the tree.
        return File(base, "bradelor").apply { if (!exists()) mkdirs() }
    }

    private fun typeDir(type: String): File =
        File(root(), type).apply { if (!exists()) mkdirs() }

    /** Copy raw imported bytes into the per-type folder; returns the absolute path. */
    fun save(id: String, type: String, bytes: ByteArray, ext: String): String {
        // ext carries its own dot: id "a1", ext ".jpg" gives "a1.jpg". An existing file of that
        // name is overwritten.
        val out = File(typeDir(type), "${id}${ext}")
        out.writeBytes(bytes)
        return out.absolutePath
    }

    /** Copy attachment bytes for slot [slot] into the per-type folder; returns the absolute path. */
    fun saveAttachment(id: String, type: String, slot: Int, bytes: ByteArray, ext: String): String {
        val out = attachmentTarget(id, type, slot, ext)
        out.writeBytes(bytes)
        return out.absolutePath
    }

    /**
     * Returns the target file for slot [slot] of an attachment set (slot 0 = primary).
     * Slot 0 uses the bare [id]+[ext] name; slot k>0 appends "__k".
     */
    fun attachmentTarget(id: String, type: String, slot: Int, ext: String): File {
        // Example with id "a1", ext ".png": slot 0 gives "a1.png", slot 2 gives "a1__2.png";
        // negative slots also get the bare name.
        val suffix = if (slot <= 0) "" else "__$slot"
        return File(typeDir(type), "$id$suffix$ext")
    }

    /** Returns the target file for a location reference photo.
     *  Named `<id>__loc<slot><ext>` in the item's type dir. */
    fun locationPhotoTarget(id: String, type: String, slot: Int, ext: String): File =
        File(typeDir(type), "${id}__loc$slot$ext")

    /** Copy location reference photo bytes into the per-type folder; returns the path. */
    fun saveLocationPhoto(id: String, type: String, slot: Int, bytes: ByteArray, ext: String): String {
        // Id "a1", slot 1, ext ".jpg" writes "a1__loc1.jpg", a name distinct from attachment
        // slots.
        val out = locationPhotoTarget(id, type, slot, ext)
        out.writeBytes(bytes)
        return out.absolutePath
    }

    /** Target file named [id]+[ext] in the per-type folder. */
    fun target(id: String, type: String, ext: String): File = File(typeDir(type), "${id}${ext}")

    /**
     * Throws when the file is missing or unreadable.
     */
    @Throws(IOException::class)
    fun read(path: String): ByteArray = File(path).readBytes()

    fun exists(path: String?): Boolean = path != null && File(path).exists()

    fun delete(path: String?) {
        if (path == null) return
        // Best-effort: failures are swallowed, and a missing file just makes delete return false.
        runCatching { File(path).delete() }
    }

    /** Wipe the whole local file cache. */
    fun clearAll() {
        // Removes every type dir; the next save recreates them through root and typeDir.
        runCatching { root().deleteRecursively() }
    }
}
