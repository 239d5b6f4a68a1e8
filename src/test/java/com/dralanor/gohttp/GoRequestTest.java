/*
 * Runs GoRequest against a local JDK HttpServer that records each call it receives. The line
 * recorded is the method, the URI, the X-Token header, the Content-Type and the body, gunzipped
 * when it is sent compressed. The server always replies with the same UTF-8 JSON; it answers /fail
 * with 503 and holds /slow for 1.5 s. The recorded list, seen, shows which requests actually
 * reached the network. A fresh server on a free port is started before each test and stopped after
 * it.
 */
package com.dralanor.gohttp;

import com.dralanor.gohttp.exception.GoRequestException;
import com.dralanor.gohttp.exception.GoRequestServerException;
import com.dralanor.gohttp.transformer.GsonTransformer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GoRequestTest {
    /**
     * Target of the JSON reply; its text field must read back as "hé" to prove the body is decoded
     * as UTF-8.
     */
    public static class Reply { String text; }

    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from whichever port was assigned.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token")
                    + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(in.readAllBytes(), UTF_8));
            if (ex.getRequestURI().getPath().equals("/slow")) try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            byte[] out = "{\"text\":\"hé\"}".getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 503 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private GoRequest.Builder request(String path) {
        return new GoRequest.Builder().setUrl(base + path).setClass(Reply.class).setTransformer(new GsonTransformer());
    }

    @Test
    public void getAndPostSendParamsHeadersAndCompressedBodyAfterAuthAndLog() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The auth strategy replaces the builder's X-Token value h with t. The log strategy
        // records how many calls the server had seen at each hook.
        GoResponse<Reply> get = request("/get").addQueryParam("q", "a b&c").addHeader("X-Token", "h")
                .setAuthStrategy(r -> { calls.add("auth"); r.addHeader("X-Token", "t"); })
                .setLogStrategy(new LogStrategy() {
                    public void logBeforeSendingRequest(GoRequest r) { calls.add("before " + seen.size() + r.getHeaders()); }
                    public void logSuccessResponseReceived(GoRequest r, int status, String message, Map<String, List<String>> headers) {
                        calls.add("after " + seen.size() + " " + status);
                    }
                }).create().execute();
        // The order proves that auth runs first and logging runs before sending, when the server
        // count is still 0. The success log comes after the server has seen the call, with status
        // 200.
        assertEquals(Arrays.asList("auth", "before 0{X-Token=t}", "after 1 200"), calls);
        // The query value "a b&c" arrives form-encoded as a+b%26c. A GET carries no Content-Type
        // and an empty body.
        assertEquals("GET /get?q=a+b%26c t null ", seen.get(0));
        assertEquals("hé", get.getBody().text);
        assertEquals(200, get.getStatusCode());

        GoResponse<Reply> post = request("/post").setMethod(GoRequest.Method.POST).addQueryParam("k", "v")
                .addBodyParam("a", "1 2").setBodyCompression(GoRequest.Compression.GZIP).create().execute();
        // The body params are form-encoded as UTF-8 and gzipped on the way; the server inflates
        // them, so the recorded body reads a=1+2.
        assertEquals("POST /post?k=v null application/x-www-form-urlencoded; charset=UTF-8 a=1+2", seen.get(1));
        assertEquals("hé", post.getBody().text);

        // A raw input stream is sent as is, with the content type set by hand.
        request("/put").setMethod(GoRequest.Method.PUT).setBodyContentType("text/plain")
                .setBodyInputStream(new ByteArrayInputStream("raw".getBytes(UTF_8))).create().execute();
        assertEquals("PUT /put null text/plain raw", seen.get(2));
    }

    @Test
    public void errorsCancelAndRefusals() throws Exception {
        try {
            // A 503 reply surfaces as GoRequestServerException carrying that status, not as a
            // parsed body.
            request("/fail").create().execute();
            fail();
        } catch (GoRequestServerException e) {
            assertEquals(503, e.getStatusCode());
        }
        GoRequest cancelled = request("/c").create();
        // The cancelled request still reaches the server, since seen grows to 2, yet execute
        // returns null instead of a response.
        cancelled.cancel();
        assertNull(cancelled.execute());
        assertEquals(2, seen.size());

        GoRequest noExecutor = request("/x").create();
        noExecutor.setRequestExecutor(null);
        // Each of these is rejected before any network call: no URL, a non-HTTP scheme, no method,
        // no transformer, no executor, body params on the default GET, a body on HEAD, and both a
        // string body and a stream on POST.
        List<GoRequest> refused = new ArrayList<>(Arrays.asList(request("/x").setUrl(null).create(),
                request("/x").setUrl("ftp://h/").create(), request("/x").setMethod(null).create(),
                request("/x").setTransformer(null).create(), noExecutor, request("/x").addBodyParam("a", "b").create(),
                request("/x").setMethod(GoRequest.Method.HEAD).setBody("b").create(), request("/x").setMethod(GoRequest.Method.POST)
                        .setBody("b").setBodyInputStream(new ByteArrayInputStream(new byte[1])).create()));
        // Setting a failing auth strategy only on these proves they are rejected before auth runs.
        for (GoRequest r : refused) r.setAuthStrategy(x -> fail("auth of a refused request"));
        // The /slow call does reach the server but exceeds its 300 ms timeout, and port 1 on
        // localhost has nothing listening. Both must still end in GoRequestException.
        refused.add(request("/slow").setTimeout(300).create());
        refused.add(new GoRequest.Builder().setUrl("http://127.0.0.1:1/").setTransformer(new GsonTransformer()).create());
        for (GoRequest r : refused) {
            try {
                r.execute();
                fail(r.getUrl());
            } catch (GoRequestException expected) {
            }
        }
        // Only the timed-out /slow call adds to seen, taking it from 2 to 3.
        assertEquals(3, seen.size());
    }
}
