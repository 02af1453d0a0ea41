package click.animax.mobile.data.models

data class Episode(
    val id: String,
    val animeId: String,
    val title: String,
    val number: Int,
    val videoUrl: String,
    val durationMs: Long,
    val lastPositionMs: Long = 0,
    val isWatched: Boolean = false
)
