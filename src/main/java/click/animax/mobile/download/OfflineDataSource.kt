package click.animax.mobile.download

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InputStream

/**
 * Serves animax-offline://<id>/<key> URIs: a resource that the download's metadata lists, decrypted
 * from the requested position.
 */
@UnstableApi
class OfflineDataSource(context: Context) : BaseDataSource(false) {
    private val store = OfflineStore(context)
    private var uri: Uri? = null
    private var input: InputStream? = null
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        val id = dataSpec.uri.host ?: throw IOException("Download offline inválido.")
        val key = dataSpec.uri.path.orEmpty().removePrefix("/")
        try {
            if (!store.metadata(id).getJSONObject("resources").has(key)) throw IOException("Recurso offline desconhecido.")
            val file = store.resource(id, key)
            transferInitializing(dataSpec)
            input = EncryptedFile.read(file, store.key(id), dataSpec.position)
            remaining = (EncryptedFile.length(file) - dataSpec.position).coerceAtLeast(0)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(e)
        }
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) remaining = minOf(remaining, dataSpec.length)
        uri = dataSpec.uri
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val count = requireNotNull(input).read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (count < 0) return C.RESULT_END_OF_INPUT
        remaining -= count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        input?.close()
        input = null
        if (uri != null) transferEnded()
        uri = null
    }
}
