package dk.oblarel.venue.models.venueapi.config;

/**
 * The club's "videoRecorder" settings. No member of it is read yet.
 */
public class VideoRecorderConfig {
}
