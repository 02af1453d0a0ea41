/*
 * Downloads a video source for offline play, storing every fetched file encrypted through
 * OfflineStore and recording each file's MIME type. download records the root host and calls
 * resource on the root URL. For a playlist, resource hands the text to rewrite, which calls
 * resource again for each referenced URI and replaces that URI with OfflineStore.uri of the stored
 * copy. visited, entries and total are shared across this recursion, so one instance serves one
 * download. check receives the running byte total and entry count during and after each write, and
 * can stop the download by throwing.
 */
package click.animax.mobile.download

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class OfflineBundleDownloader(private val store: OfflineStore, internal val id: String, private val headers: Map<String, String>, private val maxHeight: Int, private val subtitleLanguage: String?, private val audioLanguage: String = "pt", private val token: () -> String? = { null }, private val check: (Long, Int) -> Unit) {
    // Credentials are stripped from every request; the bearer token only goes to the app's own HTTPS host.
    private val client = OkHttpClient.Builder().followSslRedirects(false).connectTimeout(20, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).addNetworkInterceptor { chain ->
        val request = chain.request().newBuilder().removeHeader("Authorization").removeHeader("Cookie")
        // A network interceptor runs once per network hop, including redirects, so each hop's host
        // decides again whether the token is sent.
        if (chain.request().url.isHttps && chain.request().url.host == "www.media-host.example")
            token()?.let { request.header("Authorization", "Bearer $it") }
        chain.proceed(request.build())
    }.build()
    // visited maps a URL to its store key, entries maps a key to its MIME type, total counts
    // stored bytes, and origin is the root URL's host.
    private val entries = JSONObject(); private val visited = LinkedHashMap<String, String>(); private var total = 0L; private var origin = ""

    // Fetches one resource, stores it encrypted and returns its key; playlists are rewritten to point at the stored copies.
    internal fun resource(url: String, playlist: Boolean = false, depth: Int = 0, encryptionKey: Boolean = false): String {
        // Limits are a nesting depth of 8 playlist levels and 20,000 distinct URLs per download.
        if (depth >= 8 || visited.size >= 20_000) throw IllegalArgumentException("Fonte offline complexa demais.")
        visited[url]?.let { return it }
        val httpUrl = url.toHttpUrl(); require(httpUrl.isHttps) { "A fonte precisa usar HTTPS." }
        // The key is recorded before fetching, so a playlist that refers back to itself gets its
        // own key instead of recursing.
        val key = OfflineStore.hash(url); visited[url] = key
        // User-Agent is always sent, but Origin and Referer are sent only to the root host; values
        // holding CR or LF are rejected so they cannot add header lines.
        val request = Request.Builder().url(httpUrl).apply { headers.filter { it.key == "User-Agent" || (httpUrl.host == origin && it.key in listOf("Origin", "Referer")) }.forEach { (name, value) -> require('\r' !in value && '\n' !in value); header(name, value) } }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("A fonte recusou o download (${response.code}).")
            require(response.request.url.isHttps)
            val body = response.body ?: throw IOException("Vídeo vazio")
            // Buffering up to 7 bytes lets a clone of the buffer peek at "#EXTM3U" without
            // consuming the body.
            val source = body.source(); source.request(7)
            val isPlaylist = playlist || response.header("Content-Type").orEmpty().contains("mpegurl", true) || (source.buffer.size >= 7 && source.buffer.clone().readUtf8(7) == "#EXTM3U")
            val file = store.resource(id, key)
            if (isPlaylist) {
                // A declared length over 4 MiB fails at once, and an unknown length (-1) passes.
                // Buffering one byte past 4 MiB then catches oversized bodies without a declared
                // length.
                require(body.contentLength() <= 4L * 1024 * 1024); source.request(4L * 1024 * 1024 + 1); if (source.buffer.size > 4L * 1024 * 1024) throw IllegalArgumentException("Lista de vídeo grande demais")
                // The final URL after redirects is the base, so relative entries resolve against
                // where the playlist was actually served.
                val text = rewrite(source.readByteArray().toString(Charsets.UTF_8), response.request.url.toString(), depth)
                EncryptedFile.write(file, store.key(id), ByteArrayInputStream(text.toByteArray())) { check(total + it, entries.length()) }
                total += text.toByteArray().size
                entries.put(key, "application/x-mpegURL")
            } else {
                // The sniffed prefix must reach byte 188 for the MPEG-TS sync check.
                source.request(189); val prefix = source.buffer.clone().readByteArray(minOf(189L, source.buffer.size)); val mime = response.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
                val type = when {
                    // An AES-128 key (#EXT-X-KEY) is 16 bytes with no video signature.
                    encryptionKey && prefix.size == 16 -> "application/octet-stream"
                    mime.startsWith("video/") || mime == "application/vnd.apple.mpegurl" || mime == "application/x-mpegurl" -> mime
                    prefix.size >= 8 && String(prefix, 4, 4, Charsets.US_ASCII) == "ftyp" -> "video/mp4"
                    prefix.take(4) == listOf<Byte>(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) -> "video/webm"
                    prefix.size > 188 && prefix[0] == 0x47.toByte() && prefix[188] == 0x47.toByte() -> "video/mp2t"
                    else -> throw IOException("Formato de vídeo não compatível com o player offline.")
                }
                // total is only updated after write returns, so progress inside the write is
                // measured from this snapshot.
                val start = total
                total += EncryptedFile.write(file, store.key(id), source.inputStream()) { check(start + it, entries.length()) }
                entries.put(key, type)
            }
            // A final check runs after every resource, with the updated total and entry count.
            check(total, entries.length())
        }
        return key
    }

    internal fun resolve(base: String, ref: String) = base.toHttpUrl().resolve(ref)?.toString() ?: throw IllegalArgumentException("Endereço de vídeo inválido")
    // Splits a tag's attribute list. For example,
    // BANDWIDTH=800000,RESOLUTION=1280x720,CODECS="a,b" gives "800000", "1280x720" and "a,b"; a
    // quoted value keeps its commas.
    private fun attributes(line: String) = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""").findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].trim('"') }
    // Keeps the part before the first hyphen and maps three-letter codes, so "pt-BR" and "por"
    // both become "pt"; null becomes "".
    private fun language(value: String?) = (value ?: "").lowercase().substringBefore('-').let { when (it) { "por" -> "pt"; "eng" -> "en"; "jpn" -> "ja"; else -> it } }
    private fun rewrite(text: String, base: String, depth: Int): String {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.firstOrNull() != "#EXTM3U") throw IllegalArgumentException("Lista de vídeo inválida")
        if (lines.any { it.startsWith("#EXT-X-SESSION-KEY") || it.startsWith("#EXT-X-DEFINE") || it.startsWith("#EXT-X-PART") }) throw IllegalArgumentException("Esta fonte não permite download offline.")
        // Each candidate is (line index, height, bandwidth). RESOLUTION=1920x1080 gives height
        // 1080, and a missing or unparsable value gives 0.
        val candidates = lines.indices.filter { lines[it].startsWith("#EXT-X-STREAM-INF:") }.map { index ->
            val attrs = attributes(lines[index]); Triple(index, attrs["RESOLUTION"]?.substringAfter('x')?.toIntOrNull() ?: 0, attrs["BANDWIDTH"]?.toLongOrNull() ?: 0L)
        }
        // With maxHeight 720 and variants at 1080/5M, 720/3M and 480/1M, the 720/3M variant wins.
        // If every variant exceeds 720 and none lacks a resolution, the download fails.
        if (candidates.isNotEmpty()) {
            // Master playlist: keep the best variant within the allowed height, or the lightest one without a resolution.
            val selectedIndex = candidates.filter { it.second in 1..maxHeight }.maxByOrNull { it.third }?.first ?: candidates.filter { it.second == 0 }.minByOrNull { it.third }?.first ?: throw IllegalStateException("Nenhuma qualidade compatível com seu plano nesta fonte.")
            val attrs = attributes(lines[selectedIndex]); val keptMedia = mutableListOf<String>()
            listOf("AUDIO", "SUBTITLES").forEach { type -> val group = attrs[type]; val tracks = lines.filter { it.startsWith("#EXT-X-MEDIA:") }.filter { val media = attributes(it); media["TYPE"] == type && media["GROUP-ID"] == group }
                // A null preferred language skips that track type entirely.
                val wanted = when (type) { "AUDIO" -> audioLanguage; else -> subtitleLanguage } ?: return@forEach
                // With no language match, subtitles are dropped. Audio falls back to an unlabeled
                // track, preferring DEFAULT=YES. If every audio track is labeled with another
                // language, the download fails.
                val media = tracks.firstOrNull { language(attributes(it)["LANGUAGE"]) == wanted } ?: if (type != "AUDIO") null else { val undefined = tracks.filter { attributes(it)["LANGUAGE"].isNullOrBlank() }; if (tracks.isNotEmpty() && undefined.isEmpty()) throw IllegalStateException("O áudio escolhido não está disponível nesta fonte para download."); undefined.firstOrNull { attributes(it)["DEFAULT"] == "YES" } ?: undefined.firstOrNull() }
                media?.let(keptMedia::add)
            }
            // Strips the group reference, for example ,SUBTITLES="subs", when no track of that
            // type was kept, so the stream line never names a group missing from the output.
            val streamLine = listOf("AUDIO", "SUBTITLES").fold(lines[selectedIndex]) { value, type -> if (keptMedia.any { attributes(it)["TYPE"] == type }) value else value.replace(Regex(",$type=\"[^\"]*\""), "") }
            // The variant's URI must be the line right after its STREAM-INF tag.
            val selected = lines.getOrNull(selectedIndex + 1)?.takeIf { !it.startsWith('#') } ?: throw IllegalStateException("Fonte incompleta")
            // The output keeps only the header, version and independence tags, the kept tracks,
            // and the chosen variant. The variant is fetched as a playlist one level deeper.
            val output = listOf("#EXTM3U") + lines.filter { it.startsWith("#EXT-X-VERSION:") || it == "#EXT-X-INDEPENDENT-SEGMENTS" } + keptMedia.map { rewriteUris(it, base, depth) } + streamLine + OfflineStore.uri(id, resource(resolve(base, selected), true, depth + 1))
            return output.joinToString("\n", postfix = "\n")
        }
        // A media playlist without ENDLIST may still grow, so it is refused.
        if (lines.none { it == "#EXT-X-ENDLIST" }) throw IllegalArgumentException("Transmissões ao vivo não podem ser baixadas.")
        return lines.filterNot { it.startsWith("#EXT-X-RENDITION-REPORT") || it.startsWith("#EXT-X-I-FRAME") || it.startsWith("#EXT-X-SESSION-DATA") }.joinToString("\n", postfix = "\n") { line ->
            if (line.startsWith("#EXT-X-KEY:")) { val attrs = attributes(line); if (attrs["METHOD"] !in listOf("NONE", "AES-128") || (attrs["KEYFORMAT"] != null && attrs["KEYFORMAT"] != "identity")) throw IllegalArgumentException("Esta fonte exige uma licença DRM offline não disponível.") }
            // Untagged lines are segment URIs and are replaced by their stored copies.
            if (line.startsWith('#')) rewriteUris(line, base, depth) else OfflineStore.uri(id, resource(resolve(base, line), depth = depth + 1))
        }
    }
    // Only KEY, MAP and MEDIA tags may carry a URI. MEDIA targets are fetched as playlists and KEY
    // targets as 16-byte keys; a URI in any other tag fails.
    private fun rewriteUris(line: String, base: String, depth: Int) = line.replace(Regex("""URI="([^"]+)"""")) { match -> if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-MAP:") || line.startsWith("#EXT-X-MEDIA:")) """URI="${OfflineStore.uri(id, resource(resolve(base, match.groupValues[1]), line.startsWith("#EXT-X-MEDIA"), depth + 1, line.startsWith("#EXT-X-KEY:")))}"""" else throw IllegalArgumentException("Recurso HLS não suportado para download.") }
    // origin must be set before the first fetch, because resource reads it to decide whether to
    // send Origin and Referer.
    fun download(url: String): JSONObject { origin = url.toHttpUrl().host; val root = resource(url); return JSONObject().put("root", root).put("resources", entries).put("mime", entries.getString(root)).put("bytes", total) }
}
