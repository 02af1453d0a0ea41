package click.animax.mobile.data.models

data class Anime(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val bannerUrl: String,
    val category: String,
    val rating: Float,
    val releaseYear: Int,
    val isFavorite: Boolean = false
)
