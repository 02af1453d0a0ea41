/*
 * An action that ignores every call and returns at once.
 */
package click.animax.mobile.ui.account

private object AccountScreenEmptyAction : () -> Unit {
    override fun invoke() { }
}
