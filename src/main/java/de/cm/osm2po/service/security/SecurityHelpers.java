/*
 * Wraps JDK security APIs as static helpers: a TLS context from a PKCS12 keystore, MD5 digests,
 * RSA keys, signatures and raw RSA math, DESede encryption and key conversion, keystore and
 * certificate loading, and PBKDF2 password hashing. Loading the class first replaces the JVM-wide
 * default HTTPS socket factory and turns on redirect following for every HttpURLConnection, so
 * touching any helper changes global HTTP behaviour. Apart from that, methods share no state and
 * build their provider objects on each call. Some methods throw, while the Base64 parsers and both
 * verifiers that catch exceptions turn any failure into null or false.
 */
package de.cm.osm2po.service.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
* A collection of crypt and security helper functions.
*/
public class SecurityHelpers {

    static {
        // Installs a default SSL socket factory using the platform trust managers and enables redirects.
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the platform's default key managers
            // and trust managers.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpURLConnection.setFollowRedirects(true);
        } catch (Exception e) {
            // A failure here surfaces as ExceptionInInitializerError, and the class cannot be used
            // afterwards.
            throw new RuntimeException(e);
        }
    }

    private SecurityHelpers() {
    }

    // ----------------------------------------------------
    // HTTP Client
    // ----------------------------------------------------

    public static SSLContext createSSLContextTLS(URL p12KsUrl, String ksPass) throws Exception {
        KeyStore keystore = loadKeyStorePKCS12(p12KsUrl, ksPass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The keystore password also unlocks the private keys, so the keys in the store must share
        // that password.
        kmf.init(keystore, ksPass.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers mean default trust, and a null random means the default
        // SecureRandom.
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }

    // ----------------------------------------------------
    // Message Digest, Signature and Keys
    // ----------------------------------------------------

    public static byte[] createDigestMD5(byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(bytes);
    }

    public static KeyPair createKeyPairRSA() throws Exception {
        SecureRandom ran = new SecureRandom();
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, ran);
        return keyGen.generateKeyPair();
    }

    public static byte[] createSignatureMD5RSA(byte[] bytes, PrivateKey privateKey) throws Exception {
        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initSign(privateKey);
        sig.update(bytes);
        return sig.sign();
    }

    public static boolean verifySignatureMD5RSA(byte[] bytes, byte[] signature, PublicKey publicKey) throws Exception {
        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initVerify(publicKey);
        sig.update(bytes);
        return sig.verify(signature);
    }

    public static RSAPublicKey pem64ToPublicKeyRSA(String pubKeyPem64) {
        try {
            // Expects bare Base64 of the DER bytes; PEM header lines or line breaks make the basic
            // decoder throw, so the method returns null.
            byte[] pubKeyPem = Base64.getDecoder().decode(pubKeyPem64);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(pubKeyPem));
        } catch (Exception e) {
            // Returns null for any failure, including a key that is not RSA, where the cast
            // throws.
            return null;
        }
    }

    public static X509Certificate pem64ToCertX509(String certPem64) {
        try {
            byte[] certPem = Base64.getDecoder().decode(certPem64);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(certPem));
            return (X509Certificate) cert;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean verifySignatureSHA256RSA(byte[] bytes, byte[] signature, PublicKey publicKey) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(bytes);
            return sig.verify(signature);
        } catch (Exception e) {
            // Malformed keys or signatures also give false, so callers cannot tell an invalid
            // signature from an error.
            return false;
        }
    }

    // ----------------------------------------------------
    // Symmetric Encryption
    // ----------------------------------------------------

    public static byte[] encryptDESede(SecretKey key, byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede");
        // The bare "DESede" transformation uses the provider's default mode and padding, so
        // decryptDESede must resolve to the same defaults.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(bytes);
    }

    public static byte[] decryptDESede(SecretKey key, byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(bytes);
    }

    // ----------------------------------------------------
    // Asymmetric Encryption
    // ----------------------------------------------------

    public static byte[] cryptRSA(byte[] bytes, Key key) throws Exception {
        // Signum 1 reads the bytes as an unsigned magnitude; values not below the modulus are
        // reduced mod n and cannot be recovered.
        BigInteger source = new BigInteger(1, bytes);
        BigInteger exponent = null;
        BigInteger modulus = null;
        BigInteger crypted = null;
        // Any key that is not a PublicKey is cast to RSAPrivateKey, so other key types throw
        // ClassCastException.
        if (key instanceof PublicKey) {
            RSAPublicKey pubKey = (RSAPublicKey) key;
            exponent = pubKey.getPublicExponent();
            modulus = pubKey.getModulus();
        } else {
            RSAPrivateKey privKey = (RSAPrivateKey) key;
            exponent = privKey.getPrivateExponent();
            modulus = privKey.getModulus();
        }
        crypted = source.modPow(exponent, modulus);
        byte[] unsigned = crypted.toByteArray();
        // toByteArray prepends a zero sign byte when the top bit is set, and this strips it; e.g.
        // 0x80 gives [0x00, 0x80], which becomes [0x80]. Leading zero bytes of the value are not
        // restored, so the output can be shorter than the modulus.
        return unsigned.length > 1 && 0 == unsigned[0] ? Arrays.copyOfRange(unsigned, 1, unsigned.length) : unsigned;
    }

    // ----------------------------------------------------
    // Keys
    // ----------------------------------------------------

    public static SecretKey createSecretKeyDESede() throws Exception {
        return KeyGenerator.getInstance("DESede").generateKey();
    }

    public static byte[] secretKey2BytesDESede(SecretKey key) throws Exception {
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
        DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(key, DESedeKeySpec.class);
        // Returns the raw 24-byte key material, which bytes2SecretKeyDESede accepts back.
        return keyspec.getKey();
    }

    public static SecretKey bytes2SecretKeyDESede(byte[] bytes) throws Exception {
        // Only the first 24 bytes are used, and shorter input throws InvalidKeyException.
        DESedeKeySpec keyspec = new DESedeKeySpec(bytes);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
        return keyfactory.generateSecret(keyspec);
    }

    // ----------------------------------------------------
    // Keystore
    // ----------------------------------------------------

    public static Certificate loadCertX509(URL url) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        InputStream is = url.openStream();
        Certificate cert = cf.generateCertificate(is);
        is.close();
        return cert;
    }

    public static void extractKeystoreCert(KeyStore ks, String alias, File to) throws Exception {
        // If the alias is absent, getCertificate returns null and getEncoded throws
        // NullPointerException.
        Certificate cert = getKeystoreCert(ks, alias);
        byte[] certBytes = cert.getEncoded();
        // Writes the DER encoding, not PEM text, and overwrites any existing file.
        OutputStream os = new FileOutputStream(to);
        os.write(certBytes);
        os.close();
    }

    private static KeyStore loadKeyStore(String ksSpec, URL url, String ksPass) throws Exception {
        InputStream is = url.openStream();
        KeyStore ks = KeyStore.getInstance(ksSpec);
        // Loading with the password also checks the store's integrity, so a wrong password throws
        // here.
        ks.load(is, ksPass.toCharArray());
        is.close();
        return ks;
    }

    public static KeyStore loadKeyStorePKCS12(URL url, String ksPass) throws Exception {
        return loadKeyStore("PKCS12", url, ksPass);
    }

    public static KeyStore loadKeyStoreJKS(URL url, String ksPass) throws Exception {
        return loadKeyStore("JKS", url, ksPass);
    }

    public static Certificate getKeystoreCert(KeyStore ks, String alias) throws Exception {
        // Null when the alias is missing or holds no certificate.
        return ks.getCertificate(alias);
    }

    public static PrivateKey getKeystoreKey(KeyStore ks, String alias, String keyPass) throws Exception {
        // Null for a missing alias; an entry that is not a private key makes the cast throw.
        return (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
    }

    // ----------------------------------------------------
    // Password encryption
    // ----------------------------------------------------

    public static String encryptPasswordPbkdf2(String password) throws Exception {
        // 512 bits yields a 64-byte hash, which is 86 unpadded Base64 characters; the 16-byte salt
        // becomes 22 characters.
        int keyLength = 512;
        int iterations = 25000;
        byte[] salt = new byte[16];
        SecureRandom random = new SecureRandom();
        // A fresh random salt per call means hashing the same password twice gives different
        // strings, so compare only through verifyPasswordPbkdf2.
        random.nextBytes(salt);

        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        byte[] hash = factory.generateSecret(spec).getEncoded();

        Base64.Encoder encoder64 = Base64.getEncoder().withoutPadding();
        String hash64 = encoder64.encodeToString(hash);
        String salt64 = encoder64.encodeToString(salt);

        // The result looks like "$pbkdf2-sha512$25000$<salt64>$<hash64>", with fields parsed back
        // by position.
        return "$pbkdf2-sha512$" + iterations + '$' + salt64 + '$' + hash64;
    }

    public static boolean verifyPasswordPbkdf2(String password, String pwdPass) {
        try {
            // The leading "$" makes parts[0] empty, so parts[1] is the scheme, [2] the iterations,
            // [3] the salt and [4] the hash; the basic decoder accepts the missing padding.
            String[] parts = pwdPass.split("\\$");
            byte[] salt = Base64.getDecoder().decode(parts[3]);
            byte[] hash = Base64.getDecoder().decode(parts[4]);
            // Iterations and key length come from the stored string, e.g. a 64-byte hash gives 512
            // bits, so older strings with other parameters still verify.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, Integer.parseInt(parts[2]), hash.length * 8);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            // isEqual compares whole contents; a wrong scheme, a short array or bad Base64 all end
            // in false.
            return "pbkdf2-sha512".equals(parts[1]) && MessageDigest.isEqual(hash, factory.generateSecret(spec).getEncoded());
        } catch (Exception e) {
            return false;
        }
    }
}
