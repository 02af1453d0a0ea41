/*
 * Room database over the anime, episode and download tables, exposed as a single process-wide
 * instance that hands out AnimeDao.
 */
package click.animax.mobile.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import click.animax.mobile.data.models.Anime
import click.animax.mobile.data.models.Download
import click.animax.mobile.data.models.Episode

@Database(entities = [Anime::class, Episode::class, Download::class], version = 2, exportSchema = false)
abstract class AnimaxDatabase : RoomDatabase() {
    abstract fun animeDao(): AnimeDao

    companion object {
        @Volatile private var instance: AnimaxDatabase? = null
        fun getDatabase(context: Context): AnimaxDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AnimaxDatabase::class.java, "animax_database").build().also { instance = it }
        }
    }
}
