package at.privatra.sdk.token;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandomSpi;

/**
 * Randomness for the SDK's secrets, read straight from the Linux random device.
 */
final class BCTokenSecurePRNG {

    private BCTokenSecurePRNG() {
    }

    /**
     * The platform PRNG fixes concern API levels 16 to 18 only, below the levels the SDK runs on,
     * so there is nothing to apply.
     */
    static void apply() {
    }

    /**
     * Reads the random bytes from the device the mode names.
     */
    static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private final BCRandomMode mode;

        LinuxPRNGSecureRandom(BCRandomMode mode) {
            this.mode = mode;
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            // the kernel seeds the device itself
        }

        @Override
        public void engineNextBytes(byte[] bytes) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(mode.getDevice()))) {
                in.readFully(bytes);
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + mode.getDevice(), e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
