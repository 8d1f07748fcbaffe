/*
 * Background retry of the trip sync: runs FahrtenRepository.syncPendingTrips once a network is
 * available and asks WorkManager to retry, with backoff, while any trip is still unsent.
 */
package com.oblelia.android.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.oblelia.android.data.FahrtenRepository
import java.util.concurrent.TimeUnit

class TripSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (FahrtenRepository.getInstance(applicationContext).syncPendingTrips()) Result.success() else Result.retry()

    companion object {
        const val UNIQUE_WORK_NAME = "trip-sync"

        /**
         * KEEP leaves a sync that is already queued in place, so repeated failures queue one
         * worker, not many.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<TripSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
