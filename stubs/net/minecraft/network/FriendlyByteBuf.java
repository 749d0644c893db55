// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: a real byte buffer that holds length-prefixed
// UTF-8 strings.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class FriendlyByteBuf {
    private final ByteBuffer bytes = ByteBuffer.allocate(32767);
    private int readerIndex;

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // Writes a 4-byte length prefix into a fixed 32767-byte buffer, unlike the game, which
        // writes a VarInt into a growing buffer.
        bytes.putInt(utf8.length).put(utf8);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = bytes.getInt(readerIndex);
        if (length < 0 || length > maxLength * 3 || readerIndex + 4 + length > bytes.position()) {
            throw new IllegalStateException("Bad string length " + length);
        }
        String text = new String(bytes.array(), readerIndex + 4, length, StandardCharsets.UTF_8);
        readerIndex += 4 + length;
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }
}
