package com.bradelor.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Queries taking a nullable folder or parent id use IS rather than =, so a null argument matches
 * root rows; `= NULL` never matches in SQL. Flow queries re-emit whenever their table changes.
 */
@Dao
interface LocalDao {
    /** Reactive list of a type's entries in one folder (most recent first). NULL folder = the "My Files" root. */
    @Query("SELECT * FROM entries WHERE type = :type AND folderId IS :folderId ORDER BY createdAt DESC")
    fun entriesInFolder(type: String, folderId: String?): Flow<List<EntryEntity>>

    /** Subfolders of a parent (NULL parent = root). */
    @Query("SELECT * FROM folders WHERE type = :type AND parentId IS :parentId ORDER BY name")
    fun subfolders(type: String, parentId: String?): Flow<List<FolderEntity>>

    /** All folders of a type. */
    @Query("SELECT * FROM folders WHERE type = :type ORDER BY name")
    fun folders(type: String): Flow<List<FolderEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM entries WHERE id = :id")
    suspend fun getEntry(id: String): EntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(e: EntryEntity)

    /**
     * Matches by primary key; with no stored row nothing changes, unlike insertEntry, whose
     * REPLACE overwrites an existing row.
     */
    @Update
    suspend fun updateEntry(e: EntryEntity)

    /**
     * ABORT makes a duplicate folder id throw instead of overwriting, unlike insertEntry's
     * REPLACE.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertFolder(f: FolderEntity)

    @Update
    suspend fun updateFolder(f: FolderEntity)

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getFolder(id: String): FolderEntity?

    @Query("DELETE FROM entries WHERE id = :id")
    suspend fun deleteEntry(id: String)

    /**
     * Removes only the folder row; its entries and child folders stay unless deleted separately.
     */
    @Query("DELETE FROM folders WHERE id = :id")
    suspend fun deleteFolder(id: String)

    /** Mark an entry as uploaded with its server mapping. */
    @Query("UPDATE entries SET synced = 1, remoteId = :remoteId, remotePath = :remotePath WHERE id = :id")
    suspend fun markSynced(id: String, remoteId: String, remotePath: String?)

    /** Point an entry's cached file at a local path. */
    @Query("UPDATE entries SET localPath = :localPath, lastAccessAt = :accessAt WHERE id = :id")
    suspend fun setLocalPath(id: String, localPath: String?, accessAt: Long)

    /** Stamp an entry's LRU access time. */
    @Query("UPDATE entries SET lastAccessAt = :accessAt WHERE id = :id")
    suspend fun touchAccess(id: String, accessAt: Long)

    /** Entries whose files may be in the local cache (localPath set), LRU-ascending (oldest first). */
    @Query("SELECT * FROM entries WHERE localPath IS NOT NULL ORDER BY lastAccessAt ASC, createdAt ASC, id ASC") // id tiebreak = deterministic eviction
    suspend fun cachedEntries(): List<EntryEntity>

    /**
     * Only rows flagged synced; entries bound by remotePath alone appear in remoteBoundEntries,
     * not here.
     */
    @Query("SELECT * FROM entries WHERE synced = 1")
    suspend fun syncedEntries(): List<EntryEntity>

    /** Entries not yet uploaded to the server. */
    @Query("SELECT * FROM entries WHERE synced = 0")
    suspend fun unsynced(): List<EntryEntity>

    /**
     * Removes only the type's root-level entries; entries inside folders are kept.
     */
    @Query("DELETE FROM entries WHERE type = :type AND folderId IS NULL")
    suspend fun deleteDefaultEntries(type: String)

    /** Number of a type's entries in the default (root) folder. */
    @Query("SELECT COUNT(*) FROM entries WHERE type = :type AND folderId IS NULL")
    suspend fun defaultCount(type: String): Int

    /** Most recent entry of a type in the default (root) folder. */
    @Query("SELECT * FROM entries WHERE type = :type AND folderId IS NULL ORDER BY createdAt DESC, id DESC LIMIT 1")
    suspend fun latestEntryDefault(type: String): EntryEntity?

    /** Most recent entry of a type in the given folder. */
    @Query("SELECT * FROM entries WHERE type = :type AND folderId = :folderId ORDER BY createdAt DESC, id DESC LIMIT 1")
    suspend fun latestEntryInFolder(type: String, folderId: String): EntryEntity?

    /** Reverse mapping: the entry already bound to a given server doc. */
    @Query("SELECT * FROM entries WHERE remoteId = :remoteId LIMIT 1")
    suspend fun byRemoteId(remoteId: String): EntryEntity?
    @Query("SELECT * FROM folders WHERE type = :type AND parentId IS NULL AND name = :name LIMIT 1")
    suspend fun rootFolderByName(type: String, name: String): FolderEntity?

    /** Entries whose bytes live on the server (path-bound or marked synced). */
    @Query("SELECT * FROM entries WHERE synced = 1 OR remotePath IS NOT NULL")
    suspend fun remoteBoundEntries(): List<EntryEntity>

    /**
     * Room binds one parameter per id; an empty list deletes nothing.
     */
    @Query("DELETE FROM entries WHERE id IN (:ids)")
    suspend fun deleteEntries(ids: List<String>)

    /**
     * Same list binding as deleteEntries; entries inside these folders are not removed.
     */
    @Query("DELETE FROM folders WHERE id IN (:ids)")
    suspend fun deleteFolders(ids: List<String>)

    /** Move an item to a folder (NULL = the default root "My Files" folder). */
    @Query("UPDATE entries SET folderId = :folderId WHERE id = :id")
    suspend fun setEntryFolder(id: String, folderId: String?)

    /**
     * Direct children only, across all types; walking a subtree needs repeated calls. Uses =, so
     * it never lists root folders.
     */
    @Query("SELECT * FROM folders WHERE parentId = :parentId")
    suspend fun childrenOf(parentId: String): List<FolderEntity>

    /** One-shot per-folder counts; NULL-folder (default) items are never counted per folder. */
    @Query("SELECT folderId, COUNT(*) AS cnt FROM entries WHERE type = :type AND folderId IS NOT NULL GROUP BY folderId")
    suspend fun folderCounts(type: String): List<FolderCountRow>

    /** One-shot count of a type's entries in one folder. */
    @Query("SELECT COUNT(*) FROM entries WHERE type = :type AND folderId = :folderId")
    suspend fun folderCount(type: String, folderId: String): Int

    /**
     * No type filter, so entries of every type in these folders go; root entries (null folderId)
     * never match.
     */
    @Query("DELETE FROM entries WHERE folderId IN (:folderIds)")
    suspend fun deleteEntriesInFolders(folderIds: List<String>)

    /**
     * One-shot read of every type in the folder, unlike the type-filtered flow entriesInFolder.
     */
    @Query("SELECT * FROM entries WHERE folderId = :folderId ORDER BY createdAt DESC")
    suspend fun entriesInFolderNow(folderId: String): List<EntryEntity>
    /**
     * Same rows as subfolders(type, null).
     */
    @Query("SELECT * FROM folders WHERE type = :type AND parentId IS NULL ORDER BY name")
    fun rootFolders(type: String): Flow<List<FolderEntity>>

    /** Reactive histogram: folder -> count. */
    @Query("SELECT folderId, COUNT(*) AS cnt FROM entries WHERE type = :type AND folderId IS NOT NULL GROUP BY folderId")
    fun folderCountsFlow(type: String): Flow<List<FolderCountRow>>

    /** A type's entries NOT sitting in an empty-valued subfolder ("").
     *  NULL-equality is FALSE in SQL, so plain `folderId <> ''` would wrongly drop root items. */
    @Query("SELECT * FROM entries WHERE type = :type AND (folderId IS NULL OR folderId <> '') ORDER BY createdAt DESC")
    fun entriesDefault(type: String): Flow<List<EntryEntity>>

    /** All of a type's entries across folders (most recent first). */
    @Query("SELECT * FROM entries WHERE type = :type ORDER BY createdAt DESC")
    fun entriesByType(type: String): Flow<List<EntryEntity>>

    /** Offline title search over local mirrors (newest first). */
    @Query(
        "SELECT * FROM entries WHERE title LIKE '%' || :q || '%' ESCAPE '\\' " +
                "COLLATE NOCASE ORDER BY createdAt DESC",
    )
    /**
     * Backslash is the declared escape character, so callers must prefix %, _ and \ in q with \ to
     * match them literally. Example: to find "50%" pass q = "50\%".
     */
    fun search(q: String): Flow<List<EntryEntity>>

    /** Per-type version of [search]: results limited to the given types. */
    @Query(
        "SELECT * FROM entries WHERE type IN (:types) AND title LIKE '%' || :q || '%' ESCAPE '\\' " +
                "COLLATE NOCASE ORDER BY createdAt DESC",
    )
    /**
     * An empty types list yields no rows, since IN () matches nothing.
     */
    fun searchByType(q: String, types: List<String>): Flow<List<EntryEntity>>
}
