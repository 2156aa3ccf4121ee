/*
 * Maps each JWT algorithm name to the JCA signature algorithm that computes it.
 */
package at.privatra.sdk.token;

public enum BCTokenJWTAlgorithm {
    RS256("SHA256withRSA");

    private String algorithm;

    BCTokenJWTAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
