/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived by PBKDF2 from a native
 * seed and a random salt. encryptString and decryptString wrap the throwing encryptPBE and
 * decryptPBE, log any Exception, and fall back to returning their input. Each encryption draws a
 * fresh salt and IV and emits salt, IV and ciphertext as Base64 joined by "]". Decryption splits
 * on that delimiter and rederives the same key from the stored salt. processData does the key
 * derivation and the cipher pass for both directions.
 */
package com.zentetor.viewer.login.crypto;

import android.util.Base64;

import com.zentetor.flirsdk.tools.Log;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterDecrypter {
    private static final String TAG = EncrypterDecrypter.class.getSimpleName();

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String CIPHER_ALGORITHM_KEY_SPEC = "AES";
    private static final String CIPHER_ALGORITHM_KEY_FACTORY_METHOD = "PBKDF2WithHmacSHA1";
    /**
     * Passed to PBEKeySpec as the derived key length, so the key is 256 bits and the cipher runs
     * as AES-256.
     */
    private static final int KEY_LENGTH = 256;     // bits
    private static final int ITERATION_COUNT = 1000;
    /**
     * 256 / 8 = 32 random salt bytes per encryption.
     */
    private static final int SALT_LENGTH = KEY_LENGTH / 8; // Bytes

    private static final String DATA_ENCODING = "UTF-8";
    private static final int BASE64_FLAGS = Base64.DEFAULT;
    private static final String DATA_DELIMITER = "]";

    // On failure the input string is returned unchanged
    public static String encryptString(String plainString) {
        String encryptedString = plainString;
        try {
            encryptedString = encryptPBE(plainString);
        } catch (Exception e) {
            Log.e(TAG, "Exception while encrypting String: " + e.getMessage());
            e.printStackTrace();
        }
        return encryptedString;
    }

    // On failure the input string is returned unchanged
    public static String decryptString(String encryptedString) {
        String decryptedString = encryptedString;
        try {
            decryptedString = decryptPBE(encryptedString);
        } catch (Exception e) {
            Log.e(TAG, "Exception while decrypting String: " + e.getMessage());
            e.printStackTrace();
        }
        return decryptedString;
    }

    private static String encryptPBE(String plainText) throws Exception {
        Cipher encryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
        SecureRandom random = new SecureRandom();

        // The IV length follows the cipher's block size, which is 16 bytes for AES.
        byte[] initialVectorBytes = new byte[encryptionCipher.getBlockSize()];
        byte[] saltBytes = new byte[SALT_LENGTH];
        random.nextBytes(saltBytes);
        random.nextBytes(initialVectorBytes);

        String saltString, ivString, cipherString;
        byte[] cipheredTextBytes = processData(encryptionCipher, saltBytes, initialVectorBytes, Cipher.ENCRYPT_MODE, plainText.getBytes(DATA_ENCODING));
        saltString = new String(Base64.encode(saltBytes, BASE64_FLAGS), DATA_ENCODING);
        ivString = new String(Base64.encode(initialVectorBytes, BASE64_FLAGS), DATA_ENCODING);
        cipherString = new String(Base64.encode(cipheredTextBytes, BASE64_FLAGS), DATA_ENCODING);

        // The Base64 alphabet has no "]", so the delimiter cannot appear inside any of the three
        // parts, and decryptPBE can split on it.
        return saltString + DATA_DELIMITER + ivString + DATA_DELIMITER + cipherString;
    }

    public static String decryptPBE(String cipherText) throws Exception {
        Cipher decryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
        byte[] plainTextBytes = null;

        // A "]" alone in a regex is a literal. Input with fewer than three parts throws
        // ArrayIndexOutOfBoundsException, which decryptString catches before returning the input
        // unchanged.
        String[] dataStrings = cipherText.split(DATA_DELIMITER);
        byte[] saltBytes = Base64.decode(dataStrings[0].getBytes(DATA_ENCODING), BASE64_FLAGS);
        byte[] ivBytes = Base64.decode(dataStrings[1].getBytes(DATA_ENCODING), BASE64_FLAGS);
        byte[] cipherBytes = Base64.decode(dataStrings[2].getBytes(DATA_ENCODING), BASE64_FLAGS);

        plainTextBytes = processData(decryptionCipher, saltBytes, ivBytes, Cipher.DECRYPT_MODE, cipherBytes);

        return new String(plainTextBytes);
    }

    private static byte[] processData(Cipher cipher, byte[] saltBytes, byte[] ivBytes, int cipherMode, byte[] textBytes)
            throws Exception {
        // The password comes from the native seed and the salt from the message, so decryption
        // with the stored salt yields the same key that encryption used.
        KeySpec keySpec = new PBEKeySpec(getSeed().toCharArray(), saltBytes, ITERATION_COUNT, KEY_LENGTH);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CIPHER_ALGORITHM_KEY_FACTORY_METHOD);
        byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
        SecretKey key = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM_KEY_SPEC);

        IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
        // CBC decryption needs the same IV as encryption, which is why encryptPBE stores the IV
        // next to the salt.
        cipher.init(cipherMode, key, ivParams);
        return cipher.doFinal(textBytes);
    }

    /**
     * Implemented in native code. If the library is not loaded, the call throws
     * UnsatisfiedLinkError, an Error that the catch (Exception) wrappers do not catch.
     */
    private static native String getSeed();
}
