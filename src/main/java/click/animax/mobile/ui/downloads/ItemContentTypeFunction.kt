package click.animax.mobile.ui.downloads

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to its item's content type; the index must be within items.
 */
class ItemContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
