/*
 * Key function that ignores its item and always returns null.
 */
package click.animax.mobile.ui.catalog

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
