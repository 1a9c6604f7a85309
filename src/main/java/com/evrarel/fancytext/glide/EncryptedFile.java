package com.evrarel.fancytext.glide;

import java.io.File;

/**
 * Glide model for an AES-encrypted image file with the key and IV strings that decrypt it (see
 * AESCrypt for their forms). It is also the cache key, so equal files, keys and IVs are equal.
 */
public class EncryptedFile {
    private final File file;
    private final String key;
    private final String iv;

    public EncryptedFile(File file, String key, String iv) {
        this.file = file;
        this.key = key;
        this.iv = iv;
    }

    public File getFile() {
        return file;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EncryptedFile)) return false;
        EncryptedFile other = (EncryptedFile) o;
        return file.equals(other.file) && key.equals(other.key) && iv.equals(other.iv);
    }

    @Override
    public int hashCode() {
        return (file.hashCode() * 31 + key.hashCode()) * 31 + iv.hashCode();
    }
}
