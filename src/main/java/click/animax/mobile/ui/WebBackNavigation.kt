package click.animax.mobile.ui

// Maps a player URL path to the detail page of the same title, or null when the path is not a player path.
internal fun playerBackPath(path: String): String? {
    // Only the whole path counts; ids are letters, digits and hyphens, and "/play" and a trailing
    // slash are optional.
    val id = Regex("""^/watch/([A-Za-z0-9-]+)(?:/play)?/?$""")
        .matchEntire(path)?.groupValues?.get(1)
        ?: return null

    // A player path with an unknown id prefix leads back to "/" rather than null.
    val section = when {
        id.startsWith("ax1-movie-") || id.startsWith("tmdb-movie-") -> "movies"
        id.startsWith("ax1-series-") || id.startsWith("tmdb-tv-") -> "series"
        id.startsWith("ax1-anime-") || id.startsWith("animax-") -> "animes"
        else -> return "/"
    }
    return "/$section/$id"
}
