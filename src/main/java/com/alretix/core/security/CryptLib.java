package com.alretix.core.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib {
  // AES in CBC mode with a 256 bit key; encryption and decryption take a key and an IV.

  Cipher _cx;
  byte[] _key, _iv;

  public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
    // initialize the cipher with transformation AES/CBC/PKCS5Padding
    _cx = Cipher.getInstance("AES/CBC/PKCS5Padding");
    _key = new byte[32]; //256  bit key length (32 byte) for AES
    _iv = new byte[16]; //128 bit init vector needed for CBC mode
  }

  public static final String md5(final String s) {
    final String MD5 = "MD5";
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  private String encryptDecrypt(String inputText, String encryptionKey,
                                EncryptMode mode, String initVector) throws UnsupportedEncodingException, InvalidKeyException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    String out = "";// output string
    // a key or iv shorter than the buffer leaves the remaining bytes zero
    int minKeyLength = encryptionKey.getBytes("UTF-8").length;
    int keyLength = encryptionKey.getBytes("UTF-8").length > this._key.length ?
        this._key.length :
        minKeyLength;

    int minIVLength = initVector.getBytes("UTF-8").length;
    int ivLength = initVector.getBytes("UTF-8").length > this._iv.length ?
        this._iv.length :
        minIVLength;

    Arrays.fill(this._key, (byte) 0);
    Arrays.fill(this._iv, (byte) 0);
    System.arraycopy(encryptionKey.getBytes("UTF-8"), 0, this._key, 0,
        keyLength);
    System.arraycopy(initVector.getBytes("UTF-8"), 0, this._iv, 0,
        ivLength);

    SecretKeySpec keySpec = new SecretKeySpec(this._key, "AES"); // Create a new SecretKeySpec for the specified key data and
    // algorithm name.

    IvParameterSpec ivSpec = new IvParameterSpec(this._iv); // Create a new IvParameterSpec instance with the bytes from
    // the specified buffer iv used as initialization vector.

    // encryption
    if (mode.equals(EncryptMode.ENCRYPT)) {
      _cx.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);// Initialize this cipher instance
      out = Base64.encodeToString(_cx.doFinal(inputText.getBytes("UTF-8")), Base64.DEFAULT); // ciphertext output
    }

    // decryption
    if (mode.equals(EncryptMode.DECRYPT)) {
      _cx.init(Cipher.DECRYPT_MODE, keySpec, ivSpec); // Initialize this cipher instance

      byte[] decodedValue = Base64.decode(inputText.getBytes(), Base64.DEFAULT);
      byte[] decryptedVal = _cx.doFinal(decodedValue); // Finish multi-part transformation (decryption)
      out = new String(decryptedVal);
    }
    return out;// return encrypted/decrypted string
  }

  public static String SHA256(String key, int length)
      throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(key.getBytes("UTF-8"));
    byte[] hash = md.digest();
    StringBuffer hexString = new StringBuffer();
    for (byte aHash : hash) {
      hexString.append(String.format("%02x", aHash));
    }
    String hashKey = hexString.toString();
    return length > hashKey.length() ?
        hexString.toString() :
        hexString.toString().substring(0, length);
  }

  public String encrypt(String plainText, String key, String iv)
      throws InvalidKeyException, UnsupportedEncodingException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    return encryptDecrypt(plainText, key, EncryptMode.ENCRYPT, iv);
  }

  public String encryptSimple(String plainText, String key, String iv)
      throws InvalidKeyException, UnsupportedEncodingException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException, NoSuchAlgorithmException {
    return encryptDecrypt(plainText, SHA256(key, 32), EncryptMode.ENCRYPT,
        iv);
  }

  /**
   * Takes encrypted string, key and iv and returns decrypted string
   *
   * @param iv
   * @return decrypted string
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @throws UnsupportedEncodingException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   */
  public String decrypt(String encryptedText, String key, String iv)
      throws InvalidKeyException, UnsupportedEncodingException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    return encryptDecrypt(encryptedText, key, EncryptMode.DECRYPT, iv);
  }

  public String decryptSimple(String encryptedText, String key, String iv)
      throws InvalidKeyException, UnsupportedEncodingException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException, NoSuchAlgorithmException {
    return encryptDecrypt(encryptedText, SHA256(key, 32), EncryptMode.DECRYPT,
        iv);
  }

  /**
   * Returns a random hex string of 16 random bytes, cut to the given length.
   */
  public static String generateRandomIV(int length) {
    SecureRandom ranGen = new SecureRandom();
    byte[] aesKey = new byte[16];
    ranGen.nextBytes(aesKey);
    StringBuffer hexString = new StringBuffer();
    for (byte anAesKey : aesKey) {
      hexString.append(String.format("%02x", anAesKey));
    }
    return length > hexString.toString().length() ?
        hexString.toString() :
        hexString.toString().substring(0, length);
  }

  private enum EncryptMode {ENCRYPT, DECRYPT}

}
