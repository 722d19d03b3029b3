/*
 * Talks to an RFC 3161 time-stamp authority and turns its answers into checked evidence for PAdES
 * signing. timestamp sends a digest and verifies the reply, then uses stamp and chain to build and
 * PKIX-check the TSA's certificate chain, recording the result in latest; appendTimestamp and
 * archiveAuthority build on it. collect walks a chain and fetches an OCSP answer or a CRL for
 * every certificate below the anchor. store writes those certificates and answers as a DSS
 * dictionary in an incremental PDF update. The fields latest and signature carry authorities
 * between calls, so finish needs appendTimestamp to have run first.
 */
import java.io.*;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.*;
import java.time.Instant;
import java.util.*;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;

/** TSA time-stamps, trust of the TSA root, and revocation evidence in the PDF's DSS. */
final class PadesEvidence {

    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * at is the token's genTime, chain runs from the TSA's signing certificate up to its anchor,
     * fingerprint is that of the TSA leaf, and expires is the leaf's notAfter.
     */
    record Stamp(Instant at, List<X509Certificate> chain, String fingerprint, Instant expires) {
    }

    private final String url;
    /**
     * An empty pin turns off the root fingerprint check in stamp; the one-argument constructor
     * passes an empty pin.
     */
    private final String pin;
    /**
     * When null, stamp accepts any self-signed anchor.
     */
    private final X509Certificate root;
    // The authorities of the last token and of the signature time-stamp
    Stamp latest;
    private Stamp signature;
    private String result;

    PadesEvidence(Path settings) throws Exception {
        this(settings, "", null);
    }

    PadesEvidence(Path settings, String pin, Path root) throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(settings)) {
            properties.load(input);
        }
        url = properties.getProperty("url");
        // A settings file without a url key is refused at construction, before any request is
        // made.
        if (url == null) {
            throw new IOException();
        }
        this.pin = pin;
        this.root = root == null ? null : certificate(root);
    }

    // The certificate factory reads PEM and DER alike.
    static X509Certificate certificate(Path path) throws Exception {
        try (InputStream input = Files.newInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
    }

    // Lowercase hex SHA-256, as every fingerprint and map key here
    static String fingerprint(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static boolean matches(String fingerprint, String expected) {
        // Compares raw ASCII bytes in constant time, so case matters: an uppercase copy of a
        // lowercase fingerprint does not match, and neither does a value of a different length.
        return MessageDigest.isEqual(fingerprint.getBytes(StandardCharsets.US_ASCII), expected.getBytes(StandardCharsets.US_ASCII));
    }

    Stamp archiveAuthority() throws Exception {
        // The imprint only needs SHA-256 length; the call is made to learn the TSA's authority,
        // which timestamp leaves in latest.
        byte[] imprint = new byte[32];
        new SecureRandom().nextBytes(imprint);
        timestamp(imprint);
        return latest;
    }

    // The signer's signature value gets a signature time-stamp.
    byte[] appendTimestamp(CMSSignedData signed) throws Exception {
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        TimeStampToken token = timestamp(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()));
        // signature keeps this authority after later calls move latest on; finish reads it.
        signature = latest;
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.toCMSSignedData().toASN1Structure()));
        // The new table holds only the time-stamp, so any unsigned attributes the signer already
        // had are dropped.
        SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attribute));
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(stamped)).getEncoded("DER");
    }

    String rootFingerprint() throws Exception {
        return fingerprint(root().getEncoded());
    }

    String rootCertificate() throws Exception {
        // PEM with 64-character lines and no trailing newline; root() first makes a probe
        // time-stamp if none has been made yet.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(root().getEncoded()) + "\n-----END CERTIFICATE-----";
    }

    private X509Certificate root() throws Exception {
        if (latest == null) {
            archiveAuthority();
        }
        return latest.chain().getLast();
    }

    String result() {
        return result;
    }

    // Anything short of a granted, matching and verifying token is TSA_UNAVAILABLE.
    TimeStampToken timestamp(byte[] digest) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asking for the TSA's certificates puts them in the token, where chain looks for the
        // signer certificate and its issuers.
        generator.setCertReq(true);
        // A random 64-bit nonce; response.validate checks that the reply echoes it along with the
        // imprint.
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, digest, new BigInteger(64, new SecureRandom()));
        TimeStampToken token;
        try {
            TimeStampResponse response = new TimeStampResponse(fetch(url, "application/timestamp-query", request.getEncoded()));
            response.validate(request);
            token = response.getTimeStampToken();
            // The token's signature is checked with the certificate it names as its own signer;
            // whether that certificate is trusted is decided afterwards, in stamp.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next()));
        } catch (Exception e) {
            // Network errors, a rejected or mismatched reply and a bad token signature all end
            // here, and latest keeps its old value.
            throw new Failure("TSA_UNAVAILABLE");
        }
        // Failures from stamp, such as TSA_CHANGED or a PKIX error, come after the try and pass
        // through unchanged.
        latest = stamp(token);
        return token;
    }

    // The chain must end in the given root, else in a self-signed one, with the pin if set.
    Stamp stamp(TimeStampToken token) throws Exception {
        // root is added to the pool, so the chain can end on it even when the TSA sends no root.
        List<X509Certificate> chain = chain(token.toCMSSignedData(), token.getSID(), root == null ? List.of() : List.of(root));
        X509Certificate anchor = chain.getLast();
        // Example: with no root and token certificates [TSA, CA], the anchor is CA, and it is
        // trusted because its subject equals its issuer.
        boolean trusted = root == null ? anchor.getSubjectX500Principal().equals(anchor.getIssuerX500Principal()) : anchor.equals(root);
        if (!trusted || !pin.isEmpty() && !matches(fingerprint(anchor.getEncoded()), pin)) {
            throw new Failure("TSA_CHANGED");
        }
        Instant at = token.getTimeStampInfo().getGenTime().toInstant();
        // The anchor is left out of the path because PKIX takes it as the trust anchor; validity
        // is judged at the token's genTime.
        validate(chain.subList(0, chain.size() - 1), anchor, at);
        return new Stamp(at, chain, fingerprint(chain.getFirst().getEncoded()), chain.getFirst().getNotAfter().toInstant());
    }

    // From the signer's certificate up by issuer, through the CMS certificates and extra, to a
    // self-signed one or one whose issuer is not there
    static List<X509Certificate> chain(CMSSignedData signed, SignerId signer, List<X509Certificate> extra) throws Exception {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        List<X509Certificate> pool = new ArrayList<>(extra);
        for (X509CertificateHolder holder : signed.getCertificates().getMatches(null)) {
            pool.add(converter.getCertificate(holder));
        }
        // The signer's certificate must be among the CMS certificates, or next() throws.
        List<X509Certificate> chain = new ArrayList<>(List.of(converter.getCertificate((X509CertificateHolder) signed.getCertificates().getMatches(signer).iterator().next())));
        // The loop runs at most pool.size() rounds, and a round that finds no issuer adds nothing,
        // so a missing issuer ends it by count. Issuers are matched by name only and the first
        // match wins, so extra entries come before CMS ones. Example: pool [TSA, CA] turns [TSA]
        // into [TSA, CA], and the loop stops because CA is self-issued.
        for (int i = 0; i < pool.size() && !chain.getLast().getIssuerX500Principal().equals(chain.getLast().getSubjectX500Principal()); i++) {
            X509Certificate last = chain.getLast();
            pool.stream().filter(c -> c.getSubjectX500Principal().equals(last.getIssuerX500Principal())).findFirst().ifPresent(chain::add);
        }
        return chain;
    }

    // Revocation is left to collect.
    static void validate(List<X509Certificate> path, X509Certificate anchor, Instant at) throws Exception {
        PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(anchor, null)));
        // Revocation is off because collect fetches and stores the answers itself; the date makes
        // validity count at the given instant, not now.
        parameters.setRevocationEnabled(false);
        parameters.setDate(Date.from(at));
        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
    }

    // The chain ends in its trust anchor; each certificate above it needs an OCSP answer or a CRL.
    void collect(List<X509Certificate> chain, String purpose, Instant at, Map<String, byte[]> certificates, Map<String, byte[]> ocsps, Map<String, byte[]> crls) throws Exception {
        // chain must end in its anchor; the anchor is validated against but never asked about
        // revocation.
        validate(chain.subList(0, chain.size() - 1), chain.getLast(), at);
        for (int i = 0; i < chain.size(); i++) {
            // Keys are fingerprints, so a certificate shared by both chains, such as a common CA,
            // is stored once.
            certificates.put(fingerprint(chain.get(i).getEncoded()), chain.get(i).getEncoded());
            if (i == chain.size() - 1) {
                break;
            }
            Date revoked;
            try {
                revoked = revocation(chain.get(i), chain.get(i + 1), ocsps, crls);
            } catch (Exception e) {
                throw new Failure("REVOCATION_UNAVAILABLE");
            }
            // A revocation after at passes; one at or before it fails. Example: purpose
            // "timestamp" gives TIMESTAMP_REVOKED.
            if (revoked != null && !revoked.toInstant().isAfter(at)) {
                throw new Failure(purpose.toUpperCase(Locale.ROOT) + "_REVOKED");
            }
        }
    }

    // The revocation time, or null while good; no verified answer throws.
    private static Date revocation(X509Certificate certificate, X509Certificate issuer, Map<String, byte[]> ocsps, Map<String, byte[]> crls) throws Exception {
        Extensions extensions = new JcaX509CertificateHolder(certificate).getExtensions();
        AuthorityInformationAccess access = AuthorityInformationAccess.fromExtensions(extensions);
        // Only the first OCSP location is tried, and it either returns or throws, so the CRL path
        // runs only when there is no OCSP location at all.
        for (AccessDescription description : access == null ? new AccessDescription[0] : access.getAccessDescriptions()) {
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                // The CertID hashes the issuer's name and key with SHA-1, and the response must be
                // signed with the issuer's own key.
                CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), certificate.getSerialNumber());
                byte[] answer = fetch(description.getAccessLocation().getName().toString(), "application/ocsp-request", new OCSPReqBuilder().addRequest(id).build().getEncoded());
                BasicOCSPResp response = (BasicOCSPResp) new OCSPResp(answer).getResponseObject();
                if (!response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey()))) {
                    throw new IOException();
                }
                for (SingleResp single : response.getResponses()) {
                    CertificateStatus status = single.getCertStatus();
                    // An unknown status, or a CertID for another certificate, is not accepted;
                    // only the raw answer that was used is kept.
                    if (single.getCertID().equals(id) && (status == CertificateStatus.GOOD || status instanceof RevokedStatus)) {
                        ocsps.put(fingerprint(answer), answer);
                        return status instanceof RevokedStatus revoked ? revoked.getRevocationTime() : null;
                    }
                }
                throw new IOException();
            }
        }
        // Only the first http or https name is fetched, and its CRL is verified with the issuer
        // key. Example: TrustServices gives its TSA certificate only a CRL location, so that
        // certificate ends up here, while the signer's uses OCSP.
        for (DistributionPoint point : CRLDistPoint.fromExtensions(extensions).getDistributionPoints()) {
            for (GeneralName name : GeneralNames.getInstance(point.getDistributionPoint().getName()).getNames()) {
                if (name.getName().toString().startsWith("http")) {
                    byte[] answer = fetch(name.getName().toString(), null, null);
                    X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(answer));
                    crl.verify(issuer.getPublicKey());
                    crls.put(fingerprint(answer), answer);
                    X509CRLEntry entry = crl.getRevokedCertificate(certificate);
                    return entry == null ? null : entry.getRevocationDate();
                }
            }
        }
        throw new IOException();
    }

    // A GET when body is null, else a POST
    private static byte[] fetch(String location, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(location).toURL().openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        // Any status other than 200 is an IOException, which collect and timestamp turn into their
        // own codes.
        if (connection.getResponseCode() != 200) {
            throw new IOException();
        }
        try (InputStream input = connection.getInputStream()) {
            return input.readAllBytes();
        }
    }

    // For bt, signed is the output and is left as it is.
    void finish(Path signed, Path result, List<X509Certificate> certificates, boolean longTerm) throws Exception {
        if (longTerm) {
            // signature must already be set by appendTimestamp; evidence for the signer chain and
            // the time-stamp chain is checked at that time-stamp's genTime.
            store(signed, result, certificates, signature.chain(), signature.at());
        }
        this.result = signature.at().toString();
    }

    // The evidence for both chains at the given time, as an incremental update with a DSS
    void store(Path signed, Path result, List<X509Certificate> signer, List<X509Certificate> timestamp, Instant at) throws Exception {
        // Both chains share these maps. Example: signer [signer, CA] and TSA [TSA, CA] give three
        // certificates, one OCSP answer and one CRL.
        Map<String, byte[]> certificates = new LinkedHashMap<>();
        Map<String, byte[]> ocsps = new LinkedHashMap<>();
        Map<String, byte[]> crls = new LinkedHashMap<>();
        if (signer != null) {
            collect(signer, "signature", at, certificates, ocsps, crls);
        }
        collect(timestamp, "timestamp", at, certificates, ocsps, crls);
        // signed is still being read while result is written, so the two must be different paths.
        try (PDDocument document = Loader.loadPDF(signed.toFile());
             OutputStream output = Files.newOutputStream(result)) {
            COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
            COSDictionary dss = catalog.getCOSDictionary(COSName.getPDFName("DSS"));
            if (dss == null) {
                dss = new COSDictionary();
                catalog.setItem(COSName.getPDFName("DSS"), dss);
            }
            add(document, dss, "Certs", certificates);
            add(document, dss, "OCSPs", ocsps);
            add(document, dss, "CRLs", crls);
            // An incremental save writes only objects marked as updated, so the catalog, the DSS
            // and each array are flagged.
            catalog.setNeedToBeUpdated(true);
            dss.setNeedToBeUpdated(true);
            document.saveIncremental(output);
        }
    }

    private static void add(PDDocument document, COSDictionary dss, String name, Map<String, byte[]> entries) throws Exception {
        COSArray array = dss.getCOSArray(COSName.getPDFName(name));
        if (array == null) {
            array = new COSArray();
            dss.setItem(COSName.getPDFName(name), array);
        }
        // Existing streams are fingerprinted over their decoded contents, so a rerun adds only
        // entries not yet in the array; every entry is taken to be a stream.
        Map<String, byte[]> missing = new LinkedHashMap<>(entries);
        for (int i = 0; i < array.size(); i++) {
            try (InputStream input = ((COSStream) array.getObject(i)).createInputStream()) {
                missing.remove(fingerprint(input.readAllBytes()));
            }
        }
        for (byte[] data : missing.values()) {
            // The stream is stored without a filter, so reading it back gives the same bytes the
            // map key was computed from.
            array.add(new PDStream(document, new ByteArrayInputStream(data)).getCOSObject());
        }
        array.setNeedToBeUpdated(true);
    }
}
