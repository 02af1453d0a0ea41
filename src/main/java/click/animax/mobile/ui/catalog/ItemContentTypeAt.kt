/*
 * Adapts a per-item content-type function into an index-based one by looking up the anime at that
 * index.
 */
package click.animax.mobile.ui.catalog

import click.animax.mobile.data.models.Anime

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Anime>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
