/*
 * Exercises the cloud communication layer end to end against a local CloudStandIn HTTP server:
 * JSON-RPC requests and their headers, the dispatch-server config refresh, failover and retry
 * counts, file uploads, sample storage and the binary Nimbus protocol. setUp initializes
 * BdCloudComm, then starts the server and points the app at it, and tearDown stops the server, so
 * each test begins with an empty request log. Several tests replace the server list on the shared
 * settings singleton, putting a refused port ahead of the live server to watch the client move on.
 */
package com.bd.android.shared.cloudcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.bd.android.shared.Digests;
import com.bd.android.shared.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudCommTest {

    /**
     * Used as an md5 the server recognizes; the scan test expects a THREAT verdict named
     * EICAR-Test-File for it.
     */
    private static final String EICAR_MD5 = "44d88612fea8a8f36de82e1278abb02f";

    private Context context;
    private CloudStandIn cloud;
    private String live;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        BdCloudComm.init(context);
        cloud = CloudStandIn.start();
        cloud.pointAppAt(context);
        // The server URL ends with a slash, while the dispatch list entries compared below have
        // none, so the trailing slash is stripped.
        live = cloud.url().replaceAll("/$", "");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void jsonRpcRequestCarriesSourceAndClientHeaders() throws Exception {
        BdCloudComm.setClientId(context, "client-7");
        JSONObject params = new JSONObject().put("md5", EICAR_MD5).put("file_size", 68).put("service", "apk-reaper");

        // The second object ends up under params.connect_source in the request body, as the
        // assertion below reads it.
        BdCloudCommResponse response = new BdCloudComm().sendRequestWithSource("katastif/manager", "add",
                params, new JSONObject().put("device", "d1"));

        assertEquals(200, response.getStatusCode());
        assertTrue(response.getResult().getString("uri").startsWith(cloud.url() + "katastif/upload/"));
        CloudStandIn.Received request = cloud.received().get(0);
        assertEquals("katastif/manager", request.path);
        assertEquals("d1", new JSONObject(new String(request.body)).getJSONObject("params")
                .getJSONObject("connect_source").getString("device"));
        // The client id set above, the per-install UUID and a User-Agent starting with the package
        // name all travel as headers.
        assertEquals("client-7", request.header("X-Nimbus-ClientId"));
        assertEquals(BdCloudComm.getClientUuid(), request.header("X-Nimbus-UUID"));
        assertTrue(request.header("User-Agent").startsWith(context.getPackageName() + "/"));
    }

    @Test
    public void dueConfigRefreshPutsTheDefaultServerFirstThenTheCloudsServers() throws Exception {
        BdCloudCommSettings settings = BdCloudCommSettings.peekInstance();
        // A last refresh time of 0 makes the refresh due, so the request goes to bdnc/config and
        // its answer replaces the server list.
        settings.setLastRefreshTime(0);
        cloud.setConfig(120, cloud.url());

        new BdCloudComm().sendRequest("bdnc/config", new JSONObject());

        assertEquals("bdnc/config", cloud.received().get(0).path);
        // The fixed default server stays first and the servers the cloud returned follow it.
        assertEquals(Arrays.asList("http://127.0.0.1:8780", live), settings.getDispatchServers());
        assertEquals(120, settings.getBenchmarkInterval());
        assertTrue(settings.getLastRefreshTime() > 0);
    }

    @Test
    public void jsonRequestFailsOverRetriesAndReportsTheLastFailure() throws Exception {
        BdCloudCommSettings settings = BdCloudCommSettings.peekInstance();
        // A refused port comes first, yet the request succeeds because the client moves on to the
        // next server.
        settings.setDispatchServers(Arrays.asList(closedServer(), live));
        assertEquals(200, new BdCloudComm().sendRequest("bdnc/config", new JSONObject()).getStatusCode());

        settings.setDispatchServers(Arrays.asList(live));
        cloud.failNext(2, 503);
        assertEquals(200, new BdCloudComm().sendRequest("bdnc/config", new JSONObject()).getStatusCode());
        // Four requests in all: one from the failover call above, then two 503 replies and the
        // successful retry.
        assertEquals(4, cloud.received().size());

        // With four failures queued the request gives up and returns the last reply, with status
        // 500 and the server's error body.
        cloud.failNext(4, 500);
        BdCloudCommResponse failed = new BdCloudComm().sendRequest("bdnc/config", new JSONObject());
        assertEquals(500, failed.getStatusCode());
        assertEquals("stand-in failure", failed.getBodyJson().getString("error"));

        settings.setDispatchServers(Arrays.asList(closedServer()));
        // With only a refused server there is no HTTP status, and the response reports -1.
        assertEquals(-1, new BdCloudComm().sendRequest("bdnc/config", new JSONObject()).getStatusCode());
    }

    @Test
    public void scanUploadGetsVerdictsComputedFromTheMd5s() throws Exception {
        // Each entry carries an md5 under h; the server knows the first md5 and not the second.
        File request = writeFile("scan.tmp", "[{\"v\":200,\"h\":\"" + EICAR_MD5 + "\",\"l\":1},"
                + "{\"v\":200,\"h\":\"0123456789abcdef0123456789abcdef\",\"l\":1}]");
        BdCloudComm cloudComms = new BdCloudComm();
        // The server is set from Nimbus.getServer, and the upload sends no client id header, as
        // the last assertion checks.
        cloudComms.setServer(Nimbus.getServer(context));

        BdCloudCommResponse response = cloudComms.uploadFile(null, request, "application/x-multi-json");

        assertEquals(200, response.getStatusCode());
        JSONArray verdicts = new JSONArray(response.getBody());
        // The known md5 comes back with the THREAT code and its name, and the unknown one with
        // SEND_REPORT.
        assertEquals(CloudStandIn.THREAT, verdicts.getJSONObject(0).getInt("status_code"));
        assertEquals("EICAR-Test-File", verdicts.getJSONObject(0).getString("status_message"));
        assertEquals(CloudStandIn.SEND_REPORT, verdicts.getJSONObject(1).getInt("status_code"));
        assertNull(cloud.received().get(0).header("X-Nimbus-ClientId"));
    }

    @Test
    public void uploadRetriesAfterAPlainErrorFailsOverAndReportsAnUnreachableServer() throws Exception {
        File request = writeFile("scan.tmp", "[{\"h\":\"" + EICAR_MD5 + "\"}]");
        cloud.failNext(2, 503);
        assertEquals(200, new BdCloudComm().uploadFile(null, request, "application/x-multi-json").getStatusCode());
        // Two 503 replies and a success make three requests for a single upload.
        assertEquals(3, cloud.received().size());

        BdCloudCommSettings.peekInstance().setDispatchServers(Arrays.asList(closedServer(), live));
        assertEquals(200, new BdCloudComm().uploadFile(null, request, "application/x-multi-json").getStatusCode());

        // A refused connection gives -101, with the exception class name in the error message,
        // unlike the -1 from sendRequest.
        BdCloudCommResponse unreachable = new BdCloudComm().uploadFileSimple(closedServer() + "/x", request);
        assertEquals(-101, unreachable.getStatusCode());
        assertTrue(unreachable.getError().getString("message").contains("ConnectException"));
    }

    @Test
    public void katastifStoresTheSampleOnceThenAnswersFileExists() throws Exception {
        File apk = writeFile("sample.apk", "not really an apk");
        String md5 = Digests.fileMd5(apk.getPath());

        BdCloudCommResponse first = KatastifUploader.upload("apk-reaper", apk, new JSONObject().put("device", "d1"));

        assertEquals(200, first.getStatusCode());
        assertEquals(md5, first.getResult().getString("md5"));
        // The server stores the uploaded bytes under their md5, so the stored sample must equal
        // the file.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), cloud.sample(md5));

        // A second upload of the same file, this time without a connect source, is answered 200
        // with file_exists in the error data.
        BdCloudCommResponse second = KatastifUploader.upload("apk-reaper", apk, null);
        assertEquals(200, second.getStatusCode());
        assertEquals("file_exists", second.getError().getString("data"));
    }

    @Test
    public void nimbusAnswersScannerChoiceAndStoresErrorReports() throws Exception {
        JSONObject query = new JSONObject().put("a", new JSONArray().put("arm64-v8a")).put("fv", "7.1");
        JSONObject report = new JSONObject().put("m", "engine failed").put("v", "unknown bdcore version");

        // Two packets go in one binary request: command 0x1001 carries the query and 0x1002 the
        // error report. Each packet gets its own response chunk, in the same order.
        NimbusBinaryResponse response = Nimbus.sendBinaryRequest(context,
                new byte[][]{Nimbus.buildPacket((short) 0x1001, query.toString().getBytes()),
                        Nimbus.buildPacket((short) 0x1002, report.toString().getBytes())},
                Nimbus.getScannerId().getBytes(), Nimbus.getAmTarget(context));

        assertEquals(200, response.code);
        // f is 1 for this arm64-v8a query with fv 7.1, and 0 once fv is set to error.
        assertEquals(1, Nimbus.parseResponse(response.chunks[0]).getInt("f"));
        assertEquals(1, Nimbus.parseResponse(response.chunks[1]).getInt("id"));
        assertEquals("engine failed", cloud.errorReports().get(0).getString("m"));

        query.put("fv", "error");
        assertEquals(0, Nimbus.parseResponse(nimbusQuery(query).chunks[0]).getInt("f"));
    }

    @Test
    public void nimbusRetriesFailsOverAndReportsErrors() throws Exception {
        JSONObject query = new JSONObject().put("a", new JSONArray().put("x86"));
        cloud.failNext(1, 503);
        assertEquals(200, nimbusQuery(query).code);
        // The retry after one 503 is the second request, and it carries x-scan-retry 1.
        assertEquals("1", cloud.received().get(1).header("x-scan-retry"));

        BdCloudCommSettings.peekInstance().setDispatchServers(Arrays.asList(closedServer(), live));
        assertEquals(200, nimbusQuery(query).code);
        // The request that reaches the live server after the refused one carries x-scan-retry 2.
        assertEquals("2", last(cloud.received()).header("x-scan-retry"));

        BdCloudCommSettings.peekInstance().setDispatchServers(Arrays.asList(live));
        cloud.failNext(2, 503);
        NimbusBinaryResponse failed = nimbusQuery(query);
        assertEquals(503, failed.code);
        // After two 503 replies the call stops: the code is the last status and the first chunk is
        // empty.
        assertEquals(0, failed.chunks[0].length);

        BdCloudCommSettings.peekInstance().setDispatchServers(Arrays.asList(closedServer()));
        assertEquals(-101, nimbusQuery(query).code);
    }

    @Test
    public void loggingBeforeTheSettingsExistGoesToLogcatOnly() {
        // Logging runs with no settings instance; the finally block calls init again so the tests
        // that follow still have one.
        ReflectionHelpers.setStaticField(BdCloudCommSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(Utils.class, "loggingEnabled", true);
        try {
            BdCloudCommLogger.log(Log.DEBUG, "EarlyLog", "before init");
        } finally {
            ReflectionHelpers.setStaticField(Utils.class, "loggingEnabled", false);
            BdCloudComm.init(context);
        }
        // Without settings the message still reaches logcat under its tag.
        assertEquals("before init", ShadowLog.getLogsForTag("EarlyLog").get(0).msg);
    }

    private NimbusBinaryResponse nimbusQuery(JSONObject query) {
        return Nimbus.sendBinaryRequest(context, new byte[][]{Nimbus.buildPacket((short) 0x1001, query.toString().getBytes())},
                Nimbus.getScannerId().getBytes(), Nimbus.getAmTarget(context));
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private File writeFile(String name, String content) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** A local port with nothing listening: connections are refused at once. */
    private static String closedServer() throws IOException {
        // Port 0 lets the system choose a free port, and the socket is closed on return, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
