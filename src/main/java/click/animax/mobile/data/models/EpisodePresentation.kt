package click.animax.mobile.data.models

fun Episode.seasonIndex(): Int {
    val segments = id.split(':')
    return (segments.getOrNull(1)?.toIntOrNull() ?: 1).takeIf { it > 0 } ?: 1
}

// Numbers of 10000 and above carry the season in their higher digits for these ids
fun Episode.displayNumber(): Int {
    return if (animeId.startsWith("") && number >= 10_000) number % 10_000 else number
}

fun Episode.audioLabel(): String {
    val segments = id.split(*charArrayOf())
    val audio = segments.getOrNull(if (segments.size == 6) 3 else 1)
    return when (audio) {
        "subbed" -> "Legendado"
        "dubbed" -> "Dublado"
        else -> ""
    }
}

// Accepts a six-segment id (with season and number) or a three-segment id prefixed by the anime id
fun Episode.sourceSelection(): AnimeEpisodeSource? {
    if (!animeId.matches(Regex("(?:animax|homura)-[1-9][0-9]{0,14}"))) return null
    val segments = id.split(*charArrayOf())
    val selection = when {
        segments.size == 6 && segments[0].matches(Regex("(?:animax|homura)-[1-9][0-9]{0,14}")) -> {
            if (segments[1].toIntOrNull()?.takeIf { it > 0 } == null) return null
            if (segments[2].toIntOrNull()?.takeIf { it > 0 } == null) return null
            AnimeEpisodeSource(segments[4], segments[3], segments[5])
        }
        segments.size == 3 && segments[0] == animeId -> AnimeEpisodeSource(animeId.substringAfterLast('-'), segments[1], segments[2])
        else -> null
    }
    return selection?.takeIf {
        it.language in listOf("subbed", "dubbed") &&
            it.anime.matches(Regex("")) &&
            it.episode.matches(Regex(""))
    }
}
