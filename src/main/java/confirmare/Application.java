/*
 * Checks a PDF whose XFA form carries exactly one signature, in the user's field, then adds a
 * second signature in the confirmation field using a key from a PKCS#12 file. main first validates
 * the form structure, the signer certificate and the filled-in identity fields. It can then query
 * an HTTP endpoint through verifyOnDB. Next it writes the certificate serial, issuer and current
 * date into the form DOM and signs the result. All outcomes, errors, warnings and user details are
 * collected in one JSON object that is printed to standard output.
 */
package confirmare;

import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Application {
    // Incarca 3 parametri: path catre doc pdf de semnat, destinatia fisierului semnat, path catre fisier de configuratii
    public static void main(String[] args) throws Exception{
        // Arguments are positional: the source PDF, a destination that is either a file path or a
        // directory ending in "/", and the properties file.
        if(args.length < 3)
            throw new Exception("Aplicatia solicita 3 parametri: src, dest, props");

        String src = args[0];
        String dest = args[1];

        Properties properties = new Properties();
        InputStream input = new FileInputStream(args[2]);
        properties.load(input);
        input.close();

        // Crearea structurii de raspuns pentru catch / debug
        String p12 = properties.getProperty("p12");
        // Properties.getProperty returns null for an absent key, so a missing password stops the
        // run here, before the PDF is opened.
        char[] password = properties.getProperty("password").toCharArray();
        String trustChainPath = properties.getProperty("trustChainPath");
        String endpoint = properties.getProperty("endpoint");
        // The three keys are created up front so the lambdas and later steps can append to them
        // directly; this object is what gets printed on each normal outcome.
        JSONObject response = new JSONObject();
        JSONArray errors = new JSONArray();
        JSONArray warnings = new JSONArray();
        JSONObject user_data = new JSONObject();

        response.put("validation_errors", errors);
        response.put("validation_warnings", warnings);
        response.put("user_details", user_data);

        PdfReader pdfReader = new PdfReader(src);
        
        AcroFields acrofields = pdfReader.getAcroFields();
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // The provider must be registered before signatures are verified and before
        // PrivateKeySignature is given provider.getName().
        Security.addProvider(provider);
        
        // Verificare numar campuri
        if(acrofields.getFields().size() != 2)
            throw new Exception("Acest tip de document nu este acceptat/documentul a fost modificat dupa semnare sau nu a fost semnat corespunzator.");

        // Together with the preceding check, this requires exactly two form fields and exactly one
        // signed field, which must be the user's field.
        ArrayList<String> signedFields = pdfReader.getAcroFields().getSignatureNames();

        // Verificare semnatura pe bon corect, o singura semnatura si in campul destinat utilizatorului.
        if(signedFields.size() == 1 && signedFields.get(0).equals("form1[0].body[0].Utilizator[0].SignatureField1[0]")) {
            // Initializare keystore / certificat
            KeyStore ks = KeyStore.getInstance("pkcs12");
            InputStream p12Input = new FileInputStream(p12);
            ks.load(p12Input, password);
            p12Input.close();
            // Only the first alias in the PKCS#12 store is used; its key and chain produce the
            // confirmation signature.
            String alias = ks.aliases().nextElement();
            PrivateKey key = (PrivateKey) ks.getKey(alias, password);
            Certificate[] chain = ks.getCertificateChain(alias);

            // Obiect pentru validarea certificatului
            CertificateValidation validator = new CertificateValidation();
            validator.setKeyStore(ks);
            validator.setTrustChain(trustChainPath);

            PdfPKCS7 pkcs7 = acrofields.verifySignature("form1[0].body[0].Utilizator[0].SignatureField1[0]");
            // CertificateValidation decides the certificate's validity; pkcs7 is used only to read
            // the signer's chain.
            JSONArray validation_errors = validator.verifySignature(acrofields, "form1[0].body[0].Utilizator[0].SignatureField1[0]");

            // Verifica validitatea certificatului semnatar
            validation_errors.forEach( err -> {
                response.getJSONArray("validation_errors").put(err);
            });

            // Any certificate error ends the run with exit code 0, after printing the response
            // with empty user_details and writing no output file.
            if (validation_errors.length() > 0) {
                System.out.println(response);
                System.exit(0);
            }

            Certificate[] certs = pkcs7.getSignCertificateChain();
            // certs[0] is the signer's own certificate, whose serial and validity dates appear in
            // the form and in the response.
            X509Certificate signCert = (X509Certificate)certs[0];

            // item(0) takes the first matching element; if a tag is absent it yields null and
            // reading its text fails.
            Document dom = acrofields.getXfa().getDomDocument();
            String nume = dom.getElementsByTagName("NUME").item(0).getTextContent();
            String prenume = dom.getElementsByTagName("PRENUME").item(0).getTextContent();
            String email = dom.getElementsByTagName("EMAIL").item(0).getTextContent();
            String cnp = dom.getElementsByTagName("CNP").item(0).getTextContent();
            // Residency is true only when the DA_NU text is exactly "2".
            Boolean isRezident = dom.getElementsByTagName("DA_NU").item(0).getTextContent().equals("2");

            // Numarul de serie in hexa, grupat cate doua caractere separate prin spatiu
            char[] temp_sn = signCert.getSerialNumber().toString(16).toUpperCase().toCharArray();
            String sn  = "";
            // Inserts a space after every second hex digit except at the end, e.g. "1A2B3" becomes
            // "1A 2B 3": i=2 adds a space after "1A", i=4 after "2B", and i=5 is the last digit,
            // so no space follows it.
            for(int i = 1; i <= temp_sn.length; i++){
                sn += temp_sn[i-1];
                if(i % 2 == 0 && i != temp_sn.length)
                    sn += " ";
            }



            // Validare completare date pe formular
            if(nume.length() == 0 || prenume.length() == 0 || email.length() == 0 || cnp.length() == 0 && isRezident ) {
                // Because && binds tighter than ||, an empty CNP counts as missing only when
                // isRezident is true, while an empty name, surname or email always does; code 123
                // marks this case in the output.
                JSONObject unfilledFormError = new JSONObject();
                unfilledFormError.put("code", 123);
                unfilledFormError.put("text", "Campurile Nume, Prenume, Email, CNP/statut rezident sunt obligatorii");
                response.getJSONArray("validation_errors").put(unfilledFormError);
                System.out.println(response);
                System.exit(0);
            }

            if (endpoint.length() > 0) {
                Boolean continueSigningOnServerError = properties.getProperty("continueSigningOnServerError").equals("1");
                Boolean signWithWarnings = properties.getProperty("signWithWarnings").equals("1");

                // Form values are URL-encoded; the serial is sent as plain lowercase hex without
                // spaces, unlike sn.
                String qs = "nume="+URLEncoder.encode(nume, "UTF-8")+"&prenume="+URLEncoder.encode(prenume, "UTF-8")+"&email="+URLEncoder.encode(email, "UTF-8")+"&cnp="+URLEncoder.encode(cnp, "UTF-8")+"&sn="+signCert.getSerialNumber().toString(16);
                if(isRezident)
                    qs += "&rezident=1";
                // The query is appended with "&" when the endpoint already has a query string and
                // with "?" otherwise.
                if (endpoint.contains("?"))
                    endpoint += "&"+qs;
                else
                    endpoint += "?"+qs;

                String res = verifyOnDB(endpoint, properties);
                JSONObject resJson = new JSONObject();
                try {
                    // If the body is not JSON, resJson stays empty; with the flag set to "1" the
                    // run exits with code 1, otherwise it continues as if the server had reported
                    // nothing.
                    resJson = new JSONObject(res);
                } catch (Exception e) {
                    if (continueSigningOnServerError) {
                        System.out.println("Nu s-a putut verifica identitatea utilizatorului in sistem");
                        System.exit(1);
                    }
                }

                // Server errors stop the run with exit code 1, printing the server's JSON rather
                // than the local response.
                if (resJson.has("validation_errors") && resJson.getJSONArray("validation_errors").length() > 0) {
                    System.out.println(resJson);
                    System.exit(1);
                }

                // Server warnings stop the run unless signWithWarnings is "1".
                if (resJson.has("validation_warnings") && resJson.getJSONArray("validation_warnings").length() > 0 && !signWithWarnings) {
                    System.out.println(resJson);
                    System.exit(1);
                }

                // Any non-empty server error array has already exited above, so this merge can
                // only copy an empty array; in practice only warnings reach the response.
                if (resJson.has("validation_errors")) {
                    resJson.getJSONArray("validation_errors").forEach( err -> {
                        response.getJSONArray("validation_errors").put(err);
                    });
                }
                if (resJson.has("validation_warnings")) {
                    resJson.getJSONArray("validation_warnings").forEach( warn -> {
                        response.getJSONArray("validation_warnings").put(warn);
                    });
                }
            }


            
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = new Date();
            String today = dateFormat.format(date);

            String issuer = properties.getProperty("issuer");

            // These values are set in the DOM that is passed to fillXfaForm below, so they become
            // part of the signed document.
            dom.getElementsByTagName("NR_CERTIF").item(0).setTextContent(sn);
            dom.getElementsByTagName("DEN_FIRMA").item(0).setTextContent(issuer);
            dom.getElementsByTagName("DATA_CONFIRMARE").item(0).setTextContent(today);

            Node filledForm = dom.getElementsByTagName("form1").item(0);

            // A trailing "/" means a directory, and the file name is built from the form values
            // and the current year, as surname_name_year.pdf.
            if(dest.substring(dest.length() - 1).equals("/")) {
                String fileName = nume + "_" + prenume + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".pdf";
                File destDir = new File(dest).getCanonicalFile();
                File destFile = new File(destDir, fileName).getCanonicalFile();
                // Canonical paths resolve ".." and separators that the form-supplied names might
                // contain; the target must lie inside destDir and must not be destDir itself.
                if (!destFile.toPath().startsWith(destDir.toPath()) || destFile.equals(destDir))
                    throw new Exception("Numele fisierului destinatie nu este valid.");
                dest += fileName;
            }

            FileOutputStream os = new FileOutputStream(dest);

            // '\0' keeps the source PDF version, and append mode writes an incremental update so
            // the user's existing signature stays intact; iText uses the file "foo" in the working
            // directory as its temporary file.
            PdfStamper stamper = PdfStamper.createSignature(pdfReader, os, '\0', new File("foo"), true);
            // The filled form must be in place before signing, since the signature covers the
            // bytes written at that moment.
            stamper.getAcroFields().getXfa().fillXfaForm(filledForm);

            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

            // The new signature goes into the confirmation field, which is separate from the
            // user's field checked earlier.
            appearance.setVisibleSignature("form1[0].body[0].Confirmare[0].SignatureField1[0]");
            
            Font font = new Font(Font.FontFamily.COURIER);
            appearance.setLayer2Font(font);

            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION);

            ExternalDigest digest = new BouncyCastleDigest();
            ExternalSignature signature = new PrivateKeySignature(key, "SHA-256", provider.getName());

            // Produces a detached CMS signature with no CRLs, OCSP response or timestamp; an
            // estimated size of 0 lets iText compute the reserved space.
            MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);

            // Closing the stamper completes the signed file at dest.
            stamper.close();

            // Construire raspuns pozitiv
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");

            response.getJSONObject("user_details").put("nume", nume);
            response.getJSONObject("user_details").put("prenume", prenume);
            response.getJSONObject("user_details").put("email", email);
            response.getJSONObject("user_details").put("cnp", cnp);
            response.getJSONObject("user_details").put("rezident", isRezident);
            response.getJSONObject("user_details").put("sn", sn);
            response.getJSONObject("user_details").put("issuer", signCert.getIssuerDN());
            response.getJSONObject("user_details").put("subject", signCert.getSubjectDN());
            response.getJSONObject("user_details").put("valid_from", date_format.format(signCert.getNotBefore()));
            response.getJSONObject("user_details").put("valid_to", date_format.format(signCert.getNotAfter()));
            // dest already includes the generated file name when a directory was given.
            response.put("result", dest);

            System.out.println(response);
        } else {
            // Reached when there are no signatures, more than one signature, or a single signature
            // in another field.
            throw new Exception("Documentul nu a fost semnat in campul destinat utilizatorului, sau nu a fost semnat.");
        }
    }
    
    // metoda de verificare a semnatarului in DB
    public static String verifyOnDB(String endpoint, Properties props) throws IOException{
        Boolean continueSigningOnServerError =  props.getProperty("continueSigningOnServerError").equals("1");
    	
    	OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(endpoint).addHeader("apiKey", props.getProperty("apiKey")).build();
        try (Response res = httpClient.newCall(request).execute()) {
        	// A non-success status throws only when continueSigningOnServerError is "1"; otherwise
        	// the error body is returned and main parses it like a normal reply.
        	if (!res.isSuccessful() && continueSigningOnServerError) {
        		throw new IOException("Nu s-a putut verifica identitatea utilizatorului in sistem");
            }

            // The body is read fully into a string before try-with-resources closes the response.
            return res.body().string();
        }
    }
}
