/*
 * Runs real WebSocket clients against the started server and calls ShinobiWebSocketHandler's
 * static methods from the test thread. A client joins with "registerpublic" to get broadcasts, or
 * with "register" and a session id to get messages addressed to SNBSESSION plus that id.
 * getInMessage collects "message" frames from registered clients in arrival order. Registration is
 * handled asynchronously, so each check repeats the server-side send until the client gets
 * something. Some clients first wait for a broadcast to prove their earlier frames were processed.
 */
package com.ralvezo.server.handler.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvezo.TestServer;
import com.ralvezo.server.config.ServerConfig;
import com.ralvezo.server.dto.MessageOutDto;
import com.shinobiutil.util.ServerConst;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketTest {

	/** A client on ws://.../websocket that keeps what it receives. */
	private static class Client implements WebSocket.Listener {
		/**
		 * Filled on the client's listener thread and read from the test thread, hence a blocking
		 * queue.
		 */
		private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		private final WebSocket webSocket;

		Client(String... messages) {
			webSocket = TestServer.client().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + ServerConfig.WEBSOCKET_PORT + "/websocket"), this).join();
			for (String message : messages)
				webSocket.sendText(message, true).join();
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			received.add(data.toString());
			// Asks for the next message; without this the listener gets nothing after the first.
			ws.request(1);
			// Returning null tells the client the data was handled at once.
			return null;
		}

		/** Repeats the server-side send until something arrives. */
		String await(Runnable send) throws InterruptedException {
			// Up to 100 tries of 50 ms each, about 5 seconds, before failing.
			for (int tries = 0; tries < 100; tries++) {
				send.run();
				String message = received.poll(50, TimeUnit.MILLISECONDS);
				if (message != null)
					return message;
			}
			throw new AssertionError("nothing received");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Path sessions = Files.createTempFile("sessions", ".properties");
		// Session s1 belongs to user alice; "nobody" is not in the file.
		Files.writeString(sessions, "s1=alice\n");
		System.setProperty("sessions", sessions.toString());
		TestServer.start();
	}

	@Test
	public void broadcastReachesPublicClients() throws Exception {
		Client client = new Client("{\"type\":\"registerpublic\"}");
		assertEquals("news", client.await(() -> ShinobiWebSocketHandler.broadcast("news")));
	}

	@Test
	public void outMessageReachesRegisteredSessionOnly() throws Exception {
		Client stranger = new Client("{\"type\":\"register\",\"content\":\"nobody\"}", "{\"type\":\"registerpublic\"}");
		// The broadcast arriving shows the server has already handled this client's register frame
		// for the unknown session.
		stranger.await(() -> ShinobiWebSocketHandler.broadcast("news"));
		Client user = new Client("{\"type\":\"register\",\"content\":\"s1\"}");
		assertEquals("for s1", user.await(() -> {
			ShinobiWebSocketHandler.addOutMessage(new MessageOutDto(ServerConst.SNBSESSION + "nobody", "for nobody"));
			ShinobiWebSocketHandler.addOutMessage(new MessageOutDto(ServerConst.SNBSESSION + "s1", "for s1"));
		}));
		// Leaves time for "for nobody" to reach the stranger before checking that it did not.
		Thread.sleep(200);
		assertFalse(stranger.received.contains("for nobody"));
	}

	@Test
	public void reloadedSessionKeepsItsNewConnection() throws Exception {
		Client old = new Client("{\"type\":\"register\",\"content\":\"s1\"}");
		old.await(() -> ShinobiWebSocketHandler.addOutMessage(new MessageOutDto(ServerConst.SNBSESSION + "s1", "to old")));
		Client reloaded = new Client("{\"type\":\"register\",\"content\":\"s1\"}");
		reloaded.await(() -> ShinobiWebSocketHandler.addOutMessage(new MessageOutDto(ServerConst.SNBSESSION + "s1", "to new")));
		// The old connection closes after the new one registered under s1; messages for s1 must
		// still reach the new one.
		old.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "reload").join();
		Thread.sleep(300);
		// Clears earlier deliveries, so only a message sent after the close can satisfy await.
		reloaded.received.clear();
		assertEquals("after reload", reloaded.await(
				() -> ShinobiWebSocketHandler.addOutMessage(new MessageOutDto(ServerConst.SNBSESSION + "s1", "after reload"))));
	}

	@Test
	public void messagesFromRegisteredClientsQueueInOrder() throws Exception {
		Client stranger = new Client("{\"type\":\"message\",\"content\":\"unregistered\"}", "{\"type\":\"registerpublic\"}");
		// The broadcast arriving shows the unregistered client's "message" frame was already
		// handled.
		stranger.await(() -> ShinobiWebSocketHandler.broadcast("news"));
		new Client("{\"type\":\"register\",\"content\":\"s1\"}", "{\"type\":\"message\",\"content\":\"m1\"}",
				"{\"type\":\"message\",\"content\":\"m2\"}");
		List<String> in = new ArrayList<>();
		// Results of repeated calls are concatenated, so each message must be handed over only
		// once, and the unregistered client's message must never appear.
		for (int tries = 0; tries < 100 && in.size() < 2; tries++) {
			in.addAll(ShinobiWebSocketHandler.getInMessage());
			Thread.sleep(50);
		}
		assertEquals(List.of("m1", "m2"), in);
	}
}
