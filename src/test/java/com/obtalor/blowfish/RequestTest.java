/*
 * Runs the library against a JDK HttpServer on a free local port. The server side records each
 * request's method, URI, body and headers; the client side records each listener call as a text
 * event. Helpers send a request or a job, then pump the Robolectric main looper until a matching
 * event appears.
 */
package com.obtalor.blowfish;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obtalor.blowfish.auth.Authentication;
import com.obtalor.blowfish.auth.Credentials;
import com.obtalor.blowfish.cache.ResponseCache;
import com.obtalor.blowfish.exception.StatusCodeError;
import com.obtalor.blowfish.param.UrlEncodedParameter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Each job of the library against a real HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/**
	 * Gives each test a fresh folder for download targets, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Server threads, the request worker and the test thread all touch these lists, hence
	 * copy-on-write lists.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<String>();
	private final List<Headers> seenHeaders = new CopyOnWriteArrayList<Headers>();
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private final JobListener jobListener = new JobListener() {
		public void onFinished(RequestJob job) {
			events.add("job finished");
		}

		public void onFailed(RequestJob job) {
			events.add("job failed");
		}
	};

	/**
	 * Parses the "v" field of the response and keeps the delivered value for the asserts; listen
	 * wires every listener at construction.
	 */
	class Json extends JsonRequest<String> {
		String delivered;

		Json(NetworkConfig config, String path) {
			setConfig(config);
			setPath(path);
			listen(this);
		}

		public String parseJson(JSONObject json, boolean fromCache) throws JSONException {
			return json.getString("v");
		}

		public void deliver(String response, boolean fromCache) {
			delivered = response;
		}

		/**
		 * Records error bodies; the tests expect one only from a request with
		 * setParseBodyOnError(true).
		 */
		public void onErrorBody(String body, int statusCode) {
			events.add("body " + statusCode + " " + body);
		}
	}

	class Download extends FileRequest {
		Download(String path, File file, boolean resume) {
			// config() reads the server's port, so a Download must be built after startServer.
			super(path, file, resume, config());
			listen(this);
		}

		public void deliver(File response, boolean fromCache) {
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 makes the system pick a free port, which config() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets one handler block on its hold latch while others still answer.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private NetworkConfig config() {
		NetworkConfig config = new NetworkConfig();
		config.setProtocol(NetworkConfig.Protocol.Http);
		config.setHost("127.0.0.1");
		config.setPort(server.getAddress().getPort());
		return config;
	}

	private <R extends Request<?>> R listen(R request) {
		request.setFinishListener((result, fromCache) -> events.add("finish " + result + " " + fromCache));
		request.setErrorListener(error -> events.add("error " + error.getClass().getSimpleName()
				+ (error instanceof StatusCodeError ? " " + ((StatusCodeError) error).getStatusCode() : "")));
		request.setStopListener(() -> events.add("stop"));
		request.setProgressListener(progress -> events.add("progress " + progress));
		return request;
	}

	/** Answers path with code and body, the given header pairs added; the body's second half waits for hold. */
	private void answer(String path, int code, String body, CountDownLatch hold, String... headers) {
		// headers must come in name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException in the handler.
		server.createContext(path, exchange -> {
			for (int i = 0; i < headers.length; i += 2) {
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			reply(exchange, code, body, hold);
		});
	}

	private void reply(HttpExchange exchange, int code, String body, CountDownLatch hold) throws IOException {
		// An empty body leaves a trailing space, as in "GET /b ", and the URI keeps its query, as
		// in "/api/items?q=a+b%26c".
		seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		seenHeaders.add(exchange.getRequestHeaders());
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		// A fixed length tells the client the full size. A 10000-byte body sends 5000 bytes,
		// flushes, then waits for hold before sending the rest.
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data, 0, data.length / 2);
		out.flush();
		// If the client has gone, the late write throws; that is ignored so the exchange is still
		// closed.
		try {
			if (hold != null) {
				hold.await();
			}
			out.write(data, data.length / 2, data.length - data.length / 2);
		} catch (Exception e) {
		}
		exchange.close();
	}

	/** Runs the main looper until an event that starts as the pattern says arrives, and gives that event. */
	private String await(String pattern) throws InterruptedException {
		// Ten-second deadline; each round idles the looper so callbacks posted through a Handler
		// run on the test thread.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			for (String event : events) {
				// The pattern is a regex prefix, so "finish|error" matches both "finish ok false"
				// and "error NetworkError".
				if (event.matches("(" + pattern + ").*")) {
					return event;
				}
			}
			// On timeout the failure message lists every event seen.
			assertTrue("no " + pattern + " in " + events, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Sends one request and gives its finish or error event. */
	private String run(Request<?> request) throws InterruptedException {
		// Clearing first keeps an earlier request's event from satisfying the wait.
		events.clear();
		RequestManager.enqueue(request);
		return await("finish|error");
	}

	private String runJob(RequestJob job) throws InterruptedException {
		events.clear();
		job.setJobListener(jobListener);
		RequestManager.execute(job);
		return await("job");
	}

	private List<String> errors() {
		return events.stream().filter(e -> e.startsWith("error")).collect(Collectors.toList());
	}

	@Test
	public void getSendsPathParamsAndHeadersAndDeliversTheParsedJson() throws Exception {
		answer("/api/items", 200, "{\"v\":\"ok\"}", null);
		NetworkConfig config = config();
		// Base path "api" and path "/items" are joined into "/api/items" on the wire.
		config.setBasePath("api");
		config.addHeader(new RequestHeader("X-Token", "t1"));
		Json request = new Json(config, "/items");
		// The value is URL-encoded: the space becomes "+" and "&" becomes "%26".
		request.addParam("q", "a b&c");
		assertEquals("finish ok false", run(request));
		assertEquals("GET /api/items?q=a+b%26c ", seen.get(0));
		assertEquals("t1", seenHeaders.get(0).getFirst("X-Token"));
		assertEquals("ok", request.delivered);
	}

	@Test
	public void jobRunsInOrderWithItsConfigAndStopsAtAFailedMandatoryRequest() throws Exception {
		for (String name : Arrays.asList("a", "b", "c")) {
			answer("/" + name, 200, "{\"v\":\"" + name + "\"}", null);
		}
		answer("/fail", 500, "{}", null);
		RequestJob job = RequestJob.create(config());
		Json noMethod = new Json(null, "/a");
		// Sent with a null method, this request never reaches the server: /a shows up only once in
		// seen.
		noMethod.setMethod(null);
		// A null config makes each request use the job's config.
		job.add(new Json(null, "/a"));
		job.add(noMethod);
		job.add(new Json(null, "/b"));
		job.add(new Json(null, "/c"));
		assertEquals("job finished", runJob(job));
		assertEquals(Arrays.asList("GET /a ", "GET /b ", "GET /c "), seen);

		seen.clear();
		// The RequestJob from RequestManager.getQueue is given a config and filled like the first
		// job.
		RequestJob failing = RequestManager.getQueue();
		failing.setConfig(config());
		Json mandatory = new Json(null, "/fail");
		// A mandatory 500 ends the job: /b is never sent and only onFailed is heard.
		mandatory.setMandatory(true);
		failing.add(new Json(null, "/a"));
		failing.add(mandatory);
		failing.add(new Json(null, "/b"));
		assertEquals("job failed", runJob(failing));
		assertEquals(Arrays.asList("GET /a ", "GET /fail "), seen);
		assertEquals(Arrays.asList("error InternalServerError 500"), errors());
		assertFalse(events.contains("job finished"));
	}

	@Test
	public void postSendsAFormBodyAndPutAndDeleteTheirMethods() throws Exception {
		answer("/send", 200, "{\"v\":\"sent\"}", null);
		RequestJob job = RequestJob.create(config());
		for (Request.Method method : Arrays.asList(Request.Method.Post, Request.Method.Put, Request.Method.Delete)) {
			Json request = new Json(null, "/send");
			request.setMethod(method);
			if (method == Request.Method.Put) {
				// requestBody is set directly; it goes out as the PUT body.
				request.requestBody = "{\"v\":1}";
			}
			job.add(request);
		}
		// The queue is FIFO, so peek gives the POST, which was added first; its parameters are
		// added before the job runs.
		Json post = (Json) job.requests.peek();
		post.addMimeParameter(new UrlEncodedParameter("a", "1"));
		post.addMimeParameter(new UrlEncodedParameter("b", "2"));
		assertEquals("job finished", runJob(job));
		// The two fields are joined as "a=1&b=2"; DELETE sends no body.
		assertEquals(Arrays.asList("POST /send a=1&b=2", "PUT /send {\"v\":1}", "DELETE /send "), seen);
		assertEquals("application/x-www-form-urlencoded", seenHeaders.get(0).getFirst("Content-Type"));
	}

	@Test
	public void statusCodesBadBodiesAndRefusedConnectionsReachTheErrorListener() throws Exception {
		RequestJob job = RequestJob.create(config());
		// 401, 404, 405 and 500 each have their own error type; 418 falls to
		// GenericStatusCodeError.
		for (int code : new int[] { 401, 404, 405, 500, 418 }) {
			answer("/" + code, code, "{\"code\":" + code + "}", null);
			job.add(new Json(null, "/" + code));
		}
		((Json) job.requests.peek()).setParseBodyOnError(true);
		answer("/text", 200, "not json", null);
		job.add(new Json(null, "/text"));
		NetworkConfig refused = config();
		// The socket holds a free port only until the try ends, so nothing listens there when the
		// request runs and the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			refused.setPort(socket.getLocalPort());
		}
		job.add(new Json(refused, "/none"));
		// No request is mandatory, so the job still finishes after seven errors.
		assertEquals("job finished", runJob(job));
		assertEquals(Arrays.asList("error UnauthorizedError 401", "error NotFoundError 404", "error MethodNotAllowedError 405",
				"error InternalServerError 500", "error GenericStatusCodeError 418", "error ConsumeRawResponseError",
				"error NetworkError"), errors());
		assertTrue(events.contains("body 401 {\"code\":401}"));
		assertFalse(events.contains("body 404 {\"code\":404}"));
	}

	@Test
	public void cacheServesFreshEntriesAndFallsBackToStaleOnesWhenTheServerIsGone() throws Exception {
		answer("/cached", 200, "{\"v\":\"c\"}", null);
		NetworkConfig config = config();
		config.setCache(new ResponseCache(2000));
		assertEquals("finish c false", run(new Json(config, "/cached")));
		assertEquals("finish c true", run(new Json(config, "/cached")));
		// The second run came from the cache: the server saw only one request.
		assertEquals(1, seen.size());
		// After 2100 ms the entry is older than its 2000 ms limit. With the server stopped, the
		// stale entry is delivered, still marked as cached.
		Thread.sleep(2100);
		server.stop(0);
		assertEquals("finish c true", run(new Json(config, "/cached")));
	}

	@Test
	public void fileRequestWritesResumesAndRespectsItsSizeLimit() throws Exception {
		String body = "0123456789".repeat(1000);
		answer("/file", 200, body, null);
		answer("/ranged", 206, "def", null);
		answer("/plain", 200, "def", null, "Accept-Ranges", "bytes");
		File file = new File(folder.getRoot(), "file");
		assertEquals("finish " + file + " false", run(new Download("/file", file, false)));
		// The last progress is the full 10000 bytes and comes just before the finish event.
		assertEquals("progress 10000", events.get(events.size() - 2));
		assertEquals(body, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		run(new Download("/ranged", file, true));
		// The 3-byte file asks for the rest from offset 3; the index is 1 because /file was
		// request 0.
		assertEquals("Bytes=3-", seenHeaders.get(1).getFirst("Range"));
		// A 206 reply is appended: "abc" plus "def".
		assertEquals("abcdef", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		run(new Download("/plain", file, true));
		// A 200 reply replaces the file even with Accept-Ranges set, leaving only "def".
		assertEquals("def", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		Download limited = new Download("/file", file, false);
		limited.setMaxResponseBytes(100);
		// 100 bytes is below the 10000-byte body, so the download ends in NetworkError and the
		// file is removed.
		assertEquals("error NetworkError", run(limited));
		assertFalse(file.exists());
	}

	@Test
	public void credentialsGoAsABasicHeaderOrThroughTheAuthenticator() throws Exception {
		answer("/basic", 200, "{\"v\":\"in\"}", null);
		server.createContext("/challenge", exchange -> {
			boolean authorized = exchange.getRequestHeaders().containsKey("Authorization");
			if (!authorized) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
			}
			reply(exchange, authorized ? 200 : 401, "{\"v\":\"in\"}", null);
		});
		NetworkConfig config = config();
		config.setAuthentication(new Authentication(new Credentials("user", "pass")));
		assertEquals("finish in false", run(new Json(config, "/basic")));
		config.setUseAuthenticator(true);
		// With the authenticator, the first /challenge goes without Authorization, gets 401 and
		// WWW-Authenticate, and is sent again with the credentials.
		assertEquals("finish in false", run(new Json(config, "/challenge")));
		// The default Authenticator is JVM-wide, so it is cleared before other tests run.
		Authenticator.setDefault(null);
		assertEquals(Arrays.asList("GET /basic ", "GET /challenge ", "GET /challenge "), seen);
		// The /basic request and the second /challenge carry the same Basic value; entry 1 is the
		// first /challenge, sent without credentials.
		assertEquals("Basic dXNlcjpwYXNz", seenHeaders.get(0).getFirst("Authorization"));
		assertEquals("Basic dXNlcjpwYXNz", seenHeaders.get(2).getFirst("Authorization"));
	}

	@Test
	public void stoppedRequestsAndJobsDeliverNothing() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		answer("/slow", 200, "0123456789".repeat(1000), hold);
		answer("/next", 200, "{\"v\":\"next\"}", null);
		File file = new File(folder.getRoot(), "file");
		Download download = new Download("/slow", file, false);
		RequestManager.enqueue(download);
		// The first progress event means half the body arrived and the server is holding the rest.
		await("progress");
		download.stop();
		hold.countDown();
		// The stopped download reports stop, and its file must not exist afterwards.
		await("stop");

		CountDownLatch jobHold = new CountDownLatch(1);
		answer("/slowjob", 200, "{\"v\":\"" + "x".repeat(10000) + "\"}", jobHold);
		RequestJob job = RequestJob.create(config());
		job.add(new Json(null, "/slowjob"));
		job.add(new Json(null, "/next"));
		job.setJobListener(jobListener);
		RequestManager.execute(job);
		// Waits up to ten seconds for /slowjob to reach the server, with /slow as the first entry.
		for (int i = 0; i < 1000 && seen.size() < 2; i++) {
			Thread.sleep(10);
		}
		job.stop();
		jobHold.countDown();
		// 10008 is the full /slowjob body: six characters before the x's, 10000 x's, and two
		// after.
		await("progress 10008");
		// The pause and the idle give late callbacks a chance to appear before the test checks
		// that none did.
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("GET /slow ", "GET /slowjob "), seen);
		assertFalse(file.exists());
		assertTrue(events.stream().noneMatch(e -> e.startsWith("finish") || e.startsWith("job")));

		Json sync = new Json(config(), "/next");
		sync.setListenerSync(true);
		sync.setProgressListener(null);
		RequestManager.enqueue(sync);
		// Waits up to ten seconds until something is queued on the main looper.
		for (int i = 0; i < 1000 && shadowOf(getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// stop runs on its own thread and must return within two seconds; the finish event is
		// still delivered afterwards.
		Thread stopper = new Thread(sync::stop);
		stopper.start();
		stopper.join(2000);
		assertFalse("stop waits for the sync finish listener", stopper.isAlive());
		assertEquals("finish next false", await("finish"));
	}
}
