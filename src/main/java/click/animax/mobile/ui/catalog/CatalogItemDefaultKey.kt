/*
 * Returns null for every item, ignoring the item entirely.
 */
package click.animax.mobile.ui.catalog

object CatalogItemDefaultKey : (Any?) -> Void? {
  override operator fun invoke(item: Any?) = null
}
