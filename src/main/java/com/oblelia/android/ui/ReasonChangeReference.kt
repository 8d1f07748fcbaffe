/*
 * Passes the reason text to FahrtenViewModel.onReasonChange as a (String) -> Unit callback,
 * unchanged.
 */
package com.oblelia.android.ui

internal class ReasonChangeReference(private val viewModel: FahrtenViewModel) : (String) -> Unit {
    override fun invoke(reason: String) { viewModel.onReasonChange(reason) }
}
