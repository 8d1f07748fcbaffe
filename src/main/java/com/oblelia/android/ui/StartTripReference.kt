/*
 * Wraps FahrtenViewModel.startTrip as an argument-free () -> Unit callback that starts the trip.
 */
package com.oblelia.android.ui

internal class StartTripReference(private val viewModel: FahrtenViewModel) : () -> Unit {
    override fun invoke() { viewModel.startTrip() }
}
