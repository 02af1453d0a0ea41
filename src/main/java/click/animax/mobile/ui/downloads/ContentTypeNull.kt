package click.animax.mobile.ui.downloads

import kotlin.jvm.internal.Lambda

/**
 * Every item gets the same null content type, whatever it is passed.
 */
object ContentTypeNull : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
