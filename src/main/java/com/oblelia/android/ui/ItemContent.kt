/*
 * Composable item renderer that takes the trip at the given index in items and draws it with
 * RecentTripRow.
 */
package com.oblelia.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.oblelia.android.data.local.LocalTripEntity

class ItemContent(
    private val items: List<LocalTripEntity>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope parameter goes unused; an index outside items throws here before anything is
        // drawn.
        RecentTripRow(items[index])
    }
}
