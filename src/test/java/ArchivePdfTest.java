/*
 * Drives the ArchivePdf command line end to end. Every run starts a separate JVM in the shared
 * temp directory, feeds the password on stdin and compares the exit code with the printed text.
 * start must run first: it launches TrustServices in this JVM, which writes the CA certificate,
 * the two PKCS#12 credentials and tsa.properties into that directory, and it creates the one-page
 * input. signer re-parses results to verify the CAdES signature and every document time-stamp
 * independently of the program.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.color.*;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.DomXmpParser;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Runs each job as its users do, against the stand-in trust services. */
class ArchivePdfTest {

    /**
     * Static, so every test shares the one directory that start fills.
     */
    @TempDir
    static Path dir;
    static String fingerprint;

    @BeforeAll
    static void start() throws Exception {
        // The HTTP server keeps running in this JVM, serving the TSA, OCSP and CRL requests of the
        // later runs; "secret" protects the .p12 files.
        TrustServices.main(new String[]{dir.toString(), "secret"});
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            // The annotation gives normalize's print-flag check something to act on.
            page.getAnnotations().add(new PDAnnotationText());
            document.addPage(page);
            document.save(dir.resolve("in.pdf").toFile());
        }
        // inspect prints the exit code, the fingerprint and the expiry, so field 1 is the signer
        // certificate's fingerprint.
        fingerprint = run("secret", "inspect", "signer.p12", "ca.pem").split(" ")[1];
    }

    // The program in its own process in dir: its exit code, then what it printed
    static String run(String password, String... args) throws Exception {
        String target = Path.of("target").toAbsolutePath() + File.separator;
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", target + "classes" + File.pathSeparator + target + "lib/*", "ArchivePdf"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the password marks its end; the program sees a newline only if one
        // is passed in.
        process.getOutputStream().write(password.getBytes());
        process.getOutputStream().close();
        // Output is read fully before waitFor so that a full pipe cannot block the child; strip
        // drops trailing newlines, so a silent success reads "0 ".
        String out = new String(process.getInputStream().readAllBytes()).strip();
        return process.waitFor() + " " + out;
    }

    static String sign(String output, String credential, String expected, String... level) throws Exception {
        List<String> args = new ArrayList<>(List.of("sign", "in.pdf", output, credential, "ca.pem", expected));
        args.addAll(List.of(level));
        return run("secret", args.toArray(String[]::new));
    }

    // The verified CAdES signer of file, after its document time-stamps, each over its byte ranges
    static SignerInformation signer(String file, int stamps) throws Exception {
        byte[] data = Files.readAllBytes(dir.resolve(file));
        try (PDDocument document = Loader.loadPDF(data)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            // There must be one CAdES signature first and then exactly stamps document
            // time-stamps, each with an imprint equal to SHA-256 over its own byte ranges.
            assertEquals(stamps + 1, signatures.size());
            for (PDSignature stamp : signatures.subList(1, signatures.size())) {
                TimeStampToken token = new TimeStampToken(new CMSSignedData(new ByteArrayInputStream(stamp.getContents())));
                assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(stamp.getSignedContent(data)), token.getTimeStampInfo().getMessageImprintDigest());
            }
            PDSignature signature = signatures.getFirst();
            assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
            // Detached CMS: the signed byte ranges are the content, verified with the certificate
            // the signer identifies.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(data)), new ByteArrayInputStream(signature.getContents()));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next())));
            return signer;
        }
    }

    @Test
    void normalizeWritesPdfA2bAndRefusesSignedInput() throws Exception {
        Files.write(dir.resolve("srgb.icc"), ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
        assertEquals("0 ", run("", "normalize", "in.pdf", "a.pdf", "srgb.icc", "Report"));
        try (PDDocument document = Loader.loadPDF(dir.resolve("a.pdf").toFile())) {
            XMPMetadata xmp = new DomXmpParser().parse(document.getDocumentCatalog().getMetadata().toByteArray());
            assertEquals(2, xmp.getPDFAIdentificationSchema().getPart());
            assertEquals("B", xmp.getPDFAIdentificationSchema().getConformance());
            assertEquals("Report", xmp.getDublinCoreSchema().getTitle());
            assertEquals(1, document.getDocumentCatalog().getOutputIntents().size());
            // The Info dictionary must be gone, and the annotation must carry the print flag.
            assertNull(document.getDocument().getTrailer().getCOSDictionary(COSName.INFO));
            assertEquals(1.7f, document.getVersion());
            assertTrue(document.getPage(0).getAnnotations().getFirst().isPrinted());
        }
        sign("signed.pdf", "signer.p12", fingerprint);
        // Input that already has a signature is refused with exit code 2 and PDF_FAILED.
        assertEquals("2 PDF_FAILED", run("", "normalize", "signed.pdf", "b.pdf", "srgb.icc", "Report"));
    }

    @Test
    void inspectPrintsFingerprintAndExpiry() throws Exception {
        // A trailing newline in the password is accepted; the output is 64 lowercase hex digits
        // and an ISO-8601 UTC instant.
        assertTrue(run("secret\n", "inspect", "signer.p12", "ca.pem").matches("0 [0-9a-f]{64} \\d{4}-\\d\\d-\\d\\dT\\S+Z"));
        assertEquals("2 IDENTITY", run("wrong", "inspect", "signer.p12", "ca.pem"));
    }

    @Test
    void signEmbedsVerifyingCades() throws Exception {
        assertEquals("0 ", sign("b.pdf", "signer.p12", fingerprint));
        signer("b.pdf", 0);
        // An uppercased expected fingerprint fails the exact byte comparison and gives exit code 3
        // here.
        assertEquals("3 CERTIFICATE_CHANGED", sign("c.pdf", "signer.p12", fingerprint.toUpperCase()));
    }

    @Test
    void signBtAddsSignatureTimestamp() throws Exception {
        String run = sign("bt.pdf", "signer.p12", fingerprint, "bt", "tsa.properties");
        SignerInformation signer = signer("bt.pdf", 0);
        TimeStampToken stamp = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
        // For bt the program prints the signature time-stamp's genTime, which must match the token
        // read back from the file.
        assertEquals("0 " + stamp.getTimeStampInfo().getGenTime().toInstant(), run);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), stamp.getTimeStampInfo().getMessageImprintDigest());
        // A trailing "00" must end in TSA_CHANGED, the code PadesEvidence.stamp gives for an
        // untrusted anchor or a pin mismatch.
        assertEquals("2 TSA_CHANGED", sign("c.pdf", "signer.p12", fingerprint, "bt", "tsa.properties", "00"));
    }

    @Test
    void signBltStoresRevocationEvidence() throws Exception {
        assertTrue(sign("blt.pdf", "signer.p12", fingerprint, "blt", "tsa.properties").startsWith("0 "));
        signer("blt.pdf", 0);
        try (PDDocument document = Loader.loadPDF(dir.resolve("blt.pdf").toFile())) {
            COSDictionary dss = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
            // Certs holds the signer, the TSA and the shared CA once each; the OCSP answer is for
            // the signer, whose certificate has an OCSP location, and the CRL is for the TSA.
            assertEquals(3, dss.getCOSArray(COSName.getPDFName("Certs")).size());
            assertEquals(1, dss.getCOSArray(COSName.getPDFName("OCSPs")).size());
            assertEquals(1, dss.getCOSArray(COSName.getPDFName("CRLs")).size());
        }
        String revoked = run("secret", "inspect", "revoked.p12", "ca.pem").split(" ")[1];
        // TrustServices revokes serial 4 when it starts, before this signing time, so the
        // revocation check fails.
        assertEquals("2 SIGNATURE_REVOKED", sign("c.pdf", "revoked.p12", revoked, "blt", "tsa.properties"));
    }

    @Test
    void signBltaProbeTrustAndRenewAddDocumentTimestamps() throws Exception {
        // Three instants and the root PEM follow the exit code.
        assertTrue(sign("blta.pdf", "signer.p12", fingerprint, "blta", "tsa.properties").matches("(?s)0 (\\S+Z ){3}-----BEGIN CERTIFICATE-----.*"));
        signer("blta.pdf", 1);
        // probe-tsa's root is the stand-in's CA, and trust-tsa prints the same PEM for renew.
        String[] probe = run("", "probe-tsa", "tsa.properties").split(" ", 6);
        assertEquals(PadesEvidence.fingerprint(PadesEvidence.certificate(dir.resolve("ca.pem")).getEncoded()), probe[4]);
        assertEquals("0 " + probe[5], run("", "trust-tsa", "tsa.properties"));
        Files.writeString(dir.resolve("root.pem"), probe[5]);
        // renew gets the signer fingerprint, the TSA root fingerprint as pin and the root file,
        // and must add a second document time-stamp.
        assertTrue(run("", "renew", "blta.pdf", "renewed.pdf", "tsa.properties", "ca.pem", fingerprint, probe[4], "root.pem").startsWith("0 "));
        signer("renewed.pdf", 2);
        // The signer fingerprint check in renew fails with CERTIFICATE_CHANGED, here under exit
        // code 2.
        assertEquals("2 CERTIFICATE_CHANGED", run("", "renew", "blta.pdf", "c.pdf", "tsa.properties", "ca.pem", fingerprint.toUpperCase()));
    }
}
