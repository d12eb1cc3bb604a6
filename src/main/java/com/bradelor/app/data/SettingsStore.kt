/*
 * Persists app settings and account-bound sync state in one private SharedPreferences file. Simple
 * values are stored directly, and collections are stored as Gson JSON strings decoded through the
 * TypeToken subclasses. Each getter reads straight from preferences and falls back to a default or
 * an empty collection when a key is missing or its JSON fails to parse, and each setter writes
 * with apply. Reminder dismissals live in two sets: a local dismissed set that drops past birthday
 * keys on read, and a pending set holding dismissals that must survive a merge with server keys.
 * wipeAccountData removes account data in one edit and leaves connection and cache settings.
 */
package com.bradelor.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.model.ReminderItem.Companion.BIRTHDAY_KEY_PREFIX
import com.bradelor.app.data.model.ReminderRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight persistent settings (server url, connection state, folder mapping)
 * backed by SharedPreferences.
 */
class SettingsStore(context: Context) {

    /**
     * All values live in this one private preferences file; renaming it would leave earlier stored
     * settings unread.
     */
    private val prefs = context.getSharedPreferences("bradelor_settings", Context.MODE_PRIVATE)
    /**
     * One Gson instance serializes every JSON-valued key; collections are decoded with the
     * TypeToken subclasses so their generic element types survive erasure.
     */
    private val gson = Gson()

    /**
     * The setter trims whitespace and drops one trailing slash, so ' host/ ' is stored as 'host'
     * but 'host//' as 'host/'; the getter falls back to the default when the key is absent.
     */
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(value) = prefs.edit()
            .putString(KEY_SERVER_URL, value.trim().removeSuffix("/")).apply()

    /**
     * Reads false until a setter stores true.
     */
    var connected: Boolean
        get() = prefs.getBoolean(KEY_CONNECTED, false)
        set(value) = prefs.edit().putBoolean(KEY_CONNECTED, value).apply()

    /** Last user id; null when unset or blank. */
    var lastUserId: String?
        get() = prefs.getString(KEY_LAST_USER_ID, null)?.ifBlank { null }
        set(value) = prefs.edit().putString(KEY_LAST_USER_ID, value ?: "").apply()

    /**
     * Reads true when never set.
     */
    var onDemandSync: Boolean
        get() = prefs.getBoolean(KEY_ON_DEMAND_SYNC, true)
        set(value) = prefs.edit().putBoolean(KEY_ON_DEMAND_SYNC, value).apply()

    /** Content-cache limit in bytes. */
    var cacheLimitBytes: Long
        get() = prefs.getLong(KEY_CACHE_LIMIT, DEFAULT_CACHE_LIMIT)
        set(value) = prefs.edit().putLong(KEY_CACHE_LIMIT, value).apply()

    /**
     * Reads 0 when never set; wipeAccountData keeps it.
     */
    var storageAutoDeclined: Int
        get() = prefs.getInt(KEY_STORAGE_AUTO_DECLINED, 0)
        set(value) = prefs.edit().putInt(KEY_STORAGE_AUTO_DECLINED, value).apply()

    /** epoch ms of last sync. */
    var lastSyncMillis: Long
        get() = prefs.getLong(KEY_LAST_SYNC_MILLIS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC_MILLIS, value).apply()

    // ── Sync state ──────────────────────────────────────────────
    // Free-form text kept apart from lastSyncMillis; wipeAccountData clears both.
    var lastSync: String
        get() = prefs.getString(KEY_LAST_SYNC, "") ?: ""
        set(text) = prefs.edit().putString(KEY_LAST_SYNC, text).apply()

    /**
     * Each call decodes a fresh map, so callers must pass edits back through setFolderMap to
     * persist them; a missing key, corrupt JSON or a JSON null all yield an empty map.
     */
    fun folderMap(): MutableMap<String, String> {
        val raw = prefs.getString(KEY_FOLDER_MAP, null) ?: return mutableMapOf()
        return try {
            gson.fromJson<MutableMap<String, String>>(raw, FolderMapType().type) ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    fun setFolderMap(map: Map<String, String>) {
        prefs.edit().putString(KEY_FOLDER_MAP, gson.toJson(map)).apply()
    }

    /**
     * Same decode-or-empty contract as folderMap, on a separate key.
     */
    fun remoteFolderMap(): MutableMap<String, String> {
        val raw = prefs.getString(KEY_REMOTE_FOLDER_MAP, null) ?: return mutableMapOf()
        return try {
            gson.fromJson<MutableMap<String, String>>(raw, RemoteFolderMapType().type) ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    fun setRemoteFolderMap(map: Map<String, String>) {
        prefs.edit().putString(KEY_REMOTE_FOLDER_MAP, gson.toJson(map)).apply()
    }

    /**
     * Shared decoder for every id-set key; a missing key or unparseable JSON returns an empty set
     * instead of throwing, so a corrupt value is replaced on the next write.
     */
    private fun readIdSet(key: String): MutableSet<String> {
        val raw = prefs.getString(key, null) ?: return mutableSetOf()
        return try {
            gson.fromJson<MutableSet<String>>(raw, IdSetType().type) ?: mutableSetOf()
        } catch (_: Exception) {
            mutableSetOf()
        }
    }

    /**
     * Replaces the whole stored set; apply updates the in-memory preferences at once and writes to
     * disk asynchronously.
     */
    private fun writeIdSet(key: String, set: Set<String>) {
        prefs.edit().putString(key, gson.toJson(set)).apply()
    }

    /**
     * Pending-delete queues for folders and entries, each a plain id set under its own key.
     */
    fun pendingDeleteFolders(): MutableSet<String> = readIdSet(KEY_PENDING_DELETE_FOLDERS)
    fun setPendingDeleteFolders(set: Set<String>) = writeIdSet(KEY_PENDING_DELETE_FOLDERS, set)
    fun pendingDeleteEntries(): MutableSet<String> = readIdSet(KEY_PENDING_DELETE_ENTRIES)
    fun setPendingDeleteEntries(set: Set<String>) = writeIdSet(KEY_PENDING_DELETE_ENTRIES, set)

    // ── Default folder custom name per type ──
    // Empty/unset = fall back to built-in default name.
    fun defaultFolderName(type: String): String =
        prefs.getString(KEY_DEFAULT_FOLDER_NAME_PREFIX + type, null)?.ifBlank { null } ?: "默认"

    /**
     * Storing a blank name makes defaultFolderName fall back to the built-in name again.
     */
    fun setDefaultFolderName(type: String, name: String) {
        prefs.edit().putString(KEY_DEFAULT_FOLDER_NAME_PREFIX + type, name).apply()
    }

    // ── Health profiles ──
    fun healthMembers(): List<String> {
        // A missing key or corrupt JSON reads as an empty member list.
        val raw = prefs.getString(KEY_HEALTH_MEMBERS, null) ?: return emptyList()
        return try {
            gson.fromJson<List<String>>(raw, HealthMembersType().type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * distinct drops repeated names, keeping the first occurrence and the original order.
     */
    fun setHealthMembers(list: List<String>) {
        prefs.edit().putString(KEY_HEALTH_MEMBERS, gson.toJson(list.distinct())).apply()
    }

    /**
     * An absent key yields a fresh profile for this member without writing anything.
     */
    fun healthProfile(member: String): HealthProfile {
        val raw = prefs.getString(KEY_HEALTH_PROFILE_PREFIX + member, null) ?: return HealthProfile(member)
        // New schema first; legacy schema (meds: array of strings) is migrated and saved
        runCatching { gson.fromJson(raw, HealthProfile::class.java) }.getOrNull()?.let { return it }
        // Reached only when the new-schema parse threw or returned null; each legacy med string
        // becomes one MedItem and the other fields are copied as they are.
        runCatching { gson.fromJson(raw, LegacyHealthProfile::class.java) }.getOrNull()?.let { old ->
            val migrated = HealthProfile(
                member = old.member.ifBlank { member },
                meds = old.meds.map { MedItem(it) },
                chronic = old.chronic,
                cautions = old.cautions,
                allergies = old.allergies,
                bloodType = old.bloodType,
                updatedAt = old.updatedAt,
            )
            // The migrated profile is written back so later reads take the new-schema path; it is
            // stored under migrated.member, which is the legacy member name when that is
            // non-blank.
            setHealthProfile(migrated)
            return migrated
        }
        // Both parses failed: an empty profile is returned and the stored value is left untouched.
        return HealthProfile(member)
    }

    fun setHealthProfile(p: HealthProfile) {
        // The key is built from p.member, so saving a profile with a different member name writes
        // a new key and leaves the old one.
        prefs.edit().putString(KEY_HEALTH_PROFILE_PREFIX + p.member, gson.toJson(p)).apply()
    }

    /**
     * Removes only the profile; the name stays in healthMembers until setHealthMembers is called
     * without it.
     */
    fun deleteHealthProfile(member: String) {
        prefs.edit().remove(KEY_HEALTH_PROFILE_PREFIX + member).apply()
    }

    // ── Health profiles sync mirror ──
    fun healthSyncSnapshot(): MutableMap<String, HealthSyncEntry> {
        // Decode-or-empty, like the other JSON maps.
        val raw = prefs.getString(KEY_HEALTH_SYNC_SNAPSHOT, null) ?: return mutableMapOf()
        return try {
            gson.fromJson<MutableMap<String, HealthSyncEntry>>(raw, HealthSyncSnapshotType().type) ?: mutableMapOf()
        } catch (_: Exception) { mutableMapOf() }
    }

    fun setHealthSyncSnapshot(map: Map<String, HealthSyncEntry>) {
        prefs.edit().putString(KEY_HEALTH_SYNC_SNAPSHOT, gson.toJson(map)).apply()
    }

    /** Profiles whose deletion is pending. */
    fun pendingDeleteProfiles(): MutableSet<String> = readIdSet(KEY_PENDING_DELETE_PROFILES)
    fun setPendingDeleteProfiles(set: Set<String>) = writeIdSet(KEY_PENDING_DELETE_PROFILES, set)

    // ── Dismissed reminders ───────────
    /**
     * Dismissed reminder keys, **self-cleaned** on read:
     *   - legacy birthday keys are migrated by [migrateLegacyBirthdayKey];
     *   - birthday keys ending in a `yyyy-MM-dd` date drop when that date is before today
     *     (dates compare lexicographically); keys without such a date are kept.
     * The cleaned set is written back when it changed.
     */
    fun dismissedReminders(): MutableSet<String> {
        // Locale.US keeps the digits ASCII so the string compares character by character with
        // dates stored in keys; the date uses the device's default time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // raw is kept for the change check below.
        val raw = readIdSet(KEY_DISMISSED_REMINDERS)
        // Mapping before filtering lets migrated keys be date-checked, and collecting into a set
        // merges legacy keys that migrate to the same key.
        val cleaned = raw.map { migrateLegacyBirthdayKey(it) }
            .filterTo(mutableSetOf()) { key ->
                if (!key.startsWith(BIRTHDAY_KEY_PREFIX)) return@filterTo true
                // The last '|' segment is the date candidate; a key with no '|' yields an empty
                // string and is kept by the length check.
                val d = key.substringAfterLast('|', "")
                // Equal-length yyyy-MM-dd strings sort chronologically, so d >= today keeps
                // today's and later dates; segments not 10 characters long are always kept.
                d.length != 10 || d >= today
            }
        // Written back only when cleaning changed the set, so a clean read costs no write; merged
        // duplicates shrink the size, and a migration alone changes equality.
        if (cleaned.size != raw.size || cleaned != raw) writeIdSet(KEY_DISMISSED_REMINDERS, cleaned)
        return cleaned
    }

    /**
     * Legacy birthday key `birthday|<prefix>:<day>|<date>` → `birthday|<day>|<date>`;
     * any other key is returned unchanged.
     */
    private fun migrateLegacyBirthdayKey(key: String): String {
        // Example with ab:cd|ef after the prefix: birth is ab:cd, to is ef and the key becomes the
        // prefix followed by cd|ef.
        if (!key.startsWith(BIRTHDAY_KEY_PREFIX)) return key
        val rest = key.removePrefix(BIRTHDAY_KEY_PREFIX)
        // Without a '|' after the prefix the key is not in the legacy shape.
        if (!rest.contains('|')) return key
        val birth = rest.substringBeforeLast('|')
        val to = rest.substringAfterLast('|')
        // Keys with no ':' before the date are already in the current shape and pass through.
        if (!birth.contains(':')) return key
        val md = birth.substringAfterLast(':')
        // A blank part after the last ':' keeps the key unchanged rather than producing an empty
        // day.
        return if (md.isBlank()) key else "$BIRTHDAY_KEY_PREFIX$md|$to"
    }
    /**
     * Overwrites the whole set; callers read, modify and pass it back.
     */
    fun setDismissedReminders(set: Set<String>) = writeIdSet(KEY_DISMISSED_REMINDERS, set)

    /** Dismissed reminder keys still pending sync. */
    fun pendingDismissReminders(): MutableSet<String> {
        // The returned set is mutable but unsaved; callers persist edits with
        // setPendingDismissReminders.
        val set = readIdSet(KEY_PENDING_DISMISS_REMINDERS)
        // One-time migration: copy existing dismissed keys into pending.
        if (!prefs.getBoolean(KEY_DISMISS_MIRROR_MIGRATED, false)) {
            // The flag is written before the copy, and neither this method nor wipeAccountData
            // clears it, so the copy runs at most once per preferences file.
            prefs.edit().putBoolean(KEY_DISMISS_MIRROR_MIGRATED, true).apply()
            // Reading through dismissedReminders applies its cleaning first, so expired birthday
            // keys are not queued.
            val legacy = dismissedReminders()
            if (legacy.isNotEmpty()) {
                set.addAll(legacy)
                // Persisted only when something was copied; otherwise the stored pending set is
                // unchanged.
                setPendingDismissReminders(set)
            }
        }
        return set
    }
    fun setPendingDismissReminders(set: Set<String>) = writeIdSet(KEY_PENDING_DISMISS_REMINDERS, set)

    /** Dismiss one reminder: updates the local set and adds it to pending. */
    fun dismissReminder(key: String) {
        // Blank keys are ignored, so neither set receives them.
        if (key.isBlank()) return
        // Reading through dismissedReminders also cleans and rewrites stale keys before the new
        // one is added.
        setDismissedReminders(dismissedReminders().apply { add(key) })
        // The key stays pending so a later server merge keeps it; the first call may also trigger
        // the one-time copy in pendingDismissReminders.
        setPendingDismissReminders(pendingDismissReminders().apply { add(key) })
    }

    /** Replaces the dismissed set with the server keys plus the still-pending keys. */
    fun mergeServerDismissReminders(serverKeys: Collection<String>) {
        // Example: server {a}, pending {b} and local {a, b, c} give {a, b}. A local-only key that
        // is no longer pending is dropped, while pending keys survive even when the server lacks
        // them. The pending set is not cleared here.
        val merged = serverKeys.toMutableSet().apply { addAll(pendingDismissReminders()) }
        setDismissedReminders(merged)
    }

    // ── Reminder sync mirror ──
    fun reminderRecords(): MutableList<ReminderRecord> {
        // A missing key or corrupt JSON yields an empty list.
        val raw = prefs.getString(KEY_REMINDER_RECORDS, null) ?: return mutableListOf()
        return try {
            gson.fromJson<MutableList<ReminderRecord>>(raw, ReminderRecordsType().type) ?: mutableListOf()
        } catch (_: Exception) { mutableListOf() }
    }

    fun setReminderRecords(list: List<ReminderRecord>) {
        prefs.edit().putString(KEY_REMINDER_RECORDS, gson.toJson(list)).apply()
    }

    /**
     * Decode-or-empty like healthSyncSnapshot, keyed by string.
     */
    fun reminderSyncSnapshot(): MutableMap<String, ReminderSyncEntry> {
        val raw = prefs.getString(KEY_REMINDER_SYNC_SNAPSHOT, null) ?: return mutableMapOf()
        return try {
            gson.fromJson<MutableMap<String, ReminderSyncEntry>>(raw, ReminderSyncSnapshotType().type) ?: mutableMapOf()
        } catch (_: Exception) { mutableMapOf() }
    }

    fun setReminderSyncSnapshot(map: Map<String, ReminderSyncEntry>) {
        prefs.edit().putString(KEY_REMINDER_SYNC_SNAPSHOT, gson.toJson(map)).apply()
    }

    /** Reminders whose deletion is pending. */
    fun pendingDeleteReminders(): MutableSet<String> = readIdSet(KEY_PENDING_DELETE_REMINDERS)
    fun setPendingDeleteReminders(set: Set<String>) = writeIdSet(KEY_PENDING_DELETE_REMINDERS, set)

    // ── Reminder notification scheduling state ──
    fun scheduledReminderIds(): MutableSet<String> = readIdSet(KEY_SCHEDULED_REMINDER_IDS)
    fun setScheduledReminderIds(set: Set<String>) = writeIdSet(KEY_SCHEDULED_REMINDER_IDS, set)

    // ── Vault key material ─────────────────────
    // String values read as null when unset or blank; null is written as "".

    var vaultWrappedKey: String?
        get() = prefs.getString(KEY_VAULT_WRAPPED_KEY, null)?.ifBlank { null }
        set(value) = prefs.edit().putString(KEY_VAULT_WRAPPED_KEY, value ?: "").apply()

    var vaultLocalCheck: String?
        get() = prefs.getString(KEY_VAULT_LOCAL_CHECK, null)?.ifBlank { null }
        set(value) = prefs.edit().putString(KEY_VAULT_LOCAL_CHECK, value ?: "").apply()

    var vaultSalt: String?
        get() = prefs.getString(KEY_VAULT_SALT, null)?.ifBlank { null }
        set(value) = prefs.edit().putString(KEY_VAULT_SALT, value ?: "").apply()

    /**
     * Reads 0 when unset, so callers cannot tell an unset value from a stored 0.
     */
    var vaultIterations: Int
        get() = prefs.getInt(KEY_VAULT_ITERATIONS, 0)
        set(value) = prefs.edit().putInt(KEY_VAULT_ITERATIONS, value).apply()

    /** 用户是否开启生物识别解锁（默认开启）。 */
    var vaultBiometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_VAULT_BIOMETRIC_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_VAULT_BIOMETRIC_ENABLED, value).apply()

    var vaultEncKeyPw: String?
        get() = prefs.getString(KEY_VAULT_ENC_KEY_PW, null)?.ifBlank { null }
        set(value) = prefs.edit().putString(KEY_VAULT_ENC_KEY_PW, value ?: "").apply()

    /**
     * Wipe account-bound local data: sync mirrors, pending queues, last sync state,
     * vault settings and the per-member / per-type prefixed keys.
     *
     * Kept: serverUrl / connected / cacheLimitBytes / onDemandSync / storageAutoDeclined / lastUserId.
     */
    fun wipeAccountData() {
        // Every removal goes through one editor and a single apply, so the keys disappear
        // together.
        prefs.edit().apply {
            // Sync mirrors
            remove(KEY_FOLDER_MAP)
            remove(KEY_REMOTE_FOLDER_MAP)
            remove(KEY_PENDING_DELETE_FOLDERS)
            remove(KEY_PENDING_DELETE_ENTRIES)
            remove(KEY_PENDING_DELETE_PROFILES)
            remove(KEY_REMINDER_RECORDS)
            remove(KEY_REMINDER_SYNC_SNAPSHOT)
            remove(KEY_PENDING_DELETE_REMINDERS)
            remove(KEY_SCHEDULED_REMINDER_IDS)
            remove(KEY_HEALTH_MEMBERS)
            remove(KEY_HEALTH_SYNC_SNAPSHOT)
            remove(KEY_DISMISSED_REMINDERS)
            remove(KEY_PENDING_DISMISS_REMINDERS)
            // Last sync
            remove(KEY_LAST_SYNC)
            remove(KEY_LAST_SYNC_MILLIS)
            // Vault
            remove(KEY_VAULT_WRAPPED_KEY)
            remove(KEY_VAULT_LOCAL_CHECK)
            remove(KEY_VAULT_SALT)
            remove(KEY_VAULT_ITERATIONS)
            remove(KEY_VAULT_BIOMETRIC_ENABLED)
            remove(KEY_VAULT_ENC_KEY_PW)
            // Prefixed keys: health profiles + user-defined default folder names
            val extra = prefs.all.keys.filter {
                it.startsWith(KEY_HEALTH_PROFILE_PREFIX) ||
                    it.startsWith(KEY_DEFAULT_FOLDER_NAME_PREFIX)
            }
            // Removing every key with these prefixes clears profiles and custom folder names for
            // all members and types, including ones no longer listed anywhere.
            extra.forEach { remove(it) }
        }.apply()
    }

    companion object {
        /**
         * 2^31 bytes, i.e. 2 GiB, used when no cache limit has been stored.
         */
        const val DEFAULT_CACHE_LIMIT = 2_147_483_648L
        const val STORAGE_AUTO_DECLINE_CAP = 2
        /** Default server address. */
        val DEFAULT_SERVER_URL = "https://server.example"

        /**
         * These strings are the stored key names; changing one leaves values saved under the old
         * name unread.
         */
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_CONNECTED = "connected"
        private const val KEY_LAST_USER_ID = "last_user_id"
        private const val KEY_ON_DEMAND_SYNC = "on_demand_sync"
        private const val KEY_CACHE_LIMIT = "cache_limit_bytes"
        private const val KEY_STORAGE_AUTO_DECLINED = "storage_auto_declined"
        private const val KEY_LAST_SYNC_MILLIS = "last_sync_millis"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_FOLDER_MAP = "folder_map"
        private const val KEY_REMOTE_FOLDER_MAP = "remote_folder_map"
        private const val KEY_PENDING_DELETE_FOLDERS = "pending_delete_folders"
        private const val KEY_PENDING_DELETE_ENTRIES = "pending_delete_entries"
        /**
         * Prefix keys are completed with a folder type or member name, and wipeAccountData finds
         * them by prefix.
         */
        private const val KEY_DEFAULT_FOLDER_NAME_PREFIX = "default_folder_name_"
        private const val KEY_HEALTH_MEMBERS = "health_members"
        private const val KEY_HEALTH_PROFILE_PREFIX = "health_profile_"
        private const val KEY_HEALTH_SYNC_SNAPSHOT = "health_sync_snapshot"
        private const val KEY_DISMISSED_REMINDERS = "dismissed_reminders"
        private const val KEY_PENDING_DISMISS_REMINDERS = "pending_dismiss_reminders"
        // One-time flag for copying dismissed keys into pending
        private const val KEY_DISMISS_MIRROR_MIGRATED = "dismiss_mirror_migrated_v206"
        private const val KEY_REMINDER_RECORDS = "reminder_records"
        private const val KEY_REMINDER_SYNC_SNAPSHOT = "reminder_sync_snapshot"
        private const val KEY_PENDING_DELETE_REMINDERS = "pending_delete_reminders"
        private const val KEY_PENDING_DELETE_PROFILES = "pending_delete_profiles"
        private const val KEY_SCHEDULED_REMINDER_IDS = "scheduled_reminder_ids"
        private const val KEY_VAULT_WRAPPED_KEY = "vault_wrapped_key"
        private const val KEY_VAULT_LOCAL_CHECK = "vault_local_check"
        private const val KEY_VAULT_SALT = "vault_salt"
        private const val KEY_VAULT_ITERATIONS = "vault_iterations"
        private const val KEY_VAULT_BIOMETRIC_ENABLED = "vault_biometric_enabled"
        private const val KEY_VAULT_ENC_KEY_PW = "vault_enc_key_pw"
    }
}
