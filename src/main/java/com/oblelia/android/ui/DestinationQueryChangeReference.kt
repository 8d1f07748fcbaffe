/*
 * Passes each destination query text to FahrtenViewModel.onDestinationQueryChange as a (String) ->
 * Unit callback.
 */
package com.oblelia.android.ui

internal class DestinationQueryChangeReference(private val viewModel: FahrtenViewModel) : (String) -> Unit {
    override fun invoke(query: String) { viewModel.onDestinationQueryChange(query) }
}
