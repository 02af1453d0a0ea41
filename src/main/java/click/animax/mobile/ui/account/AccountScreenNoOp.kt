/*
 * A shared action whose invocation does nothing and returns immediately.
 */
package click.animax.mobile.ui.account

internal object AccountScreenNoOp : () -> Unit {
    override fun invoke() { }
}
