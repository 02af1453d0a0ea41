/*
 * Wraps an item-to-key function as an index lookup; keys are non-null.
 */
package click.animax.mobile.ui.downloads

class ItemKeyFunction(
    val key: (Any?) -> Any,
    val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
