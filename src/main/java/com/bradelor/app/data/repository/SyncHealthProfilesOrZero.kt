/*
 * Runs the health profile sync and returns 0 if it throws anything.
 */
package com.bradelor.app.data.repository

internal suspend fun HomeRepository.syncHealthProfilesOrZero(): Int =
        try {
            syncHealthProfiles()
        } catch (e: Throwable) {
            0
        }
