/*
 * Applies key to the item at an index; indexes outside items throw.
 */
package click.animax.mobile.ui.catalog

class CatalogItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any {
    return key(items[index])
  }
}
