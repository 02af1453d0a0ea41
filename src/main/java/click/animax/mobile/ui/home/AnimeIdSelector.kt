/*
 * A function object that returns an Anime's id as an untyped Any value.
 */
package click.animax.mobile.ui.home

import click.animax.mobile.data.models.Anime

internal object AnimeIdSelector : (Anime) -> Any {
    override fun invoke(anime: Anime): Any {
        return anime.id
    }
}
