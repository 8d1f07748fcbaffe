/*
 * Turns a list index into the content type that the contentType function gives items[index];
 * out-of-range indexes throw.
 */
package com.oblelia.android.ui

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
