/*
 * Passes a picked TripCategory to FahrtenViewModel.selectTripType through a (TripCategory) -> Unit
 * callback object.
 */
package com.oblelia.android.ui

import com.oblelia.shared.TripCategory

internal class SelectTripTypeReference(private val viewModel: FahrtenViewModel) : (TripCategory) -> Unit {
    override fun invoke(category: TripCategory) { viewModel.selectTripType(category) }
}
