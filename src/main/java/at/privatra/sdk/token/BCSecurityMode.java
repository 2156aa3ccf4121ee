package at.privatra.sdk.token;

/**
 * The cipher pair of the encrypted preferences: an RSA transformation that wraps the AES data key
 * with the keystore key pair, and the AES transformation the values are encrypted with.
 */
enum BCSecurityMode {
    RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING("RSA/ECB/OAEPPadding", "AES/CBC/PKCS7Padding"),
    /**
     * The legacy pair; ECB needs no IV.
     */
    RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING("RSA/ECB/PKCS1Padding", "AES/ECB/PKCS7Padding");

    final String rsaTransformation;
    final String aesTransformation;

    BCSecurityMode(String rsaTransformation, String aesTransformation) {
        this.rsaTransformation = rsaTransformation;
        this.aesTransformation = aesTransformation;
    }
}
