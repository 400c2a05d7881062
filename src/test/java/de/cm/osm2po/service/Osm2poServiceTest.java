/*
 * Runs the HTTP service end to end against a graph converted once for the class from a small OSM
 * extract: a street grid with a one-way, a detached street and an administrative boundary
 * relation. Each test starts its own service through start with extra config arguments on a free
 * pair of ports, HTTP on the first and HTTPS on the next, and the @After hook stops it. Requests
 * go through call, which records status, content type, Location and body, so the assertions can
 * check codes and JSON or text fragments. The tests cover the page, routing, tours, geocoding,
 * node parsing, mappings, proxied handlers, basic auth, rate limiting and offline mode.
 */
package de.cm.osm2po.service;

import static de.cm.osm2po.OsmXml.node;
import static de.cm.osm2po.OsmXml.relation;
import static de.cm.osm2po.OsmXml.way;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.cm.osm2po.Config;
import de.cm.osm2po.MainProcess;
import de.cm.osm2po.OsmXml;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.security.SecurityHelpers;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the service on a graph converted through Main and calls every command family.
 */
public class Osm2poServiceTest {

    /**
     * Shared by the conversion, the extra graphs and the service's work and web directories, and
     * deleted after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static, so the single conversion in convert serves every test; service and port are instance
     * fields, since JUnit creates a new instance for each test.
     */
    private static File graphFile;
    private Osm2poService service;
    private int port;

    // A grid of named streets (one of them one-way), a detached street and a boundary around all.
    private static final String[] OSM = {node(1, 52.500, 13.400), node(2, 52.500, 13.402), node(3, 52.500, 13.404),
            node(4, 52.502, 13.400), node(5, 52.502, 13.402), node(6, 52.502, 13.404),
            node(7, 52.510, 13.420), node(8, 52.510, 13.422),
            node(11, 52.490, 13.390), node(12, 52.490, 13.430), node(13, 52.520, 13.430), node(14, 52.520, 13.390),
            way(1, "highway=primary,name=Hauptstrasse", 1, 2, 3),
            way(2, "highway=residential,name=Nordweg", 4, 5, 6),
            way(3, "highway=residential,name=Querweg", 1, 4),
            way(4, "highway=residential,name=Mittelgasse,oneway=yes", 2, 5),
            way(5, "highway=residential,name=Ostweg", 3, 6),
            way(6, "highway=residential,name=Inselweg", 7, 8),
            way(7, "boundary=administrative", 11, 12, 13, 14, 11),
            relation(1, "type=boundary,boundary=administrative,admin_level=8,name=Testdorf", "way 7 outer")};

    /**
     * Converts once before all tests with prefix t and asserts that the graph file start will
     * serve exists.
     */
    @BeforeClass
    public static void convert() throws Exception {
        File dir = tmp.newFolder("conv");
        MainProcess.runOk(dir, "prefix=t", OsmXml.write(new File(dir, "test.osm"), OSM).getName());
        graphFile = new File(dir, "t/t_2po.gph");
        assertTrue(graphFile.isFile());
    }

    /**
     * Starts a new service on a freshly found port pair; the test's own arguments are appended
     * after the defaults, including the default graph path.
     */
    private void start(String... args) throws Exception {
        port = freePortPair();
        List<String> list = new ArrayList<String>();
        list.add("workDir=" + tmp.getRoot().getAbsolutePath());
        list.add("service.webdir=" + tmp.getRoot().getAbsolutePath());
        list.add("service.port=" + port);
        list.add("service.threads=4");
        list.add("log.0.level=warn");
        list.add(graphFile.getAbsolutePath());
        for (String a : args) {
            list.add(a);
        }
        service = new Osm2poService();
        service.startService(new Config(list.toArray(new String[0])));
    }

    /**
     * Stops the service after each test so the next one can start its own; a test that never
     * called start leaves service null.
     */
    @After
    public void stop() {
        if (service != null) {
            service.stopService();
        }
    }

    /**
     * Takes a system-chosen free port p and, while still holding it, tries to bind p + 1 too,
     * since HTTPS is served on port + 1; if p + 1 is taken it tries again, up to 20 times.
     */
    private static int freePortPair() throws Exception {
        for (int i = 0; i < 20; i++) {
            try (ServerSocket s1 = new ServerSocket(0)) {
                int p = s1.getLocalPort();
                try (ServerSocket s2 = new ServerSocket(p + 1)) {
                    return p;
                } catch (Exception e) {
                    // p + 1 taken, next try
                }
            }
        }
        throw new IllegalStateException("no free ports");
    }

    /** Status, content type, Location and body of one call. */
    private static final class Answer {
        int code;
        String type;
        String location;
        String body;
    }

    private Answer call(String method, String pathAndQuery, String... headers) throws Exception {
        return call(false, method, pathAndQuery, headers);
    }

    /**
     * https switches both scheme and port to port + 1; redirects are not followed, so the 302 of
     * the bare path and its Location stay visible; headers are name/value pairs read two at a
     * time, so an odd count fails with an index exception.
     */
    private Answer call(boolean https, String method, String pathAndQuery, String... headers) throws Exception {
        URL url = new URL((https ? "https" : "http") + "://localhost:" + (https ? port + 1 : port) + pathAndQuery);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        if (https) {
            ((HttpsURLConnection) con).setSSLSocketFactory(trustBundledKeystore());
        }
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A POST writes a one-byte body; the commands themselves come from the query string or the
        // path.
        if ("POST".equals(method)) {
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                os.write("x".getBytes());
            }
        }
        Answer a = new Answer();
        a.code = con.getResponseCode();
        a.type = con.getContentType();
        a.location = con.getHeaderField("Location");
        // For status 400 and above getInputStream throws, so the error stream is read instead;
        // getErrorStream can return null when there is no body, which leaves body empty.
        InputStream is = a.code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (is != null) {
            is.transferTo(baos);
            is.close();
        }
        a.body = baos.toString("UTF-8");
        return a;
    }

    /**
     * Builds an SSL socket factory whose trust managers come from the PKCS12 keystore bundled as a
     * resource of the service, so the HTTPS calls accept the certificate the service presents.
     */
    private static javax.net.ssl.SSLSocketFactory trustBundledKeystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = Osm2poService.class.getResourceAsStream("security/osm2po.int")) {
            ks.load(is, "osm2po".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    /**
     * Commands go in the query string of /Osm2poService/; tests that need other paths use call
     * directly.
     */
    private Answer get(String query, String... headers) throws Exception {
        return call("GET", "/Osm2poService/?" + query, headers);
    }

    /**
     * Uses the body as the failure message for both checks, so a wrong status shows what the
     * service actually answered.
     */
    private static void assertAnswer(Answer a, int code, String contained) {
        assertEquals(a.body, code, a.code);
        assertTrue(a.body, a.body.contains(contained));
    }

    /**
     * Covers the redirect of the path without a slash, the HTML page, init's JSON, localized error
     * messages and one call over HTTPS.
     */
    @Test
    public void pageInitErrorsAndHttps() throws Exception {
        start();
        Answer a = call("GET", "/Osm2poService");
        assertEquals(302, a.code);
        assertEquals("/Osm2poService/", a.location);
        a = call("GET", "/Osm2poService/");
        assertAnswer(a, 200, "cmd=init");
        assertTrue(a.type, a.type.startsWith("text/html"));
        a = get("cmd=init");
        assertAnswer(a, 200, "\"version\"");
        // Router id 5 is the highest of the ids 0 to 5 that the routes test iterates.
        assertTrue(a.body, a.body.contains("\"id\":5,\"name\":\"OverlayMultilevelEdgeRouter\""));
        assertAnswer(get("cmd=nosuch"), 400, "{\"err\":100,\"msg\":\"Invalid value of parameter cmd: nosuch\"}");
        assertAnswer(get("cmd=nosuch", "Accept-Language", "de-DE,en;q=0.8"), 400, "Ung\\u00fcltiger Wert");
        assertAnswer(get("cmd=nosuch", "Accept-Language", "fr"), 400, "Invalid value");
        assertAnswer(call(true, "GET", "/Osm2poService/?cmd=st"), 200, "\"vertices\":");
    }

    /**
     * Every router id must route by coordinates, in the default format and as GeoJSON; after that,
     * vertex ids are passed directly.
     */
    @Test
    public void routes() throws Exception {
        start();
        for (int routerId = 0; routerId <= 5; routerId++) {
            assertAnswer(get("cmd=fr&routerId=" + routerId + "&source=52.5;13.4&target=52.502;13.404"), 200, "Hauptstrasse");
            assertAnswer(get("cmd=fr&routerId=" + routerId + "&source=52.5;13.401&target=52.502;13.403&format=geojson"),
                    200, "FeatureCollection");
        }
        Graph g = service.getGraph();
        int v1 = g.findClosestVertexId(52.5f, 13.4f);
        int v6 = g.findClosestVertexId(52.502f, 13.404f);
        // v7 belongs to the detached Inselweg, which has no connection to the grid, so routing to
        // it ends in the 404 below.
        int v7 = g.findClosestVertexId(52.51f, 13.42f);
        assertAnswer(get("cmd=fr&source=" + v1 + "&target=" + v6), 200, "Ostweg");
        // The search visits the six vertices of the grid, not those of the detached street.
        Answer visited = get("cmd=fx&source=" + v1 + "&target=" + v6);
        assertAnswer(visited, 200, "id,lat,lon\n");
        // One header line plus six vertex lines makes seven; the newline after the last row adds
        // no element, because split drops trailing empty strings.
        assertEquals(visited.body, 7, visited.body.split("\n").length);
        assertTrue(visited.body, visited.body.contains("\n" + v6 + ",52.502,13.404\n"));
        assertAnswer(get("cmd=fh&source=" + v1 + "&target=" + v7 + "&format=geojson"), 200, "Polygon");
        assertAnswer(get("cmd=fr&source=" + v1 + "&target=" + v7), 404, "{\"err\":1,\"msg\":\"No route found\"}");
        // A source equal to the target is rejected with error 110.
        assertAnswer(get("cmd=fr&source=" + v1 + "&target=" + v1), 400, "\"err\":110");
        assertAnswer(get("cmd=fr&routerId=9&source=1&target=2"), 400, "Router 9 not found");
    }

    /**
     * With the third argument false, 52.5001;13.4019 resolves to vertex 2; with true,
     * 52.5001;13.401 stays inside an edge as an overlay node.
     */
    @Test
    public void parseNodeForms() throws Exception {
        start();
        Graph g = service.getGraph();
        int v2 = g.findClosestVertexId(52.5f, 13.402f);
        assertEquals(v2, ServiceHelpers.parseNode(g, " " + v2 + " ", false, true).getId());
        assertEquals(v2, ServiceHelpers.parseNode(g, "52.5001;13.4019", false, true).getId());
        OverlayNode inside = ServiceHelpers.parseNode(g, "52.5001;13.401", true, true);
        assertTrue(!inside.isOnVertex() && inside.getEdgeIdx() > 0);
        // Id 0, a comma instead of a semicolon and latitude 91 are rejected as invalid; the last
        // argument decides whether the error names the source or the target.
        assertParseError(g, "0", true, ErrorEnum.ERR_SOURCE_INVALID);
        assertParseError(g, "abc", false, ErrorEnum.ERR_TARGET_INVALID);
        assertParseError(g, "52.5,13.4", true, ErrorEnum.ERR_SOURCE_INVALID);
        assertParseError(g, "91;13.4", true, ErrorEnum.ERR_SOURCE_INVALID);
        // The length of the edge entries array, used as an id, is reported as not found rather
        // than invalid.
        assertParseError(g, "" + g.getEdgeEntries().length, false, ErrorEnum.ERR_TARGET_NOT_FOUND);
    }

    /**
     * Fails if parsing succeeds; otherwise the ServiceException must carry the expected ErrorEnum,
     * and any other exception type also fails the test.
     */
    private static void assertParseError(Graph g, String spec, boolean isSource, ErrorEnum expected) {
        try {
            ServiceHelpers.parseNode(g, spec, true, isSource);
            fail(spec);
        } catch (ServiceException e) {
            assertEquals(spec, expected, e.getError());
        }
    }

    /**
     * ft takes comma-separated lat;lon points; the second call closes the ring by repeating the
     * first point.
     */
    @Test
    public void tours() throws Exception {
        start();
        assertAnswer(get("cmd=ft&tsp=52.5;13.4,52.502;13.404,52.5;13.404"), 200, "Hauptstrasse");
        assertAnswer(get("cmd=ft&tsp=52.5;13.4,52.502;13.404,52.5;13.404,52.5;13.4&format=geojson"), 200, "FeatureCollection");
        // The ring as given crosses the block twice; insertion and 2-opt make it the round by Nordweg.
        assertAnswer(get("cmd=ft&tsp=52.5;13.4,52.502;13.404,52.5;13.403,52.502;13.4,52.5;13.4&tspChain=it"), 200, "Nordweg");
    }

    /**
     * The calls show three geocode forms: ~ followed by a street name, @ followed by an area name,
     * and ;lat,lon for the area at a point, here Testdorf, whose boundary encloses the grid.
     */
    @Test
    public void geocodingDebugPositionAndState() throws Exception {
        start();
        assertAnswer(get("cmd=fg&geocode=~Hauptstr"), 200, "Hauptstrasse");
        assertAnswer(get("cmd=fg&geocode=@Testdorf"), 200, "Testdorf");
        assertAnswer(get("cmd=fg&geocode=;52.5,13.4"), 200, "Testdorf");
        assertAnswer(get("cmd=fg&geocode=~Nosuchstreet"), 404, "\"err\":200");
        // A bare click answers 200 with an empty body, while clickC is answered 501 with error 903
        // below.
        Answer click = get("cmd=click");
        assertEquals(200, click.code);
        assertEquals("", click.body);
        assertAnswer(get("cmd=clickCS&lat=52.5&lon=13.4"), 200, "Querweg");
        assertAnswer(get("cmd=clickAS&lat=52.5001&lon=13.401"), 200, "Hauptstrasse");
        assertAnswer(get("cmd=clickC&lat=52.5&lon=13.4"), 501, "\"err\":903");
        assertAnswer(get("cmd=fp&lat=52.5001&lon=13.401"), 200, "\"edgeIdx\"");
        // A non-numeric lat is a parameter error 100, like an unknown command.
        assertAnswer(get("cmd=fp&lat=x&lon=13.4"), 400, "\"err\":100");
        assertAnswer(get("cmd=st"), 200, "\"edges\":");
    }

    /**
     * The empty postp.1.class leaves out the post-processor of the graph's bounds extension, and a
     * street search restricted to Testdorf then finds nothing: 404 with error 200.
     */
    @Test
    public void streetSearchInBoundsWithoutBoundsExtension() throws Exception {
        File dir = tmp.newFolder("nobounds");
        MainProcess.runOk(dir, "prefix=t", "postp.1.class=", OsmXml.write(new File(dir, "test.osm"), OSM).getName());
        // file= points the service at the second graph, passed after the default graph path
        // already in the argument list.
        start("file=" + new File(dir, "t/t_2po.gph").getAbsolutePath());
        assertAnswer(get("cmd=fg&geocode=~Hauptstr,Testdorf"), 404, "\"err\":200");
    }

    /** A handler that is no ServiceHandler, for the proxy. */
    public static class EchoHandler {
        private final String prefix;

        /**
         * The service builds the handler with its Config, so settings such as echo.prefix come
         * from the same arguments as the service's own.
         */
        public EchoHandler(Config config) {
            prefix = config.getProperty("echo.prefix");
        }

        /**
         * Answers prefix:method:msg as text, which lets the test see both the HTTP method and a
         * msg parameter from query or path.
         */
        public ServiceResponse echo(ServiceRequest req) {
            return ServiceResponse.okText((prefix + ":" + req.htx.getRequestMethod() + ":" + req.params.getProperty("msg")).getBytes());
        }

        /**
         * The service turns this ServiceException into HTTP 400 with err 3.
         */
        public ServiceResponse fail(ServiceRequest req) throws Exception {
            throw new ServiceException(ErrorEnum.ERR_TOO_FEW_POINTS);
        }
    }

    /**
     * service.mapping.fr serves the fr command on /route; the handler's methods are reached as
     * commands echo and fail, by cmd= or as a path segment, and a POST of st is refused with 405.
     */
    @Test
    public void mappingsAndProxyHandlers() throws Exception {
        start("service.mapping.fr=/route", "service.handler.0.class=" + EchoHandler.class.getName(), "echo.prefix=E");
        assertAnswer(call("GET", "/Osm2poService/route?source=52.5;13.4&target=52.502;13.404"), 200, "Hauptstrasse");
        assertAnswer(get("cmd=echo&msg=hi"), 200, "E:GET:hi");
        assertAnswer(call("POST", "/Osm2poService/?cmd=echo&msg=hi"), 200, "E:POST:hi");
        assertAnswer(call("POST", "/Osm2poService/echo?msg=by+path"), 200, "E:POST:by+path");
        assertAnswer(get("cmd=fail"), 400, "\"err\":3");
        assertAnswer(call("POST", "/Osm2poService/?cmd=st"), 405, "\"err\":404");
    }

    /**
     * The user is stored with a PBKDF2 hash of the password; on both ports a call without an
     * Authorization header, or with the wrong password, gets 401.
     */
    @Test
    public void basicAuthOnHttpAndHttps() throws Exception {
        start("service.auth.class=de.cm.osm2po.service.security.BasicAuth",
                "service.auth.user.user=" + SecurityHelpers.encryptPasswordPbkdf2("secret"));
        String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
        String wrong = "Basic " + Base64.getEncoder().encodeToString("user:other".getBytes());
        for (boolean https : new boolean[] { false, true }) {
            assertEquals(401, call(https, "GET", "/Osm2poService/?cmd=st").code);
            assertEquals(401, call(https, "GET", "/Osm2poService/?cmd=st", "Authorization", wrong).code);
            assertAnswer(call(https, "GET", "/Osm2poService/?cmd=st", "Authorization", auth), 200, "\"edges\":");
        }
    }

    /**
     * As the calls show, each keystore line is key=limit,window in seconds, optionally with an
     * expiry, and $ covers calls without a key: 3 per window here.
     */
    @Test
    public void rateLimitFilter() throws Exception {
        File keys = tmp.newFile("ratelimit.keys");
        // zero and four are malformed: they are skipped, so their calls count as the IP's.
        Files.write(keys.toPath(), ("$=3,3600\ngood=2,3600\nold=5,3600,2000-01-01\nbad=0\nalice=3,30,2999-12-31\n"
                + "brief=1,1\nfree=-1\nzero=1,0\nfour=1,1,,1\n").getBytes());
        start("service.filter.0.class=de.cm.osm2po.service.filters.RateLimitFilter",
                "service.filter.0.keystore=" + keys.getAbsolutePath());
        Thread.sleep(300);
        // An unknown command still answers 400 with error 100; after it, good gets its two allowed
        // calls, by xak parameter or by x-api-key header.
        assertAnswer(get("cmd=nosuch&xak=good"), 400, "\"err\":100");
        assertEquals(200, get("cmd=st&xak=good").code);
        assertEquals(200, get("cmd=st", "x-api-key", "good").code);
        // Refused calls of other keys give no call back to good.
        assertAnswer(get("cmd=st&xak=old"), 423, "\"err\":406");
        assertAnswer(get("cmd=st&xak=bad"), 401, "{\"err\":405,\"msg\":\"Unauthorized\"}");
        // good's limit of 2 is used up, so the answer is 429 with error 403.
        assertAnswer(get("cmd=st&xak=good"), 429, "\"err\":403");
        assertEquals(200, get("cmd=st&xak=brief").code);
        // brief allows 1 call per second, so an immediate second call is refused.
        assertEquals(429, get("cmd=st&xak=brief").code);
        // Past its limit a key stays refused, also after refused calls of another key.
        for (int i = 0; i < 12; i++) {
            // alice allows 3 calls per 30 s: calls 0 to 2 pass and calls 3 to 11 are nine refusals
            // in a row.
            assertEquals("alice " + i, i < 3 ? 200 : 429, get("cmd=st&xak=alice").code);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(401, get("cmd=st&xak=bad").code);
        }
        assertEquals(429, get("cmd=st&xak=alice").code);
        // That was alice's tenth refusal in a row: the next call is refused as DDOS, a second later.
        assertAnswer(get("cmd=st&xak=alice"), 401, "\"err\":405");
        // brief's window of 1 s has passed since.
        assertEquals(200, get("cmd=st&xak=brief").code);
        for (int i = 0; i < 4; i++) {
            // free has a limit of -1, and four calls in a row all pass.
            assertEquals(200, get("cmd=st&xak=free").code);
        }
        for (int i = 0; i < 3; i++) {
            // Keyless calls count against the $ line's limit of 3; the fourth is refused.
            assertEquals(200, get("cmd=st").code);
        }
        assertEquals(429, get("cmd=st").code);
        // The skipped malformed keys share the keyless limit that is already used up.
        assertEquals(429, get("cmd=st&xak=zero").code);
        assertEquals(429, get("cmd=st&xak=four").code);
    }

    @Test
    public void offlineAnswersMaintenanceAsText() throws Exception {
        // Offline mode answers with 503 and error 407, and errors.astext turns the error into
        // plain text of the form #Error: code, newline, message.
        start("service.offline=true", "service.errors.astext=true");
        Answer a = get("cmd=st");
        assertAnswer(a, 503, "#Error: 407\nService down for maintenance");
        assertTrue(a.type, a.type.startsWith("text/plain"));
    }
}
