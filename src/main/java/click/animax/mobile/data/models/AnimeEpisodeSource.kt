/*
 * Value built by Episode.sourceSelection, holding anime, language and episode strings taken from
 * episode ids.
 */
package click.animax.mobile.data.models

data class AnimeEpisodeSource(
    val anime: String,
    val language: String,
    val episode: String,
)
