/*
 * Room entity for the episodes table, keyed by a string id; lastPositionMs starts at 0 and
 * isWatched at false.
 */
package click.animax.mobile.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "episodes")
data class Episode(
    @PrimaryKey val id: String,
    val animeId: String,
    val title: String,
    val number: Int,
    val videoUrl: String,
    val durationMs: Long,
    val lastPositionMs: Long = 0,
    val isWatched: Boolean = false
)
