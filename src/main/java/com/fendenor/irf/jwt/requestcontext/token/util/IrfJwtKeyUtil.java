/*
 * Loads the RSA public key used to check JWT signatures once, after Spring injects the
 * configuration, and holds it as a jose4j JsonWebKey for callers of getSigningKey. A
 * Base64-encoded key in the configuration takes precedence over a certificate file path. If both
 * are blank, or the file cannot be read, the key stays null. Loading runs only from the init
 * callback, so the key stays fixed unless setSigningKey replaces it.
 */
package com.fendenor.irf.jwt.requestcontext.token.util;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.base64url.Base64;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IrfJwtKeyUtil {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private JwtValidationPropertiesConfiguration config;
    private JsonWebKey signingKey;

    /**
     * A failure in the configured string propagates as CertificateException and so fails bean
     * creation, while a certificate-file failure is only logged.
     */
    @PostConstruct
    public void init() throws IOException, CertificateException, JoseException {
        if (StringUtils.isNotBlank(config.getBase64EncodePublicKey())) {
            logger.debug("Found an base64 Encoded public key, proceeding with this key.");
            readKeyFromEncodedString();
        } else if (StringUtils.isNotBlank(config.getPublicKeyCertPath())) {
            logger.debug("Found a key certificate file path, reading this file and proceeding with this key.");
            readCertificateFile();
        }
    }
    
    
    private void readKeyFromEncodedString() throws CertificateException {
        String pKeyBase64 = config.getBase64EncodePublicKey();
        // The configured value is decoded twice: this first decode yields UTF-8 text that is
        // itself Base64 of the DER X.509 SubjectPublicKeyInfo, which the second decode turns into
        // key bytes.
        byte[] decodedPk = Base64.decode(pKeyBase64);
        try {
            String decodedKey = new String(decodedPk, StandardCharsets.UTF_8);
            byte[] bkey = Base64.decode(decodedKey);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(bkey);
            KeyFactory kf = KeyFactory.getInstance(IrfJwtConstants.RSA);
            JsonWebKey jWebKey = JsonWebKey.Factory.newJwk(kf.generatePublic(spec));
            this.setSigningKey(jWebKey);
        } catch (Exception e) {
            logger.warn("Unable to read the signing key from the key string provided" + e.getMessage());
            throw new CertificateException("Failed Reading signing key from the certificate string provided", e);
        }
    }    

    private void readCertificateFile() {
        // Repeats init's check, so a call with no path does nothing; the file must hold an X.509
        // certificate, DER or PEM, and only its public key is kept.
        if (StringUtils.isNotBlank(config.getPublicKeyCertPath())) {
            try (FileInputStream fis = new FileInputStream(new File(config.getPublicKeyCertPath()))) {
                CertificateFactory certFactory = CertificateFactory.getInstance(IrfJwtConstants.DIGITAL_CEARTIFICATE_INSTANCE);
                Certificate certificate = certFactory.generateCertificate(fis);
                JsonWebKey jWebKey = JsonWebKey.Factory.newJwk(certificate.getPublicKey());
                this.setSigningKey(jWebKey);
            } catch (Exception e) {
                logger.warn("Error Loading the certificate file" + e.getMessage());
            }
        }
    }

    public JsonWebKey getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(JsonWebKey signingKey) {
        this.signingKey = signingKey;
    }
}
