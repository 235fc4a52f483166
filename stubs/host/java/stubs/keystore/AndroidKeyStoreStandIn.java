/*
 * Stand-in for the device's Android keystore, for Robolectric tests and runs, holding keys in memory
 * only. It registers a JCA provider named "AndroidKeyStore" with the KeyStore of that name, a
 * KeyGenerator "AES" and KeyPairGenerators "EC" and "RSA" that take a KeyGenParameterSpec. Keys are
 * ordinary software keys, so the usual Cipher and Signature providers (the JDK's, or Conscrypt
 * under Robolectric) work with them. Nothing is hardware backed, key restrictions (purposes, user
 * authentication, StrongBox) are not enforced, and the certificate of a key pair is a plain
 * self-signed one without attestation extensions. Call install() before each use, e.g. in @Before.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public final class AndroidKeyStoreStandIn extends Provider {

    private static final long serialVersionUID = 1L;
    private static final String NAME = "AndroidKeyStore";

    /** Entries by alias, shared by every KeyStore instance (per class loader that loads this class). */
    private static final Map<String, Stored> ENTRIES = new ConcurrentHashMap<>();

    private record Stored(KeyStore.Entry entry, Date created) {}

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "EC", EcPairGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaPairGenerator.class.getName(), null, null));
    }

    /**
     * Registers the provider last, so lookups that name no provider still get the regular
     * implementations. Calling it again is a no-op. A provider of the same name registered by
     * another copy of this class (another Robolectric sandbox class loader) is replaced, since its
     * KeyGenParameterSpec is not the caller's class.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing instanceof AndroidKeyStoreStandIn) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params instanceof KeyGenParameterSpec spec) {
            return spec;
        }
        throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
    }

    private static void put(String alias, KeyStore.Entry entry) {
        ENTRIES.put(alias, new Stored(entry, new Date()));
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null || password != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no stream or password");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : stored.entry();
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            put(alias, entry);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = engineGetEntry(alias, null);
            if (entry instanceof KeyStore.SecretKeyEntry secret) {
                return secret.getSecretKey();
            }
            return entry instanceof KeyStore.PrivateKeyEntry pair ? pair.getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return engineGetEntry(alias, null) instanceof KeyStore.PrivateKeyEntry pair ? pair.getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = engineGetEntry(alias, null);
            if (entry instanceof KeyStore.TrustedCertificateEntry trusted) {
                return trusted.getTrustedCertificate();
            }
            return entry instanceof KeyStore.PrivateKeyEntry pair ? pair.getCertificate() : null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return ENTRIES.keySet().stream().filter(alias -> cert.equals(engineGetCertificate(alias))).findFirst().orElse(null);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : (Date) stored.created().clone();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // The password is ignored here, whereas Android's keystore throws KeyStoreException
            // for a non-empty password, since its entries cannot be password protected.
            if (key instanceof SecretKey secret) {
                put(alias, new KeyStore.SecretKeyEntry(secret));
            } else if (key instanceof PrivateKey privateKey && chain != null && chain.length > 0) {
                put(alias, new KeyStore.PrivateKeyEntry(privateKey, chain));
            } else {
                throw new KeyStoreException("Unsupported key entry for " + alias);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            KeyStore.Entry entry = engineGetEntry(alias, null);
            return entry instanceof KeyStore.SecretKeyEntry || entry instanceof KeyStore.PrivateKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineGetEntry(alias, null) instanceof KeyStore.TrustedCertificateEntry;
        }
    }

    /** Generates a JDK AES key (128 bits unless the spec sets 192 or 256) and stores it under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec candidate = requireSpec(params);
            int size = candidate.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            this.spec = candidate;
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES");
                jdk.init(spec.getKeySize() == -1 ? 128 : spec.getKeySize(), random);
                // The returned key is a plain JDK key whose getEncoded() gives the key bytes; a
                // secret key from Android's keystore returns null there.
                SecretKey key = jdk.generateKey();
                put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException("AES key generation failed", e);
            }
        }
    }

    /** Generates a JDK key pair plus a self-signed certificate and stores both under the spec's alias. */
    abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private final int defaultKeySize;
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        PairGenerator(String algorithm, int defaultKeySize) {
            this.algorithm = algorithm;
            this.defaultKeySize = defaultKeySize;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = requireSpec(params);
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance(algorithm);
                if (spec.getAlgorithmParameterSpec() != null) {
                    jdk.initialize(spec.getAlgorithmParameterSpec(), random);
                } else {
                    jdk.initialize(spec.getKeySize() == -1 ? defaultKeySize : spec.getKeySize(), random);
                }
                // The pair holds JDK keys, so getEncoded() on the private key gives its bytes,
                // where an Android keystore private key returns null.
                KeyPair pair = jdk.generateKeyPair();
                put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {selfSign(pair)}));
                return pair;
            } catch (GeneralSecurityException | IOException e) {
                throw new ProviderException(algorithm + " key pair generation failed", e);
            }
        }

        /** A v3 certificate with the spec's subject, serial number and validity, signed by the pair itself. */
        private Certificate selfSign(KeyPair pair) throws GeneralSecurityException, IOException {
            AlgorithmIdentifier signatureId = algorithm.equals("EC")
                    ? new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
                    : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            X500Name name = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
            V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
            generator.setSerialNumber(new ASN1Integer(spec.getCertificateSerialNumber()));
            generator.setSignature(signatureId);
            generator.setIssuer(name);
            generator.setSubject(name);
            generator.setStartDate(new Time(spec.getCertificateNotBefore()));
            generator.setEndDate(new Time(spec.getCertificateNotAfter()));
            generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            TBSCertificate tbs = generator.generateTBSCertificate();

            Signature signer = Signature.getInstance("SHA256with" + (algorithm.equals("EC") ? "ECDSA" : "RSA"));
            signer.initSign(pair.getPrivate(), random);
            signer.update(tbs.getEncoded(ASN1Encoding.DER));
            ASN1Encodable[] certificate = {tbs, signatureId, new DERBitString(signer.sign())};
            byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
    }

    public static final class EcPairGenerator extends PairGenerator {
        public EcPairGenerator() {
            super("EC", 256);
        }
    }

    public static final class RsaPairGenerator extends PairGenerator {
        public RsaPairGenerator() {
            super("RSA", 2048);
        }
    }
}
