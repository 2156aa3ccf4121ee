/*
 * Builds a PKCS#10 request by hand from DER pieces. fromStore puts together the subject and the
 * request info, signs the info with the store's private key, then wraps info, algorithm identifier
 * and signature in the outer sequence and encodes it as PEM. der is the only encoder and joins its
 * parts behind a tag and a length. The key's algorithm picks both the signature algorithm and the
 * identifier bytes, so the two must change together.
 */
package at.privatra.sdk.token;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Builds the PKCS#10 certificate signing request for the key pair of a store.
 */
final class CertificateSettings {
    private static final byte[] OID_COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};
    private static final byte[] OID_SHA256_WITH_RSA = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00};
    private static final byte[] OID_SHA256_WITH_ECDSA = {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02};

    private CertificateSettings() {
    }

    /**
     * The CSR in PEM form, subject "CN=privatra-sdk", signed with the store's private key.
     */
    static String fromStore(SdkConfig store) throws Exception {
        PrivateKey privateKey = store.getPrivateKey();
        // Any algorithm other than "EC" is treated as RSA, both for signing and for the identifier
        // written into the request.
        boolean ec = "EC".equals(privateKey.getAlgorithm());
        byte[] subject = der(0x30, der(0x31, der(0x30, OID_COMMON_NAME,
                der(0x0C, "privatra-sdk".getBytes(StandardCharsets.UTF_8)))));
        // The version element, the subject, the public key's X.509 encoding as it is, and an empty
        // context-specific attributes element; the signature covers exactly these bytes, so the
        // same array is signed and embedded.
        byte[] info = der(0x30, new byte[]{0x02, 0x01, 0x00}, subject, store.getPublicKey().getEncoded(),
                new byte[]{(byte) 0xA0, 0x00});
        Signature signature = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(info);
        // A BIT STRING needs a leading unused-bits byte before its content, which is why a single
        // byte precedes the signature.
        byte[] request = der(0x30, info, der(0x30, ec ? OID_SHA256_WITH_ECDSA : OID_SHA256_WITH_RSA),
                der(0x03, new byte[]{0x00}, signature.sign()));
        return "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.encodeToString(request, Base64.DEFAULT)
                + "-----END CERTIFICATE REQUEST-----\n";
    }

    /**
     * One DER element: the tag, the definite length, then the parts joined.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        // Lengths under 128 fit in one byte; longer ones use the long form, 0x80 ORed with the
        // count of length bytes, then the length big-endian. Example: 300 is more than 0xFF, so
        // bytes is 2 and the output is 0x82, then 300 >> 8 = 0x01, then 300 whose low byte is
        // 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.write(content.toByteArray(), 0, content.size());
        return out.toByteArray();
    }
}
