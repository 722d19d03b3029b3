/*
 * Runs a command-line tool for PDF archiving and signing, picked by the first argument: it
 * normalizes a PDF toward PDF/A-2B, prints a signer's fingerprint and expiry, queries or trusts a
 * timestamp authority, adds a PAdES signature, or renews an archive timestamp. `main` maps every
 * failure to a short code on standard error and exit status 2. A signature mismatch gives exit
 * status 3. For signing, `readCredential` loads and checks the key from a PKCS#12 store. `sign`
 * then writes an incremental revision whose CMS comes from `cms`, and a `PadesEvidence` instance
 * optionally timestamps it and adds long-term data. The Bouncy Castle provider must be registered
 * in `main` before any signing code runs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class ArchivePdf {

    /**
     * JCA provider name that `cms` looks up twice. It resolves only because `main` registers
     * `BouncyCastleProvider` before dispatching.
     */
    private static final String PROVIDER = "BC";

    /**
     * certificates is the keystore chain below the intermediate, and fingerprint is the lowercase
     * hex SHA-256 of the signer's DER encoding, always 64 characters.
     */
    private record Credential(PrivateKey key, X509Certificate certificate, List<X509Certificate> certificates, String fingerprint) {
    }

    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        // With no arguments the command is empty, so the switch reaches its default, throws, and
        // the process ends with `PDF_FAILED` and status 2. A command given too few arguments fails
        // the same way, through an index exception.
        String command = args.length == 0 ? "" : args[0];
        try {
            switch (command) {
                case "normalize" -> normalize(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), args[4]);
                case "inspect" -> {
                    Credential credential = readCredential(Path.of(args[1]), Path.of(args[2]));
                    // Prints the signer fingerprint and the signer certificate's notAfter as an
                    // instant, separated by a space. The password is read from standard input by
                    // `readCredential`.
                    System.out.println(credential.fingerprint() + " " + credential.certificate().getNotAfter().toInstant());
                }
                case "probe-tsa" -> {
                    PadesEvidence evidence = new PadesEvidence(Path.of(args[1]));
                    PadesEvidence.Stamp archive = evidence.archiveAuthority();
                    // Passes three fresh empty maps, so nothing gathered here survives the call;
                    // only its exceptions matter before the authority details are printed.
                    evidence.collect(archive.chain(), "timestamp", archive.at(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
                    System.out.println(archive.at() + " " + archive.fingerprint() + " " + archive.expires() + " " + evidence.rootFingerprint() + " " + evidence.rootCertificate());
                }
                case "trust-tsa" -> System.out.println(new PadesEvidence(Path.of(args[1])).rootCertificate());
                case "renew" -> {
                    // Exactly eight arguments select the three-argument `PadesEvidence`
                    // constructor, using `args[6]` and `args[7]`; any other count uses only the
                    // path in `args[3]`.
                    PadesEvidence evidence = args.length == 8 ? new PadesEvidence(Path.of(args[3]), args[6], Path.of(args[7])) : new PadesEvidence(Path.of(args[3]));
                    PadesArchiveStamp.Proof archive = PadesArchiveStamp.renew(Path.of(args[1]), Path.of(args[2]), evidence, PadesEvidence.certificate(Path.of(args[4])), args[5]);
                    System.out.println(archive.result() + " " + evidence.rootCertificate());
                }
                case "sign" -> {
                    Credential credential = readCredential(Path.of(args[3]), Path.of(args[4]));
                    // Compares the keystore's current fingerprint with the one the caller expects,
                    // using a constant-time comparison. A differing or re-issued certificate stops
                    // with status 3 before anything is written.
                    if (!MessageDigest.isEqual(credential.fingerprint().getBytes(StandardCharsets.US_ASCII), args[5].getBytes(StandardCharsets.US_ASCII))) {
                        System.err.println("CERTIFICATE_CHANGED");
                        System.exit(3);
                    }
                    Path input = Path.of(args[1]);
                    // Made absolute so that `getParent()` below is never null:
                    // `Path.of("out.pdf").getParent()` is null, but its absolute form has a parent
                    // directory to hold the temporary files.
                    Path output = Path.of(args[2]).toAbsolutePath();
                    // Six arguments means a plain signature with no timestamp or long-term data,
                    // since `sign` receives a null evidence.
                    if (args.length == 6) {
                        sign(input, output, credential, null);
                        return;
                    }
                    // "bt" only timestamps. "blt" also adds long-term validation data through
                    // `finish`. "blta" does that and then applies an archive timestamp. Any other
                    // mode throws and exits with `PDF_FAILED`.
                    boolean longTerm = switch (args[6]) {
                        case "bt" -> false;
                        case "blt", "blta" -> true;
                        default -> throw new IllegalArgumentException();
                    };
                    boolean archive = args[6].equals("blta");
                    // A ninth argument is passed through as the second constructor value; without
                    // one the empty string is passed.
                    PadesEvidence evidence = new PadesEvidence(Path.of(args[7]), args.length == 9 ? args[8] : "", null);
                    // Chooses the file chain. For "bt", `signed` and `result` are both the output.
                    // For "blt", the signature goes to a temporary file and `finish` writes the
                    // output. For "blta", the signature and the long-term copy are both temporary,
                    // and `renew` writes the output.
                    Path signed = longTerm ? Files.createTempFile(output.getParent(), "timestamp-", ".pdf") : output;
                    Path result = archive ? Files.createTempFile(output.getParent(), "long-term-", ".pdf") : output;
                    try {
                        sign(input, signed, credential, evidence);
                        List<X509Certificate> certificates = new ArrayList<>(credential.certificates());
                        // Appends the intermediate to the signer's chain, so
                        // `certificates.getLast()` in the archive step is that intermediate
                        // certificate.
                        certificates.add(PadesEvidence.certificate(Path.of(args[4])));
                        evidence.finish(signed, result, certificates, longTerm);
                        if (archive) {
                            PadesArchiveStamp.Proof proof = PadesArchiveStamp.renew(result, output, evidence, certificates.getLast(), credential.fingerprint());
                            System.out.println(evidence.result() + " " + proof.result() + " " + evidence.rootCertificate());
                        } else {
                            System.out.println(evidence.result());
                        }
                    } finally {
                        // Removes only the temporary files created above; in the modes where a
                        // path equals the output, the matching flag is false.
                        if (longTerm) {
                            Files.deleteIfExists(signed);
                        }
                        if (archive) {
                            Files.deleteIfExists(result);
                        }
                    }
                }
                default -> throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // Maps the exception to the printed code. Expiry and not-yet-valid errors share
            // `CERTIFICATE_DATES`, path validation errors give `CERTIFICATE_TRUST`, and everything
            // else gives `IDENTITY` for inspect or `PDF_FAILED` otherwise.
            String code = switch (e) {
                case PadesEvidence.Failure f -> f.code;
                case CertificateExpiredException ignored -> "CERTIFICATE_DATES";
                case CertificateNotYetValidException ignored -> "CERTIFICATE_DATES";
                case CertPathValidatorException ignored -> "CERTIFICATE_TRUST";
                default -> command.equals("inspect") ? "IDENTITY" : "PDF_FAILED";
            };
            System.err.println(code);
            System.exit(2);
        }
    }

    private static void normalize(Path input, Path output, Path profile, String title) throws Exception {
        try (PDDocument document = Loader.loadPDF(input.toFile());
             InputStream icc = Files.newInputStream(profile)) {
            // Rejects input that cannot or should not be rewritten: encrypted files, files already
            // carrying a signature field, and empty documents.
            if (document.isEncrypted() || !document.getSignatureDictionaries().isEmpty() || document.getNumberOfPages() == 0) {
                throw new IOException();
            }
            PDDocumentCatalog catalog = document.getDocumentCatalog();
            // PDF/A-2 is based on PDF 1.7, so the header version is raised or lowered to match.
            document.setVersion(1.7f);
            // The embedded ICC profile read from `profile` becomes the document's only output
            // intent, replacing any existing intents.
            PDOutputIntent intent = new PDOutputIntent(document, icc);
            intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
            intent.setInfo("sRGB IEC61966-2.1");
            intent.setRegistryName("https://www.color.org");
            catalog.setOutputIntents(List.of(intent));
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            PDFAIdentificationSchema identity = xmp.createAndAddPDFAIdentificationSchema();
            // Declares part 2, level B in the XMP identification schema. The same timestamp fills
            // all three XMP dates, so create, modify and metadata dates agree.
            identity.setPart(2);
            identity.setConformance("B");
            DublinCoreSchema core = xmp.createAndAddDublinCoreSchema();
            core.setTitle(title);
            core.addCreator("Web Rapor Motoru");
            XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
            Calendar now = utcNow();
            basic.setCreateDate(now);
            basic.setModifyDate(now);
            basic.setMetadataDate(now);
            basic.setCreatorTool("Web Rapor Motoru");
            PDMetadata metadata = new PDMetadata(document);
            try (OutputStream stream = metadata.createOutputStream()) {
                new XmpSerializer().serialize(xmp, stream, true);
            }
            catalog.setMetadata(metadata);
            // PDF/A keeps metadata in XMP only, so the legacy Info dictionary is dropped
            document.getDocument().getTrailer().removeItem(COSName.INFO);
            // PDF/A requires the Print flag on annotations, so it is set on every annotation of
            // every page.
            for (PDPage page : document.getPages()) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    annotation.setPrinted(true);
                }
            }
            document.save(output.toFile());
        }
    }

    // The keystore password is read from standard input and wiped once the credential is loaded
    private static Credential readCredential(Path keystore, Path intermediate) throws Exception {
        // Reads one byte more than the limit, to detect an over-long password. A password of
        // exactly 4096 bytes is accepted, while 4097 bytes read means the input was longer and is
        // rejected, as is an empty input.
        byte[] raw = System.in.readNBytes(4097);
        if (raw.length == 0 || raw.length > 4096) {
            throw new IOException();
        }
        // Strips one trailing run of CR and LF characters, so "secret\r\n" from a piped line
        // becomes "secret"; line breaks elsewhere are kept.
        char[] password = new String(raw, StandardCharsets.UTF_8).replaceFirst("[\\r\\n]+$", "").toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(keystore)) {
                store.load(input, password);
            }
            String alias = null;
            // Exactly one key entry is allowed. A second key entry throws at once, so the choice
            // of signing key is never ambiguous.
            for (Enumeration<String> names = store.aliases(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                if (store.isKeyEntry(name)) {
                    if (alias != null) {
                        throw new IOException();
                    }
                    alias = name;
                }
            }
            // The key must be an RSA private key with a modulus of at least 2048 bits; anything
            // else, or no key entry at all, is rejected.
            if (alias == null || !(store.getKey(alias, password) instanceof PrivateKey key) || !(key instanceof RSAKey rsa) || rsa.getModulus().bitLength() < 2048) {
                throw new IOException();
            }
            Certificate[] chain = store.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                throw new IOException();
            }
            X509Certificate signer = (X509Certificate) chain[0];
            signer.checkValidity();
            // Confirms that the first chain certificate belongs to this key, by comparing RSA
            // moduli.
            if (!(signer.getPublicKey() instanceof RSAPublicKey publicKey) || !rsa.getModulus().equals(publicKey.getModulus())) {
                throw new IOException();
            }
            boolean[] usage = signer.getKeyUsage();
            // Index 0 of the key usage bits is digitalSignature, and `getBasicConstraints()`
            // returns -1 for a non-CA certificate. The signer must therefore allow signing and
            // must not be a CA.
            if (usage == null || !usage[0] || signer.getBasicConstraints() >= 0) {
                throw new IOException();
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate parent;
            try (InputStream input = Files.newInputStream(intermediate)) {
                parent = (X509Certificate) factory.generateCertificate(input);
            }
            parent.checkValidity();
            // The intermediate must be a CA certificate different from the signer, because it
            // serves as the trust anchor below.
            if (parent.getBasicConstraints() < 0 || parent.equals(signer)) {
                throw new IOException();
            }
            List<X509Certificate> certificates = new ArrayList<>();
            // The path ends before the anchor as PKIX requires, and so does the CMS certificate
            // set.
            for (Certificate certificate : chain) {
                // Copying stops at the intermediate if the keystore chain contains it. For a chain
                // [leaf, intermediate, root] only [leaf] is kept; a chain without the intermediate
                // is copied whole.
                if (parent.equals(certificate)) {
                    break;
                }
                certificates.add((X509Certificate) certificate);
            }
            PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(parent, null)));
            parameters.setRevocationEnabled(false);
            // Validates the kept path against the intermediate as sole anchor, with revocation
            // checking off. Failure raises `CertPathValidatorException`, which `main` reports as
            // `CERTIFICATE_TRUST`.
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(certificates), parameters);
            String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(signer.getEncoded()));
            return new Credential(key, signer, certificates, fingerprint);
        } finally {
            // Both copies of the password are zeroed whether loading succeeded or threw.
            Arrays.fill(raw, (byte) 0);
            Arrays.fill(password, '\0');
        }
    }

    private static void sign(Path input, Path output, Credential credential, PadesEvidence evidence) throws Exception {
        try (PDDocument document = Loader.loadPDF(input.toFile());
             SignatureOptions options = new SignatureOptions();
             OutputStream stream = Files.newOutputStream(output)) {
            // Refuses encrypted or already-signed input, so the new signature is always the
            // document's first.
            if (document.isEncrypted() || !document.getSignatureDictionaries().isEmpty()) {
                throw new IOException();
            }
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // ETSI.CAdES.detached marks a PAdES signature, which is why `cms` builds CAdES signed
            // attributes.
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(credential.certificate().getSubjectX500Principal().getName());
            signature.setSignDate(utcNow());
            // Fixes the space reserved in the file for the signature value. It must hold the whole
            // CMS returned below, including any timestamp `appendTimestamp` adds.
            options.setPreferredSignatureSize(32767);
            document.addSignature(signature, options);
            // Writes the document with a placeholder for the signature. `getContent()` then yields
            // the signed byte ranges around it, and `setSignature` fills the placeholder; both
            // must happen while `stream` is still open.
            ExternalSigningSupport support = document.saveIncrementalForExternalSigning(stream);
            try (InputStream content = support.getContent()) {
                CMSSignedData signed = cms(content, credential);
                support.setSignature(evidence == null ? signed.toASN1Structure().getEncoded("DER") : evidence.appendTimestamp(signed));
            }
        }
    }

    /**
     * Builds a detached CMS over the streamed byte ranges. The signed attributes are replaced by
     * the fixed set below, so the signing time comes only from the dictionary's sign date.
     */
    private static CMSSignedData cms(InputStream input, Credential credential) throws Exception {
        byte[] certificateDigest = MessageDigest.getInstance("SHA-256").digest(credential.certificate().getEncoded());
        // Binds the signature to the exact signer certificate through its SHA-256 hash, the same
        // digest as the fingerprint.
        SigningCertificateV2 value = new SigningCertificateV2(new ESSCertIDv2(certificateDigest));
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build());
        // CAdES signed attributes: content type, message digest and signing-certificate-v2
        builder.setSignedAttributeGenerator(parameters -> new AttributeTable(new DERSet(new Attribute[]{
                new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) parameters.get("contentType"))),
                new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) parameters.get("digest")))),
                new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(value))})));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(credential.key()), credential.certificate()));
        // Embeds only the chain kept by `readCredential`, which stops before the intermediate.
        generator.addCertificates(new JcaCertStore(credential.certificates()));
        // The `false` flag leaves the content out of the CMS. `write` drains the single input
        // stream, so this content object can be written only once.
        return generator.generate(new CMSTypedData() {
            public ASN1ObjectIdentifier getContentType() {
                return PKCSObjectIdentifiers.data;
            }

            public Object getContent() {
                return input;
            }

            public void write(OutputStream output) throws IOException {
                input.transferTo(output);
            }
        }, false);
    }

    /**
     * Current time in the UTC zone, used for both the XMP dates and the signature's sign date.
     */
    private static Calendar utcNow() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
