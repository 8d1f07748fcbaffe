/*
 * Key function that returns null for every item, so no item gets its own key.
 */
package com.oblelia.android.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
