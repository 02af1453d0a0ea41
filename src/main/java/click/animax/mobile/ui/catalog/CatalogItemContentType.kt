/*
 * Returns contentType applied to the item at an index; out-of-range indexes throw.
 */
package click.animax.mobile.ui.catalog

class CatalogItemContentType(
  private val contentType: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any {
    return contentType(items[index])
  }
}
