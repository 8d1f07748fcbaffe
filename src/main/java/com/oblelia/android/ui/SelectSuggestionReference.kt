/*
 * Hands a picked GeoSuggestionDto straight to FahrtenViewModel.selectSuggestion, so a suggestion
 * list can take it as a (GeoSuggestionDto) -> Unit callback.
 */
package com.oblelia.android.ui

import com.oblelia.shared.GeoSuggestionDto

internal class SelectSuggestionReference(private val viewModel: FahrtenViewModel) : (GeoSuggestionDto) -> Unit {
    override fun invoke(suggestion: GeoSuggestionDto) { viewModel.selectSuggestion(suggestion) }
}
