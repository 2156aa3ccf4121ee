/*
 * Sends Azure Blob storage requests with HttpURLConnection, authorized only by the club's SAS
 * query string. uploadFile gets chunk offsets from AzureStorageUploadHelper, sends one Put Block
 * per chunk, then commits the ids in order. A blob exists only after that commit. send() reads the
 * selected club's config again on each request.
 */
package dk.oblarel.venue.handlers.azurestorage

import android.net.Uri
import android.util.Base64

import dk.oblarel.venue.generel.VenueApplication
import dk.oblarel.venue.handlers.azurestorage.upload.AzureStorageUploadHelper
import dk.oblarel.venue.services.configuration.ClubConfigurationService

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import timber.log.Timber

/**
 * Azure Blob storage REST calls (Put Block, Put Block List, Delete Blob) against the storage
 * account, container and SAS token of the selected club's videoRecorder configuration.
 */
object AzureStorageRestHandler {

    /**
     * Uploads the stream as blocks of AzureStorageUploadHelper.CHUNK_SIZE_IN_BYTES, reporting the
     * percentage sent after each block, then commits them as the blob. Closes the stream.
     */
    fun uploadFile(filename: String, source: InputStream, updateFunction: (Double) -> Unit): Boolean {
        source.use {
            // Chunks and percentages are all based on this byte count.
            val contentLength = source.available()
            val blockIds = mutableListOf<String>()
            for (chunk in AzureStorageUploadHelper.chunkFactory(contentLength)) {
                // Block ids must all have the same length before base64 encoding.
                val blockId = Base64.encodeToString("%08d".format(chunk.id).toByteArray(), Base64.NO_WRAP)
                val bytes = AzureStorageUploadHelper.readChunk(source, chunk)
                // Uri.encode escapes base64's '+', '/' and '=' so the id keeps its value as a
                // query parameter; the first failed block ends the upload without a commit.
                if (!send("PUT", filename, "comp=block&blockid=" + Uri.encode(blockId), bytes)) {
                    return false
                }
                blockIds.add(blockId)
                // toOffset is inclusive, so +1 gives the bytes sent so far: with 1000 bytes and a
                // chunk ending at offset 499, this reports 50.0.
                updateFunction((chunk.toOffset + 1) * 100.0 / contentLength)
            }
            // Lists the ids in upload order, each as a Latest entry, which takes the newest
            // uploaded version of that block.
            val blockList = blockIds.joinToString("", "<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList>", "</BlockList>") {
                "<Latest>$it</Latest>"
            }
            return send("PUT", filename, "comp=blocklist", blockList.toByteArray())
        }
    }

    fun deleteFile(filename: String): Boolean = send("DELETE", filename, null, null)

    private fun send(method: String, filename: String, query: String?, body: ByteArray?): Boolean {
        // Reads the config through the application object, so callers pass no context.
        val config = ClubConfigurationService.getSelectedClub(VenueApplication.getInstance())?.videoRecorder
        if (config == null) {
            Timber.w("No video recorder configuration for the selected club")
            return false
        }
        var connection: HttpURLConnection? = null
        return try {
            // '/' stays unescaped in the name, so "12/clip.mp4" becomes the path
            // storageUrl/containerName/12/clip.mp4, followed by the SAS token and then the
            // operation's own parameters.
            val url = "${config.storageUrl}/${config.containerName}/${Uri.encode(filename, "/")}?${config.sasToken}" +
                (if (query != null) "&$query" else "")
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                // Fixed-length mode sends the body with a Content-Length header, streamed without
                // extra buffering.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // Reading the response code sends the request, including a DELETE that has no body.
            val code = connection.responseCode
            if (code !in 200..299) {
                Timber.w("Azure storage $method $filename failed: $code ${connection.responseMessage}")
            }
            code in 200..299
        } catch (e: Exception) {
            Timber.w(e, "Azure storage $method $filename failed")
            false
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            connection?.disconnect()
        }
    }
}
