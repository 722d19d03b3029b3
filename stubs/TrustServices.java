/*
 * Stand-in for the outside trust services, not part of the program: a CA that issues the signing
 * credentials, an RFC 3161 time-stamp authority, an OCSP responder and a CRL, made fresh at each
 * start and served on 127.0.0.1 until stopped. Start: java -cp 'target/lib/*' stubs/TrustServices.java DIR PASSWORD
 */
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;

import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;

public final class TrustServices {

    private static final long DAY = 86_400_000L;
    private static final String CA = "CN=Stand-in CA";

    private interface Answer {
        byte[] apply(byte[] request) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args[0]));
        char[] password = args[1].toCharArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
        X509Certificate caCertificate = issue(CA, ca.getPublic(), caSigner, 1,
                Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)),
                Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        Files.writeString(dir.resolve("ca.pem"), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(caCertificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyPair tsa = generator.generateKeyPair();
        GeneralNames crl = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl"));
        X509Certificate tsaCertificate = issue("CN=Stand-in TSA", tsa.getPublic(), caSigner, 2,
                Extension.create(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)),
                Extension.create(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(crl), null, null)})));
        // Serial 3 is the signer, serial 4 the credential revoked from the start.
        BigInteger revoked = BigInteger.valueOf(4);
        Date revokedAt = new Date();
        for (int serial = 3; serial <= 4; serial++) {
            KeyPair key = generator.generateKeyPair();
            X509Certificate certificate = issue("CN=Stand-in signer " + serial, key.getPublic(), caSigner, serial,
                    Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)),
                    Extension.create(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp"))));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("credential", key.getPrivate(), password, new Certificate[]{certificate, caCertificate});
            try (OutputStream output = Files.newOutputStream(dir.resolve(serial == 3 ? "signer.p12" : "revoked.p12"))) {
                store.store(output, password);
            }
        }
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.getPrivate(), tsaCertificate),
                new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(List.of(tsaCertificate, caCertificate)));
        TimeStampResponseGenerator replies = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        serve(server, "/tsa", "application/timestamp-reply", request -> replies.generate(new TimeStampRequest(request), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded());
        serve(server, "/ocsp", "application/ocsp-response", request -> {
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name(CA)));
            for (Req one : new OCSPReq(request).getRequestList()) {
                // Every serial but 4 is answered good, and serial 4 counts as revoked from the
                // moment this service started, so any later validation time sees it revoked; the
                // reply is signed with the CA key, the issuer key PadesEvidence.revocation
                // verifies it against.
                builder.addResponse(one.getCertID(), one.getCertID().getSerialNumber().equals(revoked) ? new RevokedStatus(revokedAt, CRLReason.keyCompromise) : CertificateStatus.GOOD);
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(caSigner, null, new Date())).getEncoded();
        });
        serve(server, "/crl", "application/pkix-crl", request -> {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(CA), new Date());
            builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
            builder.addCRLEntry(revoked, revokedAt, CRLReason.keyCompromise);
            return builder.build(caSigner).getEncoded();
        });
        server.start();
        Files.writeString(dir.resolve("tsa.properties"), "url=" + base + "/tsa\n");
    }

    // Certificates issued by the CA, valid from a day ago for a year
    private static X509Certificate issue(String subject, PublicKey key, ContentSigner caSigner, long serial, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(CA), BigInteger.valueOf(serial), new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(subject), key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(caSigner));
    }

    private static void serve(HttpServer server, String path, String type, Answer answer) {
        server.createContext(path, exchange -> {
            try {
                byte[] reply = answer.apply(exchange.getRequestBody().readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
    }
}
