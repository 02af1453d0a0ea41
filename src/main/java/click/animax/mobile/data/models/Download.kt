/*
 * Room entity for the downloads table, tying anime and episode ids to a local file path; new rows
 * default to QUEUED, progress 0 and a construction-time startTime.
 */
package click.animax.mobile.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class Download(
    @PrimaryKey val id: String,
    val animeId: String,
    val episodeId: String,
    val localFilePath: String,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Float = 0f,
    val startTime: Long = System.currentTimeMillis()
)
