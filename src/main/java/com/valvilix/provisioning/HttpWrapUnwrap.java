package com.valvilix.provisioning;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The HTTP form of a message. The request carries it as its body; the answer carries it Base64
 * encoded in the header line DATA_HEADER, since Send_Http reads an answer only up to its first
 * blank line.
 */
public class HttpWrapUnwrap {

    public static final String DATA_HEADER = "X-Data: ";

    /**
     * @param data The message.
     * @param len Its length.
     * @return byte[] The HTTP request that carries it.
     */
    public static byte[] httpWrapClientSide(byte[] data, int len) {
        byte[] head = ("POST / HTTP/1.0\r\nContent-Type: application/octet-stream\r\nContent-Length: " + len
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] request = Arrays.copyOf(head, head.length + len);
        System.arraycopy(data, 0, request, head.length, len);
        return request;
    }

    /**
     * @param response The answer's head, up to its blank line.
     * @return byte[] The message it carries, or null where it carries none.
     */
    public static byte[] httpUnwrapClientSide(byte[] response) {
        for (String line : new String(response, StandardCharsets.US_ASCII).split("\r\n"))
            if (line.startsWith(DATA_HEADER))
                return Base64.decode(line.substring(DATA_HEADER.length()), Base64.DEFAULT);
        return null;
    }
}
