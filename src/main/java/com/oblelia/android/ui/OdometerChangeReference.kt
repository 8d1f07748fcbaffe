/*
 * Passes the odometer text to FahrtenViewModel.onOdometerChange as a (String) -> Unit callback,
 * unparsed.
 */
package com.oblelia.android.ui

internal class OdometerChangeReference(private val viewModel: FahrtenViewModel) : (String) -> Unit {
    override fun invoke(odometer: String) { viewModel.onOdometerChange(odometer) }
}
