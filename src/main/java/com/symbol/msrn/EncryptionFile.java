/*
 * Stores one private app file holding a 16-byte key, a 16-byte salt, a 16-byte IV and then an
 * optional encrypted value, and splits it back into those parts. The four-argument save joins the
 * parts in that order and passes the buffer to save(byte[]), which replaces the file. read() loads
 * at most MAX_LENGTH bytes, and the read overloads slice them at 16-byte offsets. The two raw
 * methods are synchronized per instance, so separate EncryptionFile objects reach the same file
 * without sharing that lock.
 */
package com.symbol.msrn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Class that maintains Decryption key and salt */
public class EncryptionFile {

  private Context context;
  private static final String GOLDEN_VALUE_FILE_NAME = "MSRGoldenValue";
  /**
   * KEY_LENGTH also sizes the salt and IV, so the fixed header is KEY_LENGTH*3 = 48 bytes.
   */
  protected static final int KEY_LENGTH = 16; // 128 bit
  /**
   * Caps the bytes read from the file, so the encrypted value can be at most 300 - 48 = 252 bytes;
   * callers size their value buffers with it.
   */
  protected static final int MAX_LENGTH = 300;

  protected EncryptionFile(Context cntx) {
    context = cntx;
  }

  /**
   * reads encrypted golden value key & iv
   * partition to encrypted value,key,iv
   * @param decryptKey     input key
   * @param iv             input iv
   * @param encryptedVal   encrypted golden value
   * @param encryptedValLen    encrypted golden value length
   * @return true if the stored data was read
   */
  protected boolean read(byte[] decryptKey, byte[] iv, byte[] encryptedVal, int[] encryptedValLen) {
    // The salt is read into a throwaway buffer for callers that only need the key and IV.
    byte[] arySalt = new byte[KEY_LENGTH];
    return read(decryptKey, arySalt, iv, encryptedVal, encryptedValLen);
  }

  protected boolean read(byte[] decryptKey, byte[] arySalt, byte[] iv, byte[] encryptedVal, int[] encryptedValLen) {
    // key - 16 bytes
    // salt - 16 bytes
    // IV - 16 bytes
    // rest - encrypted value
    boolean bRet = false;
    byte[] ary = read();      // read encrypted data from storage
    // Offsets come from decryptKey.length, so decryptKey, arySalt and iv must each be KEY_LENGTH
    // long; for an 80-byte file the key is bytes 0-15, the salt 16-31, the IV 32-47, and
    // encryptedValLen becomes 32.
    if (ary != null && ary.length >= KEY_LENGTH*3) {
      System.arraycopy(ary, 0, decryptKey, 0, decryptKey.length);
      System.arraycopy(ary, decryptKey.length, arySalt, 0, arySalt.length);
      System.arraycopy(ary, decryptKey.length*2, iv, 0, iv.length);
      // The length is returned through a one-element array. A file of exactly 48 bytes gives zero,
      // the value copy is skipped, and the method still returns true.
      encryptedValLen[0] = ary.length - decryptKey.length*3;
      if (encryptedValLen[0] > 0)
        System.arraycopy(ary, decryptKey.length*3, encryptedVal, 0, encryptedValLen[0]);
      bRet = true;
    }
    return bRet;
  }

  /**
   * reads encrypted golden value key & iv from file
   *
   * @return the file contents, or null if missing or too short
   */
  protected synchronized byte[] read() {
    FileInputStream fis = null;
    byte[] ary = new byte[MAX_LENGTH];
    try {
      fis = context.openFileInput(GOLDEN_VALUE_FILE_NAME);
      // A single read of up to MAX_LENGTH bytes; anything past byte 300 is ignored, and an empty
      // file yields -1, which fails the size check below.
      int iNum = fis.read(ary, 0, MAX_LENGTH);
      // key - 16 bytes
      // salt - 16 bytes
      // IV - 16 bytes
      // rest - encrypted value
      if(iNum >= KEY_LENGTH*3) {
        // The result is trimmed to the bytes actually read, so its length tells callers where the
        // encrypted value ends.
        byte[] aryRet = new byte[iNum];
        System.arraycopy(ary, 0, aryRet, 0, iNum);
        return aryRet;
      }
    } catch (FileNotFoundException ex) {
      Log.e(MSRNService.TAG, "EncryptionFile: EncryptionFile not found" + ex);
    } catch (IOException ioex) {
      Log.e(MSRNService.TAG, "EncryptionFile: Exception while reading file " + ioex);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ioex) {
          Log.e(MSRNService.TAG, "EncryptionFile: Error while closing stream: " + ioex);
        }
      }
    }
    return null;
  }

  /**
   * save encrypt key,salt,iv to internal storage
   */
  protected boolean save(byte[] decryptKey, byte[] salt, byte[] iv, byte[] encryptGoldenValue) {
    Log.i(MSRNService.TAG, "EncryptionFile: ++saveEncryptionInfo");
    byte[] ary = null;
    if (encryptGoldenValue != null) {
      // The encrypted value is optional; without it only the 48-byte header is written, which read
      // later accepts with a value length of zero.
      ary = new byte[decryptKey.length + salt.length + iv.length + encryptGoldenValue.length];
    } else {
      ary = new byte[decryptKey.length + salt.length + iv.length ];
    }

    System.arraycopy(decryptKey, 0, ary, 0, decryptKey.length);
    System.arraycopy(salt, 0, ary, decryptKey.length, salt.length);
    System.arraycopy(iv, 0, ary, decryptKey.length + salt.length, iv.length);
    if (encryptGoldenValue != null)
      System.arraycopy(encryptGoldenValue, 0, ary, decryptKey.length + salt.length + iv.length, encryptGoldenValue.length);

    boolean bRet = save(ary);
    Log.i(MSRNService.TAG, "EncryptionFile: --saveEncryptionInfo");
    return bRet;
  }

  /**
   * saves golden value to internal storage
   */
  protected synchronized boolean save(byte[] ary) {
    FileOutputStream fos = null;
    try {
      // MODE_PRIVATE replaces any existing content rather than appending, so each save fully
      // rewrites the header and value.
      fos = context.openFileOutput(GOLDEN_VALUE_FILE_NAME, Context.MODE_PRIVATE);
      fos.write(ary);
      // The finally block still closes the stream before true is returned; a failure while closing
      // is only logged and does not change the result.
      return true;
    } catch (FileNotFoundException ex) {
      Log.e(MSRNService.TAG, "EncryptionFile: EncryptionFile not found" + ex);
    } catch (IOException ioex) {
      Log.e(MSRNService.TAG, "EncryptionFile: Exception while writing file " + ioex);
    } finally {
      if(fos != null) {
        try {
          fos.close();
        } catch (IOException ioex) {
          Log.e(MSRNService.TAG, "EncryptionFile: Error while closing stream: " + ioex);
        }
      }
    }
    return false;
  }

  public boolean isFileExsist() {
    File dir = context.getFilesDir();
    File file = new File(dir, GOLDEN_VALUE_FILE_NAME);
    return file.exists();
  }

  /**
   * Static form for callers without an instance; it checks the same file in the context's files
   * directory without reading it.
   */
  public static boolean isFileExsist(Context context) {
    File dir = context.getFilesDir();
    File file = new File(dir, GOLDEN_VALUE_FILE_NAME);
    return file.exists();
  }

  public boolean delete() {
    File dir = context.getFilesDir();
    File file = new File(dir, GOLDEN_VALUE_FILE_NAME);
    // File.delete returns false when the file is already absent.
    return file.delete();
  }
}
