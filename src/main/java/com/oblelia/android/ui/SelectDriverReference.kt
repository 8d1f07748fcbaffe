/*
 * Wraps FahrtenViewModel.selectDriver as a (Long) -> Unit callback taking the chosen driver id.
 */
package com.oblelia.android.ui

internal class SelectDriverReference(private val viewModel: FahrtenViewModel) : (Long) -> Unit {
    override fun invoke(driverId: Long) { viewModel.selectDriver(driverId) }
}
