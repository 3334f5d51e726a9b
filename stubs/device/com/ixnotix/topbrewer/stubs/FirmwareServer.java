/*
 * Stand-in for the SFWU firmware server the app relays a machine's channel-3 packets to (the
 * code's fixed firmware.example:80, which the test JVM's hosts file maps to 127.0.0.1). The real
 * server commands machines; this one is plain: it listens on 127.0.0.1 port 80, reads SFWU packets
 * from each connection as the app's SfwuTpcSocket sends them, records them, and answers each at
 * once with one SFWU packet computed from it: the same channel, the request's command with bit 15
 * set, and an 8-byte payload holding the length and the CRC-32 of the payload it received (both
 * big-endian). A connection stays open for further packets until the app or close() ends it.
 * Bounded: at most MAX_CONNECTIONS connections are served at a time and a payload over
 * MAX_PAYLOAD bytes ends its connection.
 */
package com.ixnotix.topbrewer.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirmwareServer implements Closeable {

	public static final int PORT = 80;
	public static final int MAX_CONNECTIONS = 4;
	public static final int MAX_PAYLOAD = 64 * 1024;
	/** Set on the command of an answer. */
	public static final int ANSWER_BIT = 0x8000;

	private static FirmwareServer running;

	private final ServerSocket serverSocket;
	private final Thread acceptor;
	private final ExecutorService connections;
	private final List<Socket> sockets = new ArrayList<>();
	private final List<byte[]> received = new ArrayList<>();
	private final List<byte[]> answered = new ArrayList<>();

	/**
	 * Starts the server, or returns the one already running in this JVM. The app keeps its
	 * connection open between relays, so one server for the whole run suits it best.
	 */
	public static synchronized FirmwareServer start() throws IOException {
		if (running == null) {
			running = new FirmwareServer();
		}
		return running;
	}

	private FirmwareServer() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		connections = Executors.newFixedThreadPool(MAX_CONNECTIONS, runnable -> {
			Thread thread = new Thread(runnable, "FirmwareServer connection");
			thread.setDaemon(true);
			return thread;
		});
		acceptor = new Thread(this::accept, "FirmwareServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The packets received so far, in order. */
	public List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The answers sent so far, in order: answered().get(i) answers received().get(i). */
	public List<byte[]> answered() {
		synchronized (received) {
			return new ArrayList<>(answered);
		}
	}

	/** The answer to a packet: same channel, command with ANSWER_BIT, payload length and CRC-32. */
	public static byte[] answer(byte[] packet) {
		byte[] payload = SfwuWire.payload(packet);
		byte[] ack = new byte[8];
		SfwuWire.putInt32(ack, 0, payload.length);
		SfwuWire.putInt32(ack, 4, SfwuWire.crc32(payload, 0, payload.length));
		return SfwuWire.frame(SfwuWire.channel(packet), SfwuWire.command(packet) | ANSWER_BIT, ack);
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				synchronized (sockets) {
					sockets.add(socket);
				}
				connections.execute(() -> serve(socket));
			} catch (IOException e) {
				// closed by close()
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] packet;
			while ((packet = SfwuWire.read(in, MAX_PAYLOAD)) != null) {
				byte[] answer = answer(packet);
				synchronized (received) {
					received.add(packet);
					answered.add(answer);
				}
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			synchronized (sockets) {
				sockets.remove(socket);
			}
		}
	}

	/** Stops listening and ends the open connections; the port is free again on return. */
	@Override
	public void close() throws IOException {
		synchronized (FirmwareServer.class) {
			if (running == this) {
				running = null;
			}
		}
		serverSocket.close();
		try {
			// the socket is released once the thread blocked in accept has left it
			acceptor.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (sockets) {
			for (Socket socket : sockets) {
				socket.close();
			}
		}
		connections.shutdownNow();
	}
}
