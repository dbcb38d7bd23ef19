/*
 * Encrypts and decrypts strings with AES under a key built from the device id and build fields,
 * and exchanges ciphertext as Base64 without line breaks. The ciphers are created on first use and
 * shared, and each doFinal holds the cipher's lock. Two HashMaps cache results in both directions
 * so repeated values skip the cipher, and clearCache empties them. A decryption failure deletes
 * the databases, DAOs and preferences and sets an error flag before throwing DecryptionError.
 */
package com.lorlemex.data.util;

import android.util.Base64;
import android.util.Log;

import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.mm.AbstractDao;

import java.security.Key;
import java.util.Map;

import javax.crypto.Cipher;

//represents an encryption/decryption utility class
//this implementation uses the Cipher object in Java Crypto (javax.crypto)
public class Encryptor {
    private static final String ALGORITHM = "AES";
    private static final String CHARSET = "UTF-8";
    
    /**
     * Always true, so both methods always check and fill the caches.
     */
    private static final boolean USE_CACHE = true;

    private static java.util.Map<String, String> encryptMap, decryptMap;

    private static Cipher encryptCipher, decryptCipher;

    /**
     * Builds the key text from the first 8 characters of the device id plus build fields, then
     * cuts its bytes to 32, 24 or 16. For example, 30 bytes uses 24 and 20 bytes uses 16. Any
     * failure is only logged and leaves the ciphers null.
     */
    private static void createCiphers() {
        try {
            String deviceId = DataUtils.getDeviceId();
            if (deviceId == null) {
                deviceId = "noandroidid";
            }

            // getDeviceId saves its value, so the key stays the same across launches on one
            // device.
            String key = deviceId.length() > 8 ? deviceId.substring(0, 8) : deviceId;
            if (deviceId.length() <= 8) {
                // concat with other stuff to make a more "random" key
                key = key + ":" + android.os.Build.DEVICE + ":" + android.os.Build.MANUFACTURER +
                        ":" + android.os.Build.MODEL + "@#$#@%#%#@%$@^";
            } else {
                key = key + ":" + android.os.Build.DEVICE + ":" + deviceId.substring(8) +
                        android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + "@#$#@%#%#@%$@^";
            }

            byte[] keyBytes = key.getBytes();
            int len = 16;
            if (keyBytes.length > 32) {
                len = 32;
            } else if (keyBytes.length > 24) {
                len = 24;
            }

            byte[] bytes = new byte[len];
            System.arraycopy(keyBytes, 0, bytes, 0, len);

            Key keyObj = new javax.crypto.spec.SecretKeySpec(bytes, ALGORITHM);
            encryptCipher = Cipher.getInstance(ALGORITHM);  //using default padding
            encryptCipher.init(Cipher.ENCRYPT_MODE, keyObj); 
            decryptCipher = Cipher.getInstance(ALGORITHM);
            decryptCipher.init(Cipher.DECRYPT_MODE, keyObj);
        } catch (Exception e) {
            Log.e("com.lorlemex.data", "Security exception creating ciphers", e);
        }
    }


    //encrypts a string, returning the encrypted string
    static public String encryptString(String unencryptedString) {
        // Null and empty strings are returned unchanged, never encrypted.
        if (unencryptedString == null || unencryptedString.length() == 0) {
            return unencryptedString;
        }

        String encryptedString = null;
        try {
            //check cache
            if (USE_CACHE) {
                // Both maps are created together, so a null encryptMap means the cache is empty
                // and the lookup is skipped.
                if (encryptMap == null) {
                    //create them
                    encryptMap = new java.util.HashMap<String,String>();
                    decryptMap = new java.util.HashMap<String,String>();
                }
                else {
                    //see if we have a cached version
                    encryptedString = encryptMap.get(unencryptedString);
                }
            }

            if (encryptedString == null) {

                if (encryptCipher == null) {
                    createCiphers();
                }

                byte[] in = unencryptedString.getBytes(CHARSET);
                // Cipher objects are not thread-safe, so calls on the shared instance are
                // serialized.
                synchronized(encryptCipher) {
                    in = encryptCipher.doFinal(in);
                }
                // NO_WRAP keeps the Base64 output on one line.
                encryptedString = new String(Base64.encode(in, Base64.NO_WRAP), CHARSET);
                if (USE_CACHE) {
                    // Both directions are cached, so decrypting this exact output later needs no
                    // cipher call.
                    encryptMap.put(unencryptedString, encryptedString);
                    decryptMap.put(encryptedString, unencryptedString);
                }       
            }
        }
        catch (Exception e) {
        	Log.e("com.lorlemex.data", "failed encryption", e);
            // Any failure reaches callers as an unchecked RuntimeException with no message.
            throw new RuntimeException();
        }
        return encryptedString;
    }

    /**
     * Unchecked, so it can pass through callers that do not declare it; it is thrown only after
     * the data wipe in decryptString.
     */
    public static class DecryptionError extends RuntimeException {
    }
    
    //decrypts a string, returning the decrypted string
    static public String decryptString(String encryptedString) {
        // Null and empty strings pass through unchanged, matching encryptString.
        if (encryptedString == null || encryptedString.length() == 0) {
            return encryptedString;
        }

        String unencryptedString = null;
        try {
            //check cache
            if (USE_CACHE) {
                if (decryptMap == null) {
                    //create them
                    encryptMap = new java.util.HashMap<String,String>();
                    decryptMap = new java.util.HashMap<String,String>();
                }
                else {
                    //see if we have a cached version
                    unencryptedString = decryptMap.get(encryptedString);
                }
            }

            if (unencryptedString == null) {

                if (decryptCipher == null) {
                    createCiphers();
                }

                // Expects single-line Base64, the format encryptString produces.
                byte[] in = Base64.decode(encryptedString, Base64.NO_WRAP);
                synchronized(decryptCipher) {
                    in = decryptCipher.doFinal(in);
                }
                unencryptedString = new String(in, CHARSET);
                if (USE_CACHE) {
                    encryptMap.put(unencryptedString, encryptedString);
                    decryptMap.put(encryptedString, unencryptedString);
                }       
            }
        }
        catch (Exception e) {
            Log.e("com.lorlemex.data", "failed decryption:" + encryptedString, e);
            // Any decryption failure counts as unrecoverable: the databases, DAO state and
            // preferences are cleared, and the error flag is set before the throw.
            MintDB.deleteDatabases(null);
            AbstractDao.clearDaos();
            MintSharedPreferences.reallyClearAllPrefs();
            MintSharedPreferences.setDecryptionError();
            throw new DecryptionError();
        }
        return unencryptedString;
    }

    /**
     * The next call rebuilds the maps empty; the ciphers and the key are kept.
     */
    static public void clearCache() {
        if (encryptMap != null) {
            encryptMap.clear();
            encryptMap = null;
        }
        if (decryptMap != null) {
            decryptMap.clear();
            decryptMap = null;
        }
    }
}
