package at.privatra.sdk.token;

/**
 * Tells the SDK where its legal information comes from and how to read it.
 */
public interface BCCustomLegalProvider {

    /**
     * Maps the body fetched from {@link #getLegalUrl()} to the legal information.
     */
    BCLegal mapLegalUrlResponse(String response) throws Exception;

    /**
     * The URL the legal information is fetched from.
     */
    String getLegalUrl();
}
