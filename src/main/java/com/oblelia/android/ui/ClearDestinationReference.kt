/*
 * Wraps FahrtenViewModel.clearDestination as an argument-free () -> Unit callback that clears the
 * destination.
 */
package com.oblelia.android.ui

internal class ClearDestinationReference(private val viewModel: FahrtenViewModel) : () -> Unit {
    override fun invoke() { viewModel.clearDestination() }
}
