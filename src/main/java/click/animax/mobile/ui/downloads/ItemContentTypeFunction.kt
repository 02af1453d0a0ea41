/*
 * Wraps an item-to-content-type function as an index lookup into items.
 */
package click.animax.mobile.ui.downloads

class ItemContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
