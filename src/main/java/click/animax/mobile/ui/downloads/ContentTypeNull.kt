/*
 * Content-type function that ignores its item and always returns null.
 */
package click.animax.mobile.ui.downloads

object ContentTypeNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
