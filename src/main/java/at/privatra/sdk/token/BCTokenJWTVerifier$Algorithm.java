package at.privatra.sdk.token;

public enum BCTokenJWTVerifier$Algorithm {
    RS256("SHA256withRSA");

    private String algorithm;

    BCTokenJWTVerifier$Algorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
