/*
 * Tests RestClient and ParamAnalysis against a local JDK HttpServer whose handler echoes the
 * method, path, raw query, body, Content-Type, X-Token and Cookie on one line and sets a sid
 * cookie. setUp writes a case sheet through ExcelDataSource, with row 0 naming the columns. The
 * asserts show that RestClient's row numbers are one greater than the sheet rows that
 * ParamAnalysis uses. tearDownServer stops the shared server after every test has run.
 */
package com.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import tools.poi.ExcelDataSource;
import tools.poi.ParamAnalysis;

public class RestClientTest {
    private HttpServer server;
    /**
     * Base URL carrying the port the echo server received, set in setUp.
     */
    private String host;
    /**
     * Temporary .xlsx written by setUp and read by most tests.
     */
    private String sheetPath;

    /** Answers every request with what it received, and sets the cookie sid. */
    static void echo(HttpExchange exchange) throws IOException {
        // Reads the body in 4096-byte chunks until read returns no more bytes, then decodes it as
        // UTF-8 below.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // Absent parts print as null, e.g. a GET without a query gives query=null and a request
        // without X-Token gives token=null; the tests compare against these exact texts.
        String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " query=" + exchange.getRequestURI().getRawQuery()
                + " body=" + body.toString("UTF-8")
                + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                + " token=" + exchange.getRequestHeaders().getFirst("X-Token")
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie");
        // Every answer sets sid=abc123, which lets the cookie tests check that RestClient keeps
        // the cookie and sends it back.
        exchange.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // Sending the exact length before the body gives a fixed-length response rather than a
        // chunked one.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeClass
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and the port actually bound is then read back
        // into host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", RestClientTest::echo);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();

        // Columns 0 to 5: case name, host, uri, method, validation, JSON body; parameters follow.
        String[][] rows = {
                {"caseName", "host", "uri", "method", "validation", "json", "city", "page"},
                {"getCase", host, "/get", "GET", "", "", "北京", "2"},
                {"postCase", host, "/post", "post", "", "", "sh", ""},
                {"jsonCase", host, "/json", "JSON", "", "{\"a\":1}", "", "7"},
                {"badCase", host, "/bad", "PUT", "", "", "", ""},
        };
        sheetPath = Files.createTempDirectory("rest").resolve("cases.xlsx").toString();
        // Empty texts become missing cells, which is why postCase has no page parameter and
        // jsonCase has no city parameter.
        writeSheet(sheetPath, "cases", rows);
    }

    /** Writes rows of text cells to a new .xlsx through the project's ExcelDataSource; empty texts stay blank. */
    public static void writeSheet(String path, String sheetName, String[][] rows) {
        ExcelDataSource edc = new ExcelDataSource(2016);
        edc.createSheet(sheetName);
        for (int r = 0; r < rows.length; r++) {
            // createRowCellValue must come first in each row, because it creates the row that
            // createCellValue then adds to.
            edc.createRowCellValue(r, 0, rows[r][0]);
            for (int c = 1; c < rows[r].length; c++) {
                // Skipping empty texts leaves those cells absent, and ParamAnalysis treats an
                // absent cell as no parameter.
                if (!rows[r][c].isEmpty()) {
                    edc.createCellValue(r, c, rows[r][c]);
                }
            }
        }
        edc.saveExcel(path);
    }

    @AfterClass(alwaysRun = true)
    public void tearDownServer() {
        // A delay of 0 stops the server at once, and alwaysRun makes this happen even after a
        // failed test.
        server.stop(0);
    }

    @Test
    public void requestsFromSheetRows() {
        RestClient client = new RestClient(sheetPath, "cases");
        // RestClient row 2 is sheet row 1, getCase. Its parameters go into the query, UTF-8
        // percent-encoded, so 北京 becomes %E5%8C%97%E4%BA%AC; a GET carries no body and no
        // Content-Type.
        Assert.assertEquals(client.doRequest(2),
                "GET /get query=city=%E5%8C%97%E4%BA%AC&page=2 body= type=null token=null cookie=null");
        // The method cell holds lower-case post, yet the request goes out as POST with the
        // parameters form-encoded in the body.
        String post = client.doRequest(3);
        Assert.assertTrue(post.startsWith("POST /post query=null body=city=sh type=application/x-www-form-urlencoded"), post);
        // JSON means a POST whose body is the json column, while the other parameters go into the
        // query string.
        String json = client.doRequest(4);
        Assert.assertTrue(json.startsWith("POST /json query=page=7 body={\"a\":1} type=application/json"), json);
        // badCase's PUT gives an empty string instead of an exception.
        Assert.assertEquals(client.doRequest(5), "");
        client.tearDown();
    }

    @Test
    public void headersAndCookies() {
        RestClient client = new RestClient(sheetPath, "cases");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t-1");
        // Headers set once are sent on every later request of this client.
        client.setRequestHeaders(headers);
        Assert.assertTrue(client.doRequest(2).contains("token=t-1 cookie=null"));
        // The first lookup matches names case-insensitively, since SID finds sid; the second
        // returns an empty string for an unknown name.
        Assert.assertEquals(client.getCookieValueMethod1("SID"), "abc123");
        Assert.assertEquals(client.getCookieValueMethod2("sid"), "abc123");
        Assert.assertEquals(client.getCookieValueMethod2("none"), "");
        // The cookie received on the first request is sent back on the next one.
        Assert.assertTrue(client.doRequest(3).contains("cookie=sid=abc123"));
        client.tearDown();
    }

    @Test
    public void directRequestsWithoutSheet() throws IOException {
        RestClient client = new RestClient();
        // LinkedHashMap keeps parameter order, and "a b" is form-encoded as a+b in both the query
        // and the body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        Assert.assertTrue(client.sendDirectHttpGetRequest(host + "/g", params).startsWith("GET /g query=q=a+b body="));
        // A URL that already carries a query is sent unchanged when no parameters are given.
        Assert.assertTrue(client.sendDirectHttpGetRequest(host + "/whole?x=1").startsWith("GET /whole query=x=1 "));
        // The POST variant takes the host and the path separately and joins them.
        Assert.assertTrue(client.sendDirectHttpPostRequest(host, "/p", params).startsWith("POST /p query=null body=q=a+b "));
        Assert.assertTrue(client.sendDirectJsonPostRequest(host + "/j", "{\"k\":2}").startsWith("POST /j query=null body={\"k\":2} type=application/json"));
        // The OTP request posts a JSON body holding the mobile number, pretty-printed with a space
        // on each side of the colon, as the assertion expects.
        String otp = client.getMeiTuanOTPMessage(host + "/otp", "13800000000");
        Assert.assertTrue(otp.contains("\"mobile\" : \"13800000000\""), otp);
        // A host that refuses the connection raises the error, not the previous answer.
        int closedPort;
        // Binding port 0 and then closing the socket gives a local port with no listener, so the
        // connection below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The IOException reaches the caller wrapped in UncheckedIOException.
        Assert.expectThrows(UncheckedIOException.class, () -> client.sendDirectHttpGetRequest("http://127.0.0.1:" + closedPort + "/g"));
        client.tearDown();
    }

    @Test
    public void keyValueParamIsSavedToSheet() throws IOException {
        // Uses its own file so the writes do not change the shared sheet.
        String path = Files.createTempDirectory("kv").resolve("kv.xlsx").toString();
        writeSheet(path, "s", new String[][]{
                {"caseName", "host", "uri", "method", "validation", "json", "city"},
                {"c1", host, "/x", "GET", "", "", "gz"}});
        RestClient client = new RestClient(path, "s");
        // Overwrites the existing city cell and adds a new token column; both reach the file, as
        // the fresh ParamAnalysis below shows.
        client.setKeyValueParam(2, "city", "sz");
        client.setKeyValueParam(2, "token", "tk9");
        // Column names are looked up case-insensitively, so TOKEN finds token.
        Assert.assertEquals(client.getCellValue(2, "TOKEN"), "tk9");

        // ParamAnalysis rows are sheet rows, so row 1 here is the row that RestClient called 2.
        ParamAnalysis reread = new ParamAnalysis(path, "s");
        Assert.assertEquals(reread.getCellValueByName(1, "city"), "sz");
        Assert.assertEquals(reread.getCellValueByName(1, "token"), "tk9");
        // An unknown column name gives an empty string.
        Assert.assertEquals(reread.getCellValueByName(1, "missing"), "");
    }

    @Test
    public void paramListRules() {
        ParamAnalysis pa = new ParamAnalysis(sheetPath, "cases");
        // Empty cells are skipped; names come from the header row.
        Assert.assertEquals(pa.getParamList(2).toString(), "[city=sh]");
        // Sheet row 3 is jsonCase: only page is non-empty there, and the json column does not
        // count as a parameter.
        Assert.assertEquals(pa.getParamList(3).size(), 1);
        NameValuePair page = pa.getParamList(3).get(0);
        Assert.assertEquals(page.getName() + "=" + page.getValue(), "page=7");
        // Rows past the sheet give empty values.
        Assert.assertTrue(pa.getParamList(9).isEmpty());
        Assert.assertEquals(pa.getCaseName(9), "");
        Assert.assertEquals(pa.getHostName(9), "");
        // The method text comes back as stored, and sheet row 1 holds GET.
        Assert.assertEquals(pa.getMethod(1), "GET");
    }

    @Test
    public void httpsWithSelfSignedCertificate() throws Exception {
        // The certificate names another host and is reached at 127.0.0.1: any certificate is accepted.
        File dir = Files.createTempDirectory("tls").toFile();
        File keystore = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=other.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        Assert.assertEquals(process.waitFor(), 0);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make init use the defaults, since the
        // server needs only its key.
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The configurator applies this SSL context to every connection the server accepts.
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", RestClientTest::echo);
        https.start();
        // finally stops the HTTPS server even when an assertion fails.
        try {
            RestClient client = new RestClient();
            // The answer comes back although the certificate is self-signed and names another
            // host, so this client checks neither the chain nor the host name.
            String answer = client.sendDirectHttpGetRequest("https://127.0.0.1:" + https.getAddress().getPort() + "/secure");
            Assert.assertTrue(answer.startsWith("GET /secure "), answer);
            client.tearDown();
        } finally {
            https.stop(0);
        }
    }
}
