package dk.oblarel.venue.models.venueapi.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The club's "videoRecorder" settings: where recorded videos are uploaded. storageUrl is the
 * Azure Blob storage account's address (for example https://account.blob.core.windows.net),
 * containerName the container, and sasToken the shared access signature query string (without
 * "?") that grants writing and deleting blobs there.
 */
public class VideoRecorderConfig {
    @SerializedName("storageUrl")
    @Expose
    private String storageUrl;
    @SerializedName("containerName")
    @Expose
    private String containerName;
    @SerializedName("sasToken")
    @Expose
    private String sasToken;

    public String getStorageUrl() {
        return storageUrl;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getSasToken() {
        return sasToken;
    }
}
