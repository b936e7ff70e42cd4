/*
 * Encrypts and decrypts strings with Blowfish keys built from a string's bytes, and derives a hex
 * SHA-1 digest from a string. encode seals the string in a SealedObject and writes that object
 * through a CipherOutputStream on the same Cipher. decode reads it back through a
 * CipherInputStream and unseals it with its one Cipher.
 */
package bps.module.bct.util;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptUtils {

    private static final String algorithm = "Blowfish";

    /**
     * Uses the string's bytes in the platform default charset. A null string throws
     * NullPointerException, which the re-encode in UserDataServiceImpl turns into
     * IllegalStateException.
     */
    public static SecretKey getKey(String key) {
        return new SecretKeySpec(key.getBytes(), algorithm);
    }

    public static byte[] encode(String password, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        SealedObject sealedObject = new SealedObject(password, cipher);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CipherOutputStream cos = new CipherOutputStream(baos, cipher);
        ObjectOutputStream oos = new ObjectOutputStream(cos);
        oos.writeObject(sealedObject);
        // Closing flushes and finishes the cipher stream, so baos holds the full output only after
        // this.
        oos.close();

        return baos.toByteArray();
    }

    public static String decode(byte[] data, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CipherInputStream cis = new CipherInputStream(bais, cipher);
        ObjectInputStream ois = new ObjectInputStream(cis);
        SealedObject sealedObject = (SealedObject) ois.readObject();

        return sealedObject.getObject(cipher).toString();
    }

    public static String passwordHash(String password) {
        return passwordHash(getKey(password));
    }

    public static String passwordHash(SecretKey key) {
        // Digests the key's raw bytes, giving 40 lowercase hex characters for SHA-1's 20 bytes.
        return Hashing.sha1().hashBytes(key.getEncoded()).toString();
    }
}
