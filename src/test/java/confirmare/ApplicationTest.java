/*
 * Runs confirmare.Application end to end in a child JVM and checks its exit code, its printed JSON
 * and the files it writes. setUp builds one Fixture in a shared temporary folder; its CA,
 * confirmation key store and trust.pem are found by every run through relative paths, because exec
 * starts the child in that folder. All tests share the folder and signed.pdf, so each test writes
 * under its own output names. The tests expect refusals from validation to exit with 0 and list
 * validation_errors, while bad input or a registry failure exits non-zero with a message.
 */
package confirmare;

import static confirmare.Fixture.CONFIRMARE;
import static confirmare.Fixture.UTILIZATOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Stream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

// Ruleaza programul ca utilizatorii lui, intr-un JVM separat: cod de iesire, ce afiseaza, fisierele scrise.
public class ApplicationTest {
    /**
     * The rule is class-level, so one folder serves every test and is deleted after the last one,
     * and files from earlier tests stay present until then.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Fixture fx;
    /**
     * The registry handler in asksRegistryAndFollowsItsAnswer sets query and apiKey, and it sends
     * answer, which the test sets before each run.
     */
    static String signed, query, apiKey, answer;
    /**
     * Gives NUME, PRENUME, EMAIL, CNP and DA_NU in the order Fixture.form expects; the tests
     * expect DA_NU 2 to come back as rezident true and as rezident=1 in the registry query.
     */
    static final String[] DATA = {"Popescu", "Ion", "ion@example.com", "1800101123456", "2"};

    @BeforeClass
    public static void setUp() throws Exception {
        // Registers BouncyCastle in this JVM, where Fixture builds certificates and signs forms
        // and the tests verify signatures themselves.
        Security.addProvider(new BouncyCastleProvider());
        fx = new Fixture(tmp.getRoot());
        // Made once and read by every test as input, so no test writes over it.
        signed = fx.form("signed.pdf", UTILIZATOR, false, DATA);
    }

    // {cod de iesire, iesirea programului}
    static String[] exec(String... args) throws Exception {
        // Gives the child this JVM's class path, so it runs the same compiled classes and
        // libraries.
        String[] cmd = {"java", "-cp", System.getProperty("java.class.path"), "confirmare.Application"};
        Process p = new ProcessBuilder(Stream.concat(Arrays.stream(cmd), Arrays.stream(args)).toArray(String[]::new))
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a child that prints a lot cannot block on a full
        // pipe. Because stderr is merged, messages and JSON both land in r[1].
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // The exit code is returned as a string so tests compare it with "0".
        return new String[]{"" + p.waitFor(), out};
    }

    // settings: perechi cheie=valoare peste setarile de baza
    static String[] run(String src, String dest, String... settings) throws Exception {
        File props = tmp.newFile();
        // Names the Fixture files by relative path. The settings are added after the last base
        // line, so a key such as signWithWarnings can appear twice in the file.
        Files.writeString(props.toPath(), "p12=confirmare.p12\npassword=secret\ntrustChainPath=trust.pem\nendpoint=\ncontinueSigningOnServerError=0\n"
                + "signWithWarnings=0\napiKey=cheie\nissuer=Firma Test SRL\n" + String.join("\n", settings));
        return exec(src, dest, props.getPath());
    }

    static boolean exists(String name) {
        return new File(tmp.getRoot(), name).exists();
    }

    static int firstCode(String[] r, String key) {
        // Throws if the output is not JSON or the array is empty, and the test then fails.
        return new JSONObject(r[1]).getJSONArray(key).getJSONObject(0).getInt("code");
    }

    @Test
    public void confirmsSignedFormIntoNamedFile() throws Exception {
        String[] r = run(signed, "out.pdf");
        assertEquals(r[1], "0", r[0]);
        JSONObject res = new JSONObject(r[1]), user = res.getJSONObject("user_details");
        // Joins three values into one string, so one assertion checks that both lists are empty
        // and that result is the destination name.
        assertEquals("[][]out.pdf", "" + res.get("validation_errors") + res.get("validation_warnings") + res.get("result"));
        assertEquals("Popescu Ion ion@example.com 1800101123456 true 1A 2B 3 CN=CA Test CN=Ion Popescu", String.join(" ", user.getString("nume"), user.getString("prenume"),
                user.getString("email"), user.getString("cnp"), "" + user.get("rezident"), user.getString("sn"), "" + user.get("issuer"), "" + user.get("subject")));
        assertTrue(user.has("valid_from") && user.has("valid_to"));

        AcroFields fields = new PdfReader(tmp.getRoot() + "/out.pdf").getAcroFields();
        assertEquals(Arrays.asList(UTILIZATOR, CONFIRMARE), fields.getSignatureNames());
        // The confirmation signature must come after the user's and cover the whole output file,
        // while the user's signature still verifies.
        assertTrue(fields.verifySignature(UTILIZATOR).verify() && fields.verifySignature(CONFIRMARE).verify() && fields.signatureCoversWholeDocument(CONFIRMARE));
        Document dom = fields.getXfa().getDomDocument();
        // Expects the serial 0x1A2B3 shown as 1A 2B 3, the issuer setting copied into DEN_FIRMA,
        // and today's date in dd/MM/yyyy.
        assertEquals("1A 2B 3|Firma Test SRL|" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), dom.getElementsByTagName("NR_CERTIF").item(0).getTextContent()
                + "|" + dom.getElementsByTagName("DEN_FIRMA").item(0).getTextContent() + "|" + dom.getElementsByTagName("DATA_CONFIRMARE").item(0).getTextContent());
    }

    @Test
    public void confirmsIntoFolderButNotOutsideIt() throws Exception {
        tmp.newFolder("dir");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A destination ending in / is expected to get a name built from NUME, PRENUME and the
        // current year.
        assertEquals("0", run(signed, "dir/")[0]);
        assertTrue(exists("dir/Popescu_Ion_" + year + ".pdf"));

        // NUME ../x would place the file one level above dir, so the run must fail and nothing may
        // appear there.
        String[] r = run(fx.form("climbing.pdf", UTILIZATOR, false, "../x", "Ion", "ion@example.com", "1", "2"), "dir/");
        assertTrue(!r[0].equals("0") && r[1].contains("Numele fisierului destinatie nu este valid."));
        assertFalse(exists("x_Ion_" + year + ".pdf"));
    }

    @Test
    public void asksRegistryAndFollowsItsAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the endpoint is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            apiKey = exchange.getRequestHeaders().getFirst("apiKey");
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        // The endpoint already carries x=1, and the test expects the user fields to be appended
        // after it with &.
        String endpoint = "endpoint=http://localhost:" + server.getAddress().getPort() + "/v?x=1";
        try {
            answer = "{\"validation_warnings\":[{\"code\":7,\"text\":\"Email diferit\"}]}";
            String[] r = run(signed, "warned.pdf", endpoint, "signWithWarnings=1");
            assertEquals(r[1], "0", r[0]);
            // Expects @ to be percent-encoded, sn to be the serial in lowercase hex without
            // spaces, and the apiKey setting to be sent as an apiKey header.
            assertEquals("x=1&nume=Popescu&prenume=Ion&email=ion%40example.com&cnp=1800101123456&sn=1a2b3&rezident=1 cheie", query + " " + apiKey);
            assertEquals(7, firstCode(r, "validation_warnings"));
            // Without signWithWarnings=1, the same warning gives exit code 1, the registry answer
            // printed unchanged, and no file.
            assertEquals("1 " + answer, String.join(" ", run(signed, "warned0.pdf", endpoint)));

            answer = "{\"validation_errors\":[{\"code\":8,\"text\":\"Necunoscut\"}]}";
            // A registry error refuses the form even when signWithWarnings=1 is set.
            assertEquals("1 " + answer, String.join(" ", run(signed, "refused.pdf", endpoint, "signWithWarnings=1")));
            assertFalse(exists("refused.pdf") || exists("warned0.pdf"));

            // A body that is not JSON still ends with exit 1 and a fixed message when
            // continueSigningOnServerError=1 is set.
            answer = "<html>oops</html>";
            assertEquals("1 Nu s-a putut verifica identitatea utilizatorului in sistem",
                    String.join(" ", run(signed, "broken.pdf", endpoint, "continueSigningOnServerError=1")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesSignatureThatFailsValidation() throws Exception {
        // A second Fixture has its own CA, which did not issue the user certificate in signed.pdf,
        // so the chain check gives 122.
        String untrusted = new Fixture(tmp.newFolder()).dir + "/trust.pem";
        assertEquals(122, firstCode(run(signed, "untrusted.pdf", "trustChainPath=" + untrusted), "validation_errors"));

        // Appends an empty incremental update after the signature. The signature stays valid but
        // no longer covers the whole file, which gives 120.
        new PdfStamper(new PdfReader(signed), new FileOutputStream(tmp.getRoot() + "/changed.pdf"), '\0', true).close();
        String[] r = run("changed.pdf", "changed-out.pdf");
        assertEquals("0", r[0]);
        assertEquals(120, firstCode(r, "validation_errors"));
        assertFalse(exists("untrusted.pdf") || exists("changed-out.pdf"));
    }

    @Test
    public void refusesIncompleteFormOnlyForResidentWithoutCnp() throws Exception {
        // An empty CNP with DA_NU 2 is refused with 123; the same form with DA_NU 1 is accepted.
        String[] r = run(fx.form("resident.pdf", UTILIZATOR, false, "Popescu", "Ion", "ion@example.com", "", "2"), "resident-out.pdf");
        assertEquals("0", r[0]);
        assertEquals(123, firstCode(r, "validation_errors"));
        assertFalse(exists("resident-out.pdf"));

        run(fx.form("foreign.pdf", UTILIZATOR, false, "Popescu", "Ion", "ion@example.com", "", "1"), "foreign-out.pdf");
        assertTrue(exists("foreign-out.pdf"));
    }

    @Test
    public void refusesWhatIsNotFormSignedByItsUser() throws Exception {
        // Checks, in turn, a run with only two arguments, a form signed in CONFIRMARE instead of
        // UTILIZATOR, and a form with a third signature field.
        String[] r = exec(signed, "x.pdf");
        assertTrue(!r[0].equals("0") && r[1].contains("Aplicatia solicita 3 parametri: src, dest, props"));
        r = run(fx.form("wrong-field.pdf", CONFIRMARE, false, DATA), "x.pdf");
        assertTrue(!r[0].equals("0") && r[1].contains("Documentul nu a fost semnat in campul destinat utilizatorului, sau nu a fost semnat."));
        r = run(fx.form("extra.pdf", UTILIZATOR, true, DATA), "x.pdf");
        assertTrue(!r[0].equals("0") && r[1].contains("Acest tip de document nu este acceptat"));
        assertFalse(exists("x.pdf"));
    }
}
