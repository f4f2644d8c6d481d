/*
 * Checks one PDF signature field and collects each problem as a JSON object with a numeric code
 * and a text, instead of throwing. setKeyStore must be called before setTrustChain and
 * verifySignature, because both read or fill the same key store. verifySignature runs three
 * independent checks, so a single call can return several errors. It reports 120 when the
 * signature leaves later changes uncovered, 121 when the signed content does not match or cannot
 * be checked, and 122 once for each problem found in the certificate chain.
 */
package confirmare;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.security.CertificateVerification;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.VerificationException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertificateValidation {
    /**
     * Holds the trust anchors that the chain check uses. It stays null until setKeyStore is
     * called, so an earlier setTrustChain call ends in a NullPointerException, and KeyStore also
     * rejects entries before the store has been loaded.
     */
    private KeyStore keyStore;

    public void setKeyStore(KeyStore ks) {
        this.keyStore = ks;
    }

    // Adauga in keystore certificatele de incredere din fisierul dat (PEM sau DER, unul sau mai multe)
    public void setTrustChain(String path) throws Exception {
        try (InputStream input = new FileInputStream(path)) {
            // Aliases run trust0, trust1, and so on, in file order. A second call starts again at
            // trust0 and replaces the trusted certificates stored under the same aliases.
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(input))
                keyStore.setCertificateEntry("trust" + i++, cert);
        }
    }

    // Verifica semnatura din campul dat; intoarce lista erorilor (goala daca semnatura este valida)
    public JSONArray verifySignature(AcroFields fields, String name) {
        JSONArray errors = new JSONArray();
        PdfPKCS7 pkcs7 = fields.verifySignature(name);

        if (!fields.signatureCoversWholeDocument(name))
            errors.put(error(120, "Documentul a fost modificat dupa semnare."));

        try {
            // A false result and a security exception both give code 121, and only the exception
            // case adds a reason to the text.
            if (!pkcs7.verify())
                errors.put(error(121, "Semnatura utilizatorului nu corespunde continutului semnat."));
        } catch (GeneralSecurityException e) {
            errors.put(error(121, "Semnatura utilizatorului nu a putut fi verificata: " + e.getMessage()));
        }

        // Lantul certificatului semnatarului, valid la data semnarii si emis de un certificat de incredere
        for (VerificationException e : CertificateVerification.verifyCertificates(pkcs7.getSignCertificateChain(), keyStore, pkcs7.getSignDate()))
            errors.put(error(122, "Certificatul semnatarului nu este valid: " + e.getMessage()));

        // An empty array means every check passed, and the application tests expect it printed as
        // [].
        return errors;
    }

    private static JSONObject error(int code, String text) {
        JSONObject err = new JSONObject();
        err.put("code", code);
        err.put("text", text);
        return err;
    }
}
