package com.bd.android.shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Digests {
    /**
     * Hex digest of the file's bytes, or "digesterror" when the algorithm is unknown or the file
     * cannot be opened or read. A missing file counts as a read failure.
     */
    private static String computeFileDigest(String algorithm, String file) {
        String result = "";

        InputStream is = null;
        byte[] buffer = new byte[4096];
        int bytesRead;
        int digestLen;

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            File file2Md5 = new File(file);
            is = new FileInputStream(file2Md5);

            while (true) {
                bytesRead = is.read(buffer);
                // read returns -1 at end of stream, so any count of zero or less ends the loop.
                if (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead);
                } else {
                    break;
                }
            }

            digestLen = digest.getDigestLength();
            // The width is twice the byte count so leading zero bytes are kept: MD5 gives 16 bytes
            // and the format "%032x". Signum 1 keeps a set high bit from making the number
            // negative.
            result = String.format("%0" + (digestLen * 2) + "x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            return "digesterror";
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {}
            }
            return "digesterror";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }

        return result;
    }

    public static String fileMd5(String filename) {
        return computeFileDigest("MD5", filename);
    }

    /**
     * Returns "" when the algorithm is unknown. Output is lowercase hex unless toUpper is set.
     */
    public static String hashString(String algorithm, String input, boolean toUpper) {
        String result = ""; // safe wrt nullpointerexception
        int digestLen;

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(input.getBytes("UTF-8"));

            digestLen = digest.getDigestLength();
            result = String.format("%0" + (digestLen * 2) + "x", new BigInteger(1, digest.digest()));

            if (toUpper) {
                // A fixed locale keeps the case mapping independent of the device locale.
                result = result.toUpperCase(Locale.ENGLISH);
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return result;
    }
}
