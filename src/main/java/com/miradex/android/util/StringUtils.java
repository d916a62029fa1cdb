/*
 * Text repair helper whose one static method reverses UTF-8 bytes that were read as Windows-1252.
 */
package com.miradex.android.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtils {
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    /**
     * Mends text whose UTF-8 bytes were read as Windows-1252, such as "cafÃ©" or "itâ€™s". Text
     * that does not read back as UTF-8 that way is returned as it is.
     */
    public static String fixCharEncoding(String text) {
        // Example: "é" on its own encodes to the single byte E9, which is not valid UTF-8, so the
        // decoder reports an error and the text comes back unchanged. Plain ASCII comes back as it
        // was.
        try {
            ByteBuffer bytes = WINDOWS_1252.newEncoder().encode(CharBuffer.wrap(text));
            return StandardCharsets.UTF_8.newDecoder().decode(bytes).toString();
        } catch (CharacterCodingException e) {
            return text;
        }
    }
}
