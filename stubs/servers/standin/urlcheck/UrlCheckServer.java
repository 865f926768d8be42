package standin.urlcheck;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud address reputation service that TransferHelper.isMaliciousAddress asks
 * (the real one can't be had). It takes the query "type\naddress\nversion" over UDP and TCP on
 * one port and as an HTTP POST body, and answers "mask1\nmask2\nphishing\n0" from its own short
 * lists: a malware host gets mask1 = 1 (parental category 1), a phishing host phishing = 1, any
 * other host zeros. Hosts match with their subdomains, without "www." or a port.
 * A transport switched off answers nothing usable (an empty datagram, a closed connection), as
 * an unreachable one would, so the caller moves on to the next.
 */
public final class UrlCheckServer implements Closeable {

	static final List<String> MALWARE_HOSTS = Arrays.asList("malware.test", "trojan-download.test");
	static final List<String> PHISHING_HOSTS = Arrays.asList("phishing.test", "secure-bank-login.test");

	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final HttpServer http;
	/** The transports that answered, in order: "udp", "tcp", "http". */
	public final List<String> answered = new CopyOnWriteArrayList<String>();

	public UrlCheckServer(boolean udpOn, boolean tcpOn) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket tcpSocket = null;
		DatagramSocket udpSocket = null;
		// UDP and TCP share the port number, as the client asks both on one port.
		for (int i = 0; udpSocket == null; i++) {
			tcpSocket = new ServerSocket(0, 50, local);
			try {
				udpSocket = new DatagramSocket(tcpSocket.getLocalPort(), local);
			} catch (IOException busy) {
				tcpSocket.close();
				if (i == 20) throw busy;
			}
		}
		tcp = tcpSocket;
		udp = udpSocket;
		http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = answer(readAll(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
			answered.add("http");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		daemon(() -> serveUdp(udpOn));
		daemon(() -> serveTcp(tcpOn));
	}

	/** The port of both UDP and TCP (the preference "urlcheck_port"). */
	public int port() {
		return tcp.getLocalPort();
	}

	/** The HTTP address (the preference "urlcheck_url"). */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The reply to one query. */
	static String answer(String query) {
		String[] lines = query.split("\n");
		String host = lines.length > 1 ? host(lines[1]) : "";
		boolean malware = listed(host, MALWARE_HOSTS);
		boolean phishing = listed(host, PHISHING_HOSTS);
		return (malware ? "1" : "0") + "\n0\n" + (phishing ? "1" : "0") + "\n0";
	}

	static String host(String address) {
		String host = address.trim().toLowerCase();
		int scheme = host.indexOf("://");
		if (scheme >= 0) host = host.substring(scheme + 3);
		for (char end : new char[]{'/', '?', '#', ':'}) {
			int at = host.indexOf(end);
			if (at >= 0) host = host.substring(0, at);
		}
		return host.startsWith("www.") ? host.substring(4) : host;
	}

	private static boolean listed(String host, List<String> hosts) {
		for (String bad : hosts) {
			if (host.equals(bad) || host.endsWith("." + bad)) return true;
		}
		return false;
	}

	private void serveUdp(boolean on) {
		byte[] buffer = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buffer, buffer.length);
				udp.receive(in);
				String query = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
				byte[] out = on ? answer(query).getBytes(StandardCharsets.UTF_8) : new byte[0];
				if (on) answered.add("udp");
				udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void serveTcp(boolean on) {
		while (!tcp.isClosed()) {
			try (Socket client = tcp.accept()) {
				if (!on) continue;
				String query = readQuery(client);
				OutputStream out = client.getOutputStream();
				out.write((answer(query) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				answered.add("tcp");
			} catch (IOException closed) {
				if (tcp.isClosed()) return;
			}
		}
	}

	/** The client sends the query without an end mark and keeps the connection open for the
	 * reply: read its two lines, then the version until the client pauses. */
	private static String readQuery(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		ByteArrayOutputStream query = new ByteArrayOutputStream();
		int newlines = 0;
		client.setSoTimeout(2000);
		try {
			for (int b; (b = in.read()) >= 0; ) {
				query.write(b);
				if (b == '\n' && ++newlines == 2) client.setSoTimeout(100);
			}
		} catch (SocketTimeoutException pause) {
			// the whole query has come
		}
		return query.toString("UTF-8");
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "urlcheck-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		http.stop(0);
		udp.close();
		tcp.close();
	}

	/** Runs the stand-in until killed and prints the preferences that point the app at it. */
	public static void main(String[] args) throws Exception {
		UrlCheckServer server = new UrlCheckServer(true, true);
		System.out.println("urlcheck_host=127.0.0.1");
		System.out.println("urlcheck_port=" + server.port());
		System.out.println("urlcheck_url=" + server.url());
		System.out.println("bad hosts: " + MALWARE_HOSTS + " (malware), " + PHISHING_HOSTS + " (phishing)");
		Thread.currentThread().join();
	}
}
