/*
 * Wraps a source of AES-encrypted blocks and returns their plain text as an ordinary InputStream.
 * fillBuffer reads up to BUFFER_SIZE + 16 encrypted bytes, decrypts them through AESCrypt with the
 * key and IV string into buffer, and resets bufferPos. read and skip use up buffer and then call
 * fillBuffer again. Every block is decrypted on its own with the same key and IV, so read and skip
 * both assume the source is cut into blocks of BUFFER_SIZE + 16 bytes, with a shorter last block.
 */
package com.evrarel.fancytext.glide;

import android.support.annotation.NonNull;

import com.evrarel.frame.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Decrypts the source block by block; each encrypted block is a plain block of
 * {@code BUFFER_SIZE} bytes plus 16 bytes of padding.
 */
public class EncryptedInputStream extends InputStream {
    private static final int BUFFER_SIZE = 0x100000;
    private final String key;
    private final String ivString;
    /**
     * Decrypted bytes of the current block, or null when no block is loaded or the source has
     * ended; bufferPos is the next unread index in it.
     */
    private byte[] buffer;
    private int bufferPos;
    private final InputStream source;

    public EncryptedInputStream(InputStream source, String key, String ivString) {
        this.source = source;
        this.key = key;
        this.ivString = ivString;
    }

    private int fillBuffer() throws IOException, GeneralSecurityException {
        bufferPos = 0;
        // available() decides both whether the source has ended and how much to read, so a source
        // that reports 0 is treated as ended.
        int availableBytes = source.available();
        if (availableBytes <= 0) {
            buffer = null;
            return -1;
        }
        byte[] encryptBuffer;
        if (availableBytes >= BUFFER_SIZE + 16) {
            encryptBuffer = new byte[BUFFER_SIZE + 16];
        } else {
            encryptBuffer = new byte[availableBytes];
        }
        int readBytes = source.read(encryptBuffer);
        if (readBytes == -1) {
            buffer = null;
            return -1;
        }
        // The returned count is the number of encrypted bytes read, not the decrypted length;
        // callers only ever compare it with -1.
        buffer = AESCrypt.decryptWithStringIv(key, encryptBuffer, ivString);
        return readBytes;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.debug(e);
            }
        }
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        super.close();
        closeQuietly(source);
    }

    @Override
    public int read() throws IOException {
        // The byte is masked to 0 to 255 so that a 0xFF byte is not taken for -1, which means end
        // of stream.
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Copies from the current block; if that block holds fewer than length bytes, the rest of it
     * is copied and one more block is loaded to fill the remainder. Example: with 10 bytes left
     * and length 100, 10 bytes come from the old block and up to 90 from the next, returning 100.
     * At most two blocks are used per call, so a request larger than a block gets a short count.
     */
    @Override
    public int read(@NonNull byte[] b, int offset, final int length) throws IOException {
        try {
            if (buffer == null) {
                int bufferLength = fillBuffer();
                if (bufferLength == -1) {
                    return -1;
                }
            }
            int availableBufferSize = buffer.length - bufferPos;
            if (availableBufferSize >= length) {
                System.arraycopy(buffer, bufferPos, b, offset, length);
                bufferPos += length;
                return length;
            } else if (availableBufferSize > 0) {
                System.arraycopy(buffer, bufferPos, b, offset, availableBufferSize);
            }
            // This branch is also taken when availableBufferSize is 0, meaning the current block
            // was fully used up.
            if (fillBuffer() == -1) {
                if (availableBufferSize > 0) {
                    return availableBufferSize;
                }
                return -1;
            } else {
                // A shorter last block gives fewer bytes than asked for.
                int pendingReadBytes = Math.min(length - availableBufferSize, buffer.length);
                System.arraycopy(buffer, bufferPos, b, offset + availableBufferSize, pendingReadBytes);
                bufferPos += pendingReadBytes;
                return availableBufferSize + pendingReadBytes;
            }
        } catch (Exception e) {
            // Decryption and padding errors are logged and rethrown as a plain IOException, so
            // callers see only that type.
            Logger.debug(e);
            throw new IOException("read Exception");
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (byteCount == 0) {
            return 0L;
        }
        // The requested count is kept here because byteCount is reduced below.
        final long skipped = byteCount;
        // What is left of the current block is skipped first, so the source sits at a block start.
        if (buffer != null) {
            int left = buffer.length - bufferPos;
            if (byteCount <= left) {
                bufferPos += (int) byteCount;
                return byteCount;
            }
            byteCount -= left;
            buffer = null;
        }
        // Counts the whole plain-text blocks from the block start; for example 1 MiB + 100 gives 1
        // block.
        long bufferBlock = byteCount / BUFFER_SIZE;

        // offset in the encrypted source: 16 extra bytes for every full block
        long encryptedCount = byteCount + bufferBlock * 16;
        // Example: skipping 1 MiB + 100 plain bytes from a block start gives encryptedCount = 1
        // MiB + 116. One whole encrypted block (1 MiB + 16) is skipped in the source, and the
        // remaining 100 become bufferPos in the next decrypted block.
        long unEncryptSkipSize = encryptedCount / (BUFFER_SIZE + 16) * (BUFFER_SIZE + 16);
        long unEncryptResidueSkipSize = encryptedCount % (BUFFER_SIZE + 16);
        source.skip(unEncryptSkipSize);
        // With no remainder the source sits exactly at a block start and buffer stays null, so the
        // next read loads that block.
        if (unEncryptResidueSkipSize > 0) {
            try {
                int bufferLength = fillBuffer();
                if (bufferLength == -1) {
                    // The source has ended and buffer is null again, so the next read calls
                    // fillBuffer and returns -1.
                    bufferPos = 0;
                } else {
                    bufferPos = (int) unEncryptResidueSkipSize;
                }
            } catch (Exception e) {
                Logger.debug(e);
                throw new IOException("skip Exception");
            }
        }
        // Reports the full count whether or not the source had that many bytes.
        return skipped;
    }
}
