// Stand-in for the platform's secret cipher: AES-GCM with a key file (vi.cipher.keyfile, made on first use); encrypted values carry a marker.
package com.vi.commons.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * encrypt(x) gives "ENC(" + base64(iv + ciphertext) + ")". A value that already has the marker is
 * returned unchanged by encrypt, and a value without it is returned unchanged by decrypt, so a plain
 * password written by hand into a config document is accepted. null stays null.
 * The key file holds a base64 AES-256 key.
 */
public class CipherHelper {
    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final int IV_LEN = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static CipherHelper instance;

    private final Path keyFile;
    private final SecretKeySpec key;

    private CipherHelper(Path keyFile) {
        this.keyFile = keyFile;
        this.key = new SecretKeySpec(loadOrCreateKey(keyFile), "AES");
    }

    /** The helper for the key file named by vi.cipher.keyfile (default data/cipher.key). */
    public static synchronized CipherHelper init() {
        Path file = Paths.get(System.getProperty("vi.cipher.keyfile", "data/cipher.key")).toAbsolutePath();
        if (instance == null || !instance.keyFile.equals(file)) {
            instance = new CipherHelper(file);
        }
        return instance;
    }

    private static byte[] loadOrCreateKey(Path file) {
        try {
            if (!Files.exists(file)) {
                byte[] k = new byte[32];
                RANDOM.nextBytes(k);
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                try {
                    Files.write(Files.createFile(file), Base64.getEncoder().encode(k));
                    return k;
                } catch (FileAlreadyExistsException e) {
                    // made meanwhile by another process: use that one
                }
            }
            return Base64.getDecoder().decode(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim());
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read or create cipher key file " + file, e);
        }
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
    }

    public String encrypt(String value) {
        if (value == null || isEncrypted(value)) {
            return value;
        }
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array();
            return PREFIX + Base64.getEncoder().encodeToString(out) + SUFFIX;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /** Throws IllegalStateException for a marked value this key cannot decrypt. */
    public String decrypt(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            byte[] in = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LEN));
            return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Unable to decrypt a value with key " + keyFile, e);
        }
    }
}
