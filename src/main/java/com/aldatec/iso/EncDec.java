package com.aldatec.iso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EncDec {

    /**
     * The NIBSS MAC: SHA-256 over the clear session key's bytes (given in hex) followed by the
     * data, as 64 upper-case hex characters.
     */
    public String getMacNibss(String clrsesskey, byte[] data) throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The key bytes go in before the data, so the digest covers key then data. An odd-length
        // or non-hex key makes parseHex throw IllegalArgumentException.
        sha.update(HexFormat.of().parseHex(clrsesskey));
        return HexFormat.of().withUpperCase().formatHex(sha.digest(data));
    }
}
