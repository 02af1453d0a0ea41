package click.animax.mobile.ui.downloads

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to its item's key; an index outside items throws.
 */
class ItemKeyFunction(
    val key: (Any?) -> Any,
    val items: List<*>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key.invoke(items[it])
    }
}
