package com.lanvenix.http;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServers;

/**
 * What the loader's tests load, served by the stand-in servers at http://loader.example/, and the
 * host's part for HttpManagerService (binding it as Android would).
 */
public final class LoaderSite implements HttpHandler {
	public static final String URL = "http://loader.example/";
	// a 1x1 GIF
	static final byte[] GIF = new BigInteger("47494638396101000100800000ffffff00000021f90401000000002c00000000010001000002024401003b", 16).toByteArray();

	private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * text: "hit N"; json: [1,2]; image.gif; cookie: sets adDEmas; echo: the request body;
	 * fail?n=K: 500 for the first K hits, then "ok". Anything else is 404.
	 */
	public void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		int hit = hits.computeIfAbsent(uri, k -> new AtomicInteger()).incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/text")) {
			StubServers.send(exchange, 200, "text/plain; charset=UTF-8", "hit " + hit);
		} else if (path.equals("/json")) {
			StubServers.send(exchange, 200, "application/json", "[1,2]");
		} else if (path.equals("/image.gif")) {
			StubServers.send(exchange, 200, "image/gif", GIF);
		} else if (path.equals("/cookie")) {
			exchange.getResponseHeaders().add("Set-Cookie", "adDEmas=a&b&c&d&usa; path=/");
			StubServers.send(exchange, 200, "text/plain", "ok");
		} else if (path.equals("/echo")) {
			StubServers.send(exchange, 200, "text/plain", StubServers.body(exchange));
		} else if (path.equals("/fail")) {
			int failures = Integer.parseInt(StubServers.query(exchange.getRequestURI().getQuery()).get("n"));
			StubServers.send(exchange, hit <= failures ? 500 : 200, "text/plain", "ok");
		} else {
			StubServers.send(exchange, 404, "text/plain", "not found");
		}
	}

	public static void start() throws IOException {
		StubServers.register(new LoaderSite(), "loader.example");
	}

	public static int hits(String pathAndQuery) {
		AtomicInteger count = hits.get("/" + pathAndQuery);
		return count == null ? 0 : count.get();
	}

	/**
	 * Runs the main looper, 10 ms at a time, until done, for at most 10 s.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/**
	 * A URL of loader.example whose server sends the headers and part of the body, then drops the
	 * connection (a reset), as a network that fails mid-download does.
	 */
	public static String cutOffUrl() throws IOException {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
		new Thread() {
			public void run() {
				try (ServerSocket listening = server; Socket socket = listening.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n"
						+ "Content-Length: 100\r\n\r\npartial").getBytes());
					Thread.sleep(300);
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					// the client has gone
				}
			}
		}.start();
		return "http://loader.example:" + server.getLocalPort() + "/cut";
	}

	/**
	 * Creates the service, lets HttpManager bind to it and gives it the script.
	 */
	public static ServiceController<HttpManagerService> startService(String script) throws Exception {
		start();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<HttpManagerService> controller = Robolectric.buildService(HttpManagerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpManagerService.class),
				controller.get().onBind(null));
		HttpManager.init(app, null);
		shadowOf(Looper.getMainLooper()).idle();
		HttpManager.setScript(script);
		return controller;
	}

	/**
	 * Lets the service stop itself once its requests are done, as it does after the last client.
	 */
	public static void stopService(ServiceController<HttpManagerService> controller) throws InterruptedException {
		HttpManager.setShutdownDelay(10);
		HttpManager.stop();
		await(() -> shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}
}
