/*
 * Splits a content length into consecutive inclusive byte ranges with sequential ids, and reads
 * one range at a time from a stream into a buffer of exactly that range's size. readChunk never
 * seeks to fromOffset and only reads chunk.size() bytes from the stream's current position. The
 * chunks must therefore be read in list order from one stream that starts at byte zero.
 */
package dk.oblarel.venue.handlers.azurestorage.upload

import java.io.InputStream

import timber.log.Timber

class AzureStorageUploadHelper {
    companion object {
        const val CHUNK_SIZE_IN_BYTES = 4000000 // 4 megs

        /**
         * toOffset is inclusive. For contentLength 10 and chunkSize 4 the result is id 0 at 0..3,
         * id 1 at 4..7 and id 2 at 8..9, and a contentLength of 0 gives an empty list.
         */
        fun chunkFactory(contentLength: Int, chunkSize: Int = CHUNK_SIZE_IN_BYTES): List<AzureStorageUploadHelperChunk> {
            val chunks = mutableListOf<AzureStorageUploadHelperChunk>()
            // Rounding down counts only the chunks that are completely full, so any leftover bytes
            // are handled after the loop.
            val fullChunksCount = Math.floor(contentLength.toDouble() / chunkSize.toDouble()).toInt()
            var fromOffset = 0
            var nextId = 0
            for (count in 1..fullChunksCount) {
                chunks.add(AzureStorageUploadHelperChunk(
                    id = nextId,
                    fromOffset = fromOffset,
                    toOffset = fromOffset + (chunkSize - 1)
                ))
                fromOffset += chunkSize
                nextId++
            }
            // When the length is an exact multiple of chunkSize the remainder is zero, so no
            // trailing short chunk is added.
            val remaining = (contentLength.toDouble() % chunkSize.toDouble()).toInt()
            if (remaining > 0) {
                chunks.add(
                    AzureStorageUploadHelperChunk(
                        id = nextId,
                        fromOffset = fromOffset,
                        toOffset = fromOffset + (remaining-1)
                    )
                )
            }
            return chunks
        }

        fun readChunk(reader: InputStream, chunk: AzureStorageUploadHelperChunk): ByteArray {
            val bytes = ByteArray(chunk.size())
            val readLength = try {
                reader.available()
                // A read may return fewer bytes than asked for, so reading goes on until the chunk
                // is full or the stream ends.
                var total = 0
                while (total < chunk.size()) {
                    val count = reader.read(bytes, total, chunk.size() - total)
                    if (count < 0) break
                    total += count
                }
                total
            } catch(e: Exception) {
                // The exception is rethrown after logging, so the caller still sees the read
                // failure.
                Timber.e(e)
                throw e
            }
            // A stream that ends before the chunk is full throws instead of returning a partly
            // filled buffer.
            if(readLength != chunk.size()) {
                throw IllegalStateException("Unable to read ${chunk.size()} bytes - only read $readLength")
            }
            return bytes
        }
    }
}
