package dk.oblarel.venue.handlers.azurestorage.upload

/**
 * One block of an upload: the bytes fromOffset..toOffset (inclusive) of the file.
 */
data class AzureStorageUploadHelperChunk(val id: Int, val fromOffset: Int, val toOffset: Int) {
    fun size(): Int = toOffset - fromOffset + 1
}
