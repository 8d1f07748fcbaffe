/*
 * Turns a list index into the key that the key function gives items[index]; an index outside items
 * throws.
 */
package com.oblelia.android.ui

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
