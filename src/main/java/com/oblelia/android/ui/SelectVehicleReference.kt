/*
 * Wraps FahrtenViewModel.selectVehicle as a (Long) -> Unit callback taking the chosen vehicle id.
 */
package com.oblelia.android.ui

internal class SelectVehicleReference(private val viewModel: FahrtenViewModel) : (Long) -> Unit {
    override fun invoke(vehicleId: Long) { viewModel.selectVehicle(vehicleId) }
}
