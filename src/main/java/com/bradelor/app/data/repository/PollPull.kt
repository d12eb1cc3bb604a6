package com.bradelor.app.data.repository

import com.bradelor.app.util.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Pull stage of a polling tick.
 *
 * Profiles and reminders are started first on [Dispatchers.IO], then the pull via
 * [syncFromServerInner] runs and its result is stored in [into]. The profiles count goes to
 * [profilesSyncedOut], and the reminders count (0 if syncing reminders failed) is returned.
 */
internal suspend fun HomeRepository.pollPull(
    scope: CoroutineScope,
    into: Ref.ObjectRef<Resource<SyncPullSummary>>,
    profilesSyncedOut: Ref.IntRef
): Int {
    // Both jobs start before the pull so they run alongside it instead of after it.
    val profilesJob = scope.async(Dispatchers.IO) { syncHealthProfilesOrZero() }
    val remindersJob = scope.async(Dispatchers.IO) {
        // A reminders failure yields 0 here rather than failing the await below.
        runCatching { syncReminders() }.getOrDefault(0)
    }
    into.element = syncFromServerInner(PollPushProgress)
    profilesSyncedOut.element = profilesJob.await()
    return remindersJob.await()
}
