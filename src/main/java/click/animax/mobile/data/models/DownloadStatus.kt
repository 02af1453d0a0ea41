/*
 * Four states kept in Download.status, which defaults to QUEUED.
 */
package click.animax.mobile.data.models

enum class DownloadStatus {
    QUEUED, DOWNLOADING, COMPLETED, FAILED
}
