/*
 * Callback that does nothing, for slots needing a () -> Unit handler.
 */
package click.animax.mobile.ui.catalog

internal class CatalogScreenEmptyAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
