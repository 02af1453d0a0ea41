/*
 * Room access to titles, episodes and downloads. The inserts replace any conflicting row instead
 * of failing. The list queries return Flows that emit again whenever their table changes. The
 * single-row lookups are suspend functions that return null when no row matches.
 */
package click.animax.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.Episode
import kotlinx.coroutines.flow.Flow

/**
 * failInterruptedDownloads sets every QUEUED or DOWNLOADING row to FAILED with progress 0.
 */
@Dao
interface AnimeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnimes(animes: List<Anime>)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisodes(episodes: List<Episode>)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: Download)
    /**
     * Highest rating first. A category with no rows emits an empty list rather than null.
     */
    @Query("SELECT * FROM anime WHERE category = :category ORDER BY rating DESC")
    fun getAnimesByCategory(category: String): Flow<List<Anime>>
    @Query("SELECT * FROM anime ORDER BY rating DESC")
    fun getAllAnimes(): Flow<List<Anime>>
    /**
     * Emits null while no row has this id, and emits the row once one is inserted.
     */
    @Query("SELECT * FROM anime WHERE id = :id")
    fun getAnime(id: String): Flow<Anime?>
    @Query("SELECT * FROM anime WHERE id = :id LIMIT 1")
    suspend fun title(id: String): Anime?
    @Query("SELECT * FROM episodes WHERE id = :id LIMIT 1")
    suspend fun episode(id: String): Episode?
    @Query("SELECT * FROM episodes WHERE animeId = :animeId ORDER BY number ASC")
    fun getEpisodes(animeId: String): Flow<List<Episode>>
    /**
     * Newest download first, by startTime.
     */
    @Query("SELECT * FROM downloads ORDER BY startTime DESC")
    fun getDownloads(): Flow<List<Download>>
    @Query("SELECT * FROM downloads WHERE id = :id LIMIT 1")
    suspend fun download(id: String): Download?
    @Query("UPDATE downloads SET status='FAILED', progress=0 WHERE status IN ('QUEUED','DOWNLOADING')")
    suspend fun failInterruptedDownloads()
    /**
     * Deleting an id that is not present changes nothing and does not throw.
     */
    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun deleteDownload(id: String)
}
