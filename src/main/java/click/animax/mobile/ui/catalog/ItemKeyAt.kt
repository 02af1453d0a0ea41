/*
 * Turns a per-item key function into an index-based one, resolving each index to its anime first.
 */
package click.animax.mobile.ui.catalog

import click.animax.mobile.data.models.Anime

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Anime>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
