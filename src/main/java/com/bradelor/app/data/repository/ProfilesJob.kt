package com.bradelor.app.data.repository

internal suspend fun HomeRepository.profilesJob(): Int =
        try {
            syncHealthProfiles()
        } catch (e: Throwable) {
            0
        }
