package com.pelnenix.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * KeyStore crypto class.
 *
 */

public class KeyStoreHelper {
    private static final String TAG = KeyStoreHelper.class.getSimpleName();

    /**
     * keyStore instance loaded with the AndroidKeyStore
     */
    KeyStore keyStore;

    /**
     * If loading fails, keyStore may be left null or unloaded, and later calls fail inside their
     * own catch blocks.
     */
    public KeyStoreHelper(){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception failedToLoadKeyStore) {
            CCLogger.error(TAG, "KeyStoreHelper", "failed to load AndroidKeyStore", failedToLoadKeyStore);
        }
    }

    /**
     * Check if there is an existing key in the store.
     * @param alias of the key to be check for
     * @return Boolean value
     */
    public boolean isKeyExisting(String alias){
        try{
            // A null keyStore would throw NullPointerException here, which this catch does not
            // handle.
            return keyStore.containsAlias(alias);
        }
        catch (KeyStoreException e){
            CCLogger.error(TAG, "isKeyExisting", "failed to check key entry", e);
        }
        return false;
    }

    /**
     * Create a pair of asymmetric keys.
     * @param alias of the key to be created
     * @return true if the keys already exist or are created
     */
    public boolean createKey(String alias){
        // Returns true without generating anything when the alias already exists, so an existing
        // key is never replaced.
        try {
            if (!isKeyExisting(alias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now for 30 years.
                end.add(Calendar.YEAR, 30);

                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime())
                        .setCertificateSubject(new X500Principal("CN=" + alias))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build();

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
                return true;
            }
        }
        catch (Exception e){
            CCLogger.error(TAG, "createKey", "failed to generate key pair in AndroidKeyStore", e);
            return false;
        }
        return true;
    }

    /**
     * Delete key from store.
     * @param alias of the key to be deleted.
     */
    public void deleteKey(String alias){
        if(isKeyExisting(alias)){
            try {
                keyStore.deleteEntry(alias);
            } catch (KeyStoreException e) {
                CCLogger.error(TAG, "deleteKey", "failed to delete key entry in AndroidKeyStore", e);
            }
        }
    }

    /**
     * Encrypt data with the public key associated with alias
     * @param alias of the key to be used for encryption
     * @param data to be encrypted
     * @return byte[] encrypted
     */
    public byte[] encryptData(String alias, byte[] data){
        try{
            // A missing alias gives a null entry, and the NullPointerException is caught below, so
            // the result is null.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            RSAPublicKey publicKey = (RSAPublicKey)privateKeyEntry.getCertificate().getPublicKey();

            // Only the public key is used, so encryption runs on the named "AndroidOpenSSL"
            // provider rather than inside the keystore.
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(data);
            // Closing the stream is what finishes the cipher; the output is only complete after
            // close.
            cipherOutputStream.close();

            return outputStream.toByteArray();
        }
        catch (Exception e){
            CCLogger.error(TAG, "encryptData", "failed to encrypt data", e);
        }
        return null;
    }

    /**
     * Encrypt data with the public key associated with alias
     * @param alias of the key to be used for encryption
     * @param data to be encrypted
     * @return String Base64 encoded encrypted data
     */
    public String encryptData(String alias, String data){
        try{
            // If the byte overload returns null, the Base64 call fails, is caught and logged, and
            // null is returned.
            byte[] encryptedData = encryptData(alias, data.getBytes("UTF-8"));
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        }
        catch (Exception e){
            CCLogger.error(TAG, "encryptData", "failed to encrypt data", e);
        }
        return null;
    }

    /**
     * Decrypt data with the private key associated with alias
     * @param alias of the key to be used for decryption
     * @param encryptedData to be decrypted.
     * @return byte[] decrypted data
     */
    private byte[] decryptData(String alias, byte[] encryptedData){
        try{
            //Get the private key associated with alias
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            // No provider is named here, so the platform picks one that accepts a keystore private
            // key.
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(encryptedData);
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, output);
            // The output is gathered byte by byte and then copied into an array, because its
            // length is not known up front.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            return bytes;
        }
        catch (Exception e){
            CCLogger.error(TAG, "decryptData", "failed to decrypt data", e);
        }
        return null;
    }

    /**
     * Decrypt data with the private key associated with alias
     * @param alias of the key to be used for decryption
     * @param data is a Base64 encrypted data
     * @return String decrypted data
     */
    public String decryptData(String alias, String data){
        // Only UnsupportedEncodingException is caught, so a bad Base64 input or a null data string
        // throws to the caller.
        try{
            byte[] decryptedData =
                    decryptData(alias, Base64.decode(data, Base64.DEFAULT));
            // A failed decryption of the bytes returns null here.
            if(decryptedData != null)
                return new String(decryptedData, 0, decryptedData.length, "UTF-8");
        }
        catch (UnsupportedEncodingException e){
            CCLogger.error(TAG, "decryptData", "failed to decrypt data", e);
        }
        return null;
    }
}
