/*
 * Room database holding the entries and folders tables at schema version 3, with two migrations: 1
 * to 2 adds the LRU access column and 2 to 3 rewrites stored metadataJson.
 */
package com.bradelor.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [EntryEntity::class, FolderEntity::class],
    version = 3,
    exportSchema = true,
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun entryDao(): LocalDao

    companion object {
        // Adds the file-cache LRU access column.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL needs a DEFAULT so existing rows get 0, matching the entity's
                // lastAccessAt = 0L, which puts them first in cachedEntries' oldest-first order.
                db.execSQL("ALTER TABLE entries ADD COLUMN lastAccessAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Strips retired per-item fields from existing rows' metadataJson (see [RetiredItemFields]).
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Collect changed rows first, then rewrite (no UPDATE inside the cursor loop).
                val updates = ArrayList<Pair<String?, String>>() // (newMetadataJson, id)
                db.query("SELECT id, metadataJson FROM entries WHERE metadataJson IS NOT NULL").use { c ->
                    while (c.moveToNext()) {
                        val id = c.getString(0)
                        val meta = c.getString(1)
                        val stripped = RetiredItemFields.strip(meta)
                        // Rows are rewritten only when strip returns a non-null value that differs
                        // from the stored JSON; a null or unchanged result leaves the row as it
                        // is.
                        if (stripped != null && stripped != meta) updates += stripped to id
                    }
                }
                // Both values are bound as parameters, so the JSON text needs no quoting.
                updates.forEach { (meta, id) ->
                    db.execSQL("UPDATE entries SET metadataJson = ? WHERE id = ?", arrayOf(meta, id))
                }
            }
        }
    }
}
