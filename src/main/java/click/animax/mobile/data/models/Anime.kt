/*
 * Room entity stored in the anime table, keyed by a string id; isFavorite defaults to false when
 * not given.
 */
package click.animax.mobile.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "anime")
data class Anime(
    @PrimaryKey val id: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val bannerUrl: String,
    val category: String,
    val rating: Float,
    val releaseYear: Int,
    val isFavorite: Boolean = false
)
