package com.bradelor.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class MigrationTest {
    @Test fun version1MigratesTo3() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val file = ctx.getDatabasePath("mig.db").apply { parentFile?.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            // version 1: no lastAccessAt column
            db.execSQL("CREATE TABLE entries (id TEXT NOT NULL, type TEXT NOT NULL, title TEXT NOT NULL, content TEXT, localPath TEXT, originalName TEXT, folderId TEXT, createdAt TEXT NOT NULL, metadataJson TEXT, synced INTEGER NOT NULL, remoteId TEXT, remotePath TEXT, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE folders (id TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, parentId TEXT, createdAt TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO entries (id, type, title, createdAt, metadataJson, synced) VALUES ('e1', 'item', 'Lamp', '2024-01-01', ?, 0)",
                arrayOf("{\"price\":12,\"location\":\"hall\"}"))
            db.version = 1
        }
        val room = Room.databaseBuilder(ctx, LocalDatabase::class.java, "mig.db")
            .addMigrations(LocalDatabase.MIGRATION_1_2, LocalDatabase.MIGRATION_2_3)
            .allowMainThreadQueries().build()
        room.openHelper.writableDatabase.query("SELECT lastAccessAt, metadataJson FROM entries WHERE id = 'e1'").use { c ->
            c.moveToFirst()
            assertEquals(0L, c.getLong(0))
            assertEquals("{\"location\":\"hall\"}", c.getString(1))
        }
        assertEquals(3, room.openHelper.writableDatabase.version)
        room.close()
    }
}
