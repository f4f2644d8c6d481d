/*
 * Builds test data in a folder: a self-signed CA written to trust.pem, a PKCS#12 file holding the
 * confirmation key, and XFA forms signed with the user key. The constructor creates the CA, and
 * the CA key signs both the user and confirmation certificates. form then signs each new PDF with
 * the user key and certificate. Every Fixture generates fresh RSA keys, so the trust.pem of one
 * instance does not validate forms made by another.
 */
package confirmare;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// Date de test in dir: o CA (trust.pem), certificatele emise de ea, al utilizatorului cu seria 0x1A2B3,
// PKCS#12 de confirmare (parola "secret") si formulare XFA semnate de utilizator.
public class Fixture {
    /**
     * These are the full field names under which form creates signature fields and by which the
     * tests look signatures up.
     */
    static final String UTILIZATOR = "form1[0].body[0].Utilizator[0].SignatureField1[0]";
    static final String CONFIRMARE = "form1[0].body[0].Confirmare[0].SignatureField1[0]";

    final File dir;
    /**
     * Initialised before the constructor body, which needs this key pair to issue userCert.
     */
    final KeyPair user = keys();
    final X509Certificate userCert;

    Fixture(File dir) throws Exception {
        this.dir = dir;
        KeyPair ca = keys(), confirm = keys();
        X509Certificate caCert = cert("CN=CA Test", ca, ca.getPrivate(), 1);
        userCert = cert("CN=Ion Popescu", user, ca.getPrivate(), 0x1A2B3);
        // The MIME encoder breaks the base64 text into lines of 76 characters, as PEM readers
        // accept.
        Files.writeString(new File(dir, "trust.pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(caCert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyStore ks = KeyStore.getInstance("pkcs12");
        // load(null, null) initialises an empty store; setKeyEntry would throw without it.
        ks.load(null, null);
        // Stores the chain as the confirmation certificate followed by the CA, under alias
        // confirmare and password secret, which match ApplicationTest's base settings.
        ks.setKeyEntry("confirmare", confirm.getPrivate(), "secret".toCharArray(), new Certificate[]{cert("CN=Confirmare", confirm, ca.getPrivate(), 2), caCert});
        try (FileOutputStream os = new FileOutputStream(new File(dir, "confirmare.p12"))) {
            ks.store(os, "secret".toCharArray());
        }
    }

    // Formularul dir/name cu valorile NUME, PRENUME, EMAIL, CNP, DA_NU, semnat de utilizator in campul signIn;
    // extraField adauga un al treilea camp.
    String form(String name, String signIn, boolean extraField, String... values) throws Exception {
        // The cast passes values as the format arguments, filling the five %s in order, and fewer
        // than five values make String.format throw. Values are inserted without escaping, so they
        // must be XML-safe. NR_CERTIF, DEN_FIRMA and DATA_CONFIRMARE start empty, and the tests
        // expect them filled after confirmation.
        PdfStream xfa = new PdfStream(String.format("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template><subform name=\"form1\"/></template>"
                + "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form1><NUME>%s</NUME><PRENUME>%s</PRENUME><EMAIL>%s</EMAIL>"
                + "<CNP>%s</CNP><DA_NU>%s</DA_NU><NR_CERTIF/><DEN_FIRMA/><DATA_CONFIRMARE/></form1></xfa:data></xfa:datasets></xdp:xdp>", (Object[]) values).getBytes("UTF-8"));
        xfa.flateCompress();

        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, blank);
        doc.open();
        doc.newPage();
        // Marks the page as used so that doc.close writes a page to carry the widgets.
        writer.setPageEmpty(false);
        String[] fields = {UTILIZATOR, CONFIRMARE, "form1[0].body[0].Extra[0]"};
        // Creates two fields, or three with extraField, as the tests expect Extra to exist only
        // then.
        for (int i = 0; i < (extraField ? 3 : 2); i++) {
            PdfFormField field = PdfFormField.createSignature(writer);
            field.setFieldName(fields[i]);
            // Each widget is 300 by 60 points and sits 80 points below the one before it.
            field.setWidget(new Rectangle(36, 700 - 80 * i, 336, 760 - 80 * i), PdfAnnotation.HIGHLIGHT_INVERT);
            writer.addAnnotation(field);
        }
        writer.getAcroForm().put(PdfName.XFA, writer.addToBody(xfa).getIndirectReference());
        doc.close();

        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            PdfStamper stamper = PdfStamper.createSignature(new PdfReader(blank.toByteArray()), os, '\0');
            stamper.getSignatureAppearance().setVisibleSignature(signIn);
            // Makes a detached CMS signature with SHA-256, only the user certificate in the chain,
            // no CRL, OCSP or timestamp, and 2000 bytes reserved for the signature.
            MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(), new PrivateKeySignature(user.getPrivate(), "SHA-256", null),
                    new Certificate[]{userCert}, null, null, null, 2000, MakeSignature.CryptoStandard.CMS);
        }
        return file.getPath();
    }

    static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /**
     * Every certificate names CN=CA Test as its issuer, whoever signs it, and is valid from one
     * day ago to 3650 days ahead. For the CA, serial 1 and its own key make the certificate
     * self-signed.
     */
    static X509Certificate cert(String subject, KeyPair keys, PrivateKey issuerKey, long sn) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=CA Test"),
                BigInteger.valueOf(sn), new Date(now - 86400000L), new Date(now + 3650 * 86400000L), new X500Name(subject), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    // Reface setul de exemplu: java -cp "target/test-classes:target/classes:target/lib/*" confirmare.Fixture stubs/sample
    public static void main(String[] args) throws Exception {
        new Fixture(new File(args[0])).form("form.pdf", UTILIZATOR, false, "Popescu", "Ion", "ion.popescu@example.com", "1800101123456", "2");
    }
}
