package click.animax.mobile.data.models

data class Download(
    val id: String,
    val animeId: String,
    val episodeId: String,
    val localFilePath: String,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Float = 0f
)
