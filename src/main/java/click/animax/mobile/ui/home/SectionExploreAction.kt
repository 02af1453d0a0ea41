/*
 * A callable that passes categoryType(section) to onExplore when invoked.
 */
package click.animax.mobile.ui.home

internal class SectionExploreAction(
    val onExplore: (String) -> Unit,
    val section: String
) : () -> Unit {
    override fun invoke() {
        onExplore(
            categoryType(section)
        )
    }
}
