/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, under a key that PBKDF2
 * with HMAC-SHA1 derives from a password and salt. A caller makes salt and IV with
 * generate16ByteRand, derives the key with generateKey, and must keep both to decrypt later. Every
 * failure is logged under MSRNService.TAG and returned as null instead of thrown.
 */
package com.symbol.msrn;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 helpers: random salt and IV, password-derived key, encryption of the golden value */
public class Aes128Crypto {

  private static final int ITERATIONS = 1000;

  protected static byte[] generate16ByteRand() {
    byte[] ary = new byte[EncryptionFile.KEY_LENGTH];
    new SecureRandom().nextBytes(ary);
    return ary;
  }

  /**
   * Derives the key from the password; the same password and salt give the same key.
   * @return 16-byte key, or null on error
   */
  protected static byte[] generateKey(String password, byte[] salt) {
    try {
      // PBEKeySpec takes the key length in bits, hence KEY_LENGTH times 8; a different salt or
      // iteration count gives a different key.
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, EncryptionFile.KEY_LENGTH * 8);
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException ex) {
      Log.e(MSRNService.TAG, "Aes128Crypto: Error generating key " + ex);
      return null;
    }
  }

  /**
   * @return encrypted value, or null on error
   */
  protected static byte[] encrypt(byte[] key, String value, byte[] iv) {
    try {
      // Plain text is encoded as UTF-8, and decrypt decodes with the same charset.
      return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException ex) {
      Log.e(MSRNService.TAG, "Aes128Crypto: Error encrypting " + ex);
      return null;
    }
  }

  /**
   * @return decrypted value, or null on error (such as a wrong key)
   */
  protected static String decrypt(byte[] key, byte[] encryptedValue, byte[] iv) {
    try {
      // A wrong key mostly fails the padding check and gives null, but it can pass that check and
      // give garbage text instead.
      return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encryptedValue), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException ex) {
      Log.e(MSRNService.TAG, "Aes128Crypto: Error decrypting " + ex);
      return null;
    }
  }

  private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // An IV that is not one AES block long makes init throw, which the callers turn into null.
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher;
  }
}
