/*
 * Moves a signed PDF onto a fresh archive time-stamp. renew finds the CAdES signature and the
 * newest document time-stamp and rechecks the signer certificate's fingerprint and chain at the
 * signature time-stamp's time. It then has PadesEvidence write the TSA chain's revocation evidence
 * into the DSS of output, and adds a second incremental update with a new document time-stamp over
 * that. The Proof is read from evidence.latest, which that last TSA call sets.
 */
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.*;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

/** PAdES B-LTA: validation data for a signed PDF's newest time-stamp, then a new one over it. */
final class PadesArchiveStamp {

    /** result is the new time-stamp's time and its TSA certificate's notAfter. */
    record Proof(String result) {
    }

    /**
     * input and output must be different paths, since store writes output and it is then rewritten
     * in place. fingerprint must be lowercase hex, or the byte comparison fails.
     */
    static Proof renew(Path input, Path output, PadesEvidence evidence, X509Certificate intermediate, String fingerprint) throws Exception {
        CMSSignedData signed = null;
        TimeStampToken newest = null;
        try (PDDocument document = Loader.loadPDF(input.toFile())) {
            // Document time-stamps follow the signature, the newest one last.
            for (PDSignature signature : document.getSignatureDictionaries()) {
                // For each subfilter the last dictionary wins, so newest ends up as the most
                // recent document time-stamp.
                if (PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName().equals(signature.getSubFilter())) {
                    signed = new CMSSignedData(new ByteArrayInputStream(signature.getContents()));
                } else if ("ETSI.RFC3161".equals(signature.getSubFilter())) {
                    newest = new TimeStampToken(new CMSSignedData(new ByteArrayInputStream(signature.getContents())));
                }
            }
        }
        if (signed == null) {
            throw new IOException();
        }
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        Attribute attribute = signer.getUnsignedAttributes() == null ? null : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            throw new IOException();
        }
        TimeStampToken timestamp = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
        List<X509Certificate> chain = PadesEvidence.chain(signed, signer.getSID(), List.of());
        if (!PadesEvidence.matches(PadesEvidence.fingerprint(chain.getFirst().getEncoded()), fingerprint)) {
            throw new PadesEvidence.Failure("CERTIFICATE_CHANGED");
        }
        // The signer chain is checked with intermediate as the trust anchor, at the signature
        // time-stamp's genTime.
        PadesEvidence.validate(chain, intermediate, timestamp.getTimeStampInfo().getGenTime().toInstant());
        // With no document time-stamp yet, the evidence that goes into the DSS is for the TSA
        // behind the signature time-stamp, checked at that token's own time.
        PadesEvidence.Stamp authority = evidence.stamp(newest == null ? timestamp : newest);
        evidence.store(input, output, null, authority.chain(), authority.at());
        // A later update of the output, so that the document time-stamp covers the DSS
        try (PDDocument document = Loader.loadPDF(Files.readAllBytes(output));
             SignatureOptions options = new SignatureOptions();
             OutputStream stream = Files.newOutputStream(output)) {
            // output is read fully before the stream opens, because resources start in order and
            // Files.newOutputStream truncates the file.
            PDSignature signature = new PDSignature();
            signature.setType(COSName.DOC_TIME_STAMP);
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
            options.setPreferredSignatureSize(32767);
            document.addSignature(signature, options);
            ExternalSigningSupport support = document.saveIncrementalForExternalSigning(stream);
            try (InputStream content = support.getContent()) {
                // Calling timestamp also replaces evidence.latest with this new token's authority,
                // which the Proof below reports.
                support.setSignature(evidence.timestamp(MessageDigest.getInstance("SHA-256").digest(content.readAllBytes())).getEncoded());
            }
        }
        // The two instants are joined by one space: the new token's genTime, then the TSA leaf
        // certificate's notAfter.
        return new Proof(evidence.latest.at() + " " + evidence.latest.expires());
    }
}
