/*
 * Builds a TLS socket factory that presents a client certificate and its RSA private key to the
 * server, for servers that require client authentication. The key and certificate are loaded into
 * an in-memory keystore that feeds a KeyManagerFactory. The server's certificate is checked
 * against the system's default trusted authorities. Any failure along the way makes the method
 * return null.
 */
package cn.callebex.n2ping.WebAPI;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class ClientSslFactory {
    public static SSLSocketFactory createSslSocketFactory() {
        try {
            // Replace these with your client key and certificate
            String clientKeyStr="CLIENT_PRIVATE_KEY_PKCS8_BASE64_PLACEHOLDER";
            String clientCertStr="-----BEGIN CERTIFICATE-----\n" +
                    "MIIDYjCCAkqgAwIBAgIQTOyTpKXWgOpmBei9tibVkDANBgkqhkiG9w0BAQsFADAZ\n" +
                    "MRcwFQYDVQQDDA5MT05MSUZFLVRMUy1DQTAgFw0yMzEwMDkwMzIwNTVaGA8yMTIz\n" +
                    "MDkxNTAzMjA1NVowFzEVMBMGA1UEAwwMbGlua2luYXBwZGV2MIIBIjANBgkqhkiG\n" +
                    "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvMeyjZXIovlZHTms7xxVS4TtZWdeSo1WMVbt\n" +
                    "7HxyAqYjByRYl/YTE0PMwvAasue3cInDsv/aSv0jgWqm5wxsPM27PNJYuh60gdkJ\n" +
                    "yOdl06G8V0wNiw//XCYdgQpLIBTGXh+7hkeVXKwSd0wtdZ3NSMNFwOqLcL21zzha\n" +
                    "dqSSiP3IjeRj8GxOWQ+M2PdHl7Ba5e7DcfuvCYh0FZeMrQz3JElE+PxiPMU+Atk0\n" +
                    "OOXVnZ0kKh1mps1DQISfe0m9o9O5n8PspK+uv11Oe2MNWfsHg8GqXrO1ek7iWs8w\n" +
                    "McFuVXsIRq4UYggJLAvyP+1BP2ws6GIn2rz1bDBO7XKuEoPodQIDAQABo4GlMIGi\n" +
                    "MAkGA1UdEwQCMAAwHQYDVR0OBBYEFBPpct5lh8imPUE6Z2hfaG7Tm606MFQGA1Ud\n" +
                    "IwRNMEuAFCgaqgrGAAogfIa+XFfjs97NpQ11oR2kGzAZMRcwFQYDVQQDDA5MT05M\n" +
                    "SUZFLVRMUy1DQYIUAn+pBCa4qMA3VC5YwZU0gvVNqsgwEwYDVR0lBAwwCgYIKwYB\n" +
                    "BQUHAwIwCwYDVR0PBAQDAgeAMA0GCSqGSIb3DQEBCwUAA4IBAQBOGu/l37tryRp2\n" +
                    "3KwtOpCotP3KGQqU1/Qidbdl/mdy1CZLszYIV5N8nAWESkyXZnsgAzUV/N/BK4gY\n" +
                    "YoEUtB0qLRVKyg+5PAAy7mqGQ3noUr90bsyF8amIdNb1aZe15nZaLGGFVgjW9ROt\n" +
                    "rokWvs9mchpGm1Gp61wkIXvBEuoZ4tRvJnkKsD1FajONi9xL79NRrivW70B407GN\n" +
                    "HqvIRXI5s45hYgie5yakjsAjlTnGd7Oq3Y1miiQMgDn6MryFGBFjZfm9ceiYUuLf\n" +
                    "ZmlqUUyDvlbpIyxGHe/vY01KUXOkHlgU2G2fuy90cPhsfIPfL3Xh6PRkOCSHVO1a\n" +
                    "rFvje9TH\n" +
                    "-----END CERTIFICATE-----";

            // The chain holds only the client's own certificate; intermediates are not sent.
            Certificate[] certificateChain = new Certificate[1];
            // Private key: PKCS#8
            byte[] clientKeyByte= Base64.decode(clientKeyStr, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(clientKeyByte);
            // Create certificate chain
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The PEM text is plain ASCII, so the platform default charset used by getBytes does
            // not change it.
            InputStream certificateStream = new ByteArrayInputStream(clientCertStr.getBytes());
            certificateChain[0] = certificateFactory.generateCertificate(certificateStream);
            // This password is used only in memory, both to protect the key entry and to unlock it
            // in the KeyManagerFactory, so both uses must match.
            String keyStorePassword = "secret";

            // Create the keystore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty keystore; setKeyEntry throws on a
            // keystore that has not been loaded.
            keyStore.load(null, keyStorePassword.toCharArray());
            keyStore.setKeyEntry("client", keyFactory.generatePrivate(privateKeySpec),
                    keyStorePassword.toCharArray(), certificateChain);

            certificateStream.close();

            // Use the system's default trust managers
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the system's default set of trusted
            // authorities.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            //Create a key manager factory
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore,keyStorePassword.toCharArray());
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

            // Now put them into the SSLSocketFactory
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, new SecureRandom());

            // Create the SSL socket factory
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any exception from the steps above ends up here, and the method then returns null,
            // so callers have to handle a null factory.
            e.toString();
        }

        return null;
    }
}
