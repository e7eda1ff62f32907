/*
 * Checks rules that need no network: the words the log command accepts, refusal of a server port
 * added twice, how the log head appends, the bound of the window map, and session lookup while a
 * second thread removes and registers another session again and again.
 */
package com.talsaria.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.command.SocketLogCmd;
import com.talsaria.socket.common.BoundedConcurrentMap;
import com.talsaria.socket.common.ControlWindow;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;
import com.talsaria.socket.common.ServerConfig;
import com.talsaria.socket.core.SessionManager;

import java.util.List;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void logCommandSwitchesDebugOutputAndRefusesAnythingElse() throws Exception {
		SocketLogCmd command = new SocketLogCmd();
		Log log = new Log("socketLog");
		try {
			assertTrue(command.execute("debug"));
			assertTrue(log.isDebugStdout());
			assertTrue(command.execute("nodebug"));
			assertFalse(log.isDebugStdout());
			// The words are case-sensitive, and null is refused with an exception as well.
			assertThrows(Exception.class, () -> command.execute("DEBUG"));
			assertThrows(Exception.class, () -> command.execute(null));
		} finally {
			// The debug flag is static and shared by every Log, so it is reset for later tests.
			Log.setDebugStdout(false);
		}
	}

	@Test
	void portAddedTwiceIsRefusedAndLogHeadAppends() throws Exception {
		GlobalConfig config = new GlobalConfig();
		config.addServerConfig(new ServerConfig(7001, LoginType.Mo));
		// The port alone decides a duplicate: a different LoginType on 7001 is still refused.
		assertThrows(Exception.class, () -> config.addServerConfig(new ServerConfig(7001, LoginType.Mt)));
		assertThrows(Exception.class, () -> config.setServerConfigList(
				List.of(new ServerConfig(7002, LoginType.Mo), new ServerConfig(7002, LoginType.Mt))));

		config.setLogHeadstr("abc");
		config.setLogHeadstr("def");
		// Each call appends to the head: "abc" then "def" gives "socket_abc:def:".
		assertEquals("socket_abc:def:", config.getLogHeadstr());
	}

	@Test
	void windowMapHoldsItsBoundInDistinctKeysAndFreesASlotOnRemove() throws Exception {
		BoundedConcurrentMap<Integer, String> map = new BoundedConcurrentMap<Integer, String>(2);
		assertTrue(map.put(1, "a", 10));
		// Rewriting key 1 takes no second slot.
		assertTrue(map.put(1, "again", 10));
		assertTrue(map.put(2, "b", 10));
		// Two distinct keys fill the bound of 2, so key 3 is refused.
		assertFalse(map.put(3, "c", 10));
		// remove returns the latest value and frees the slot that key 3 then takes.
		assertEquals("again", map.remove(1));
		assertTrue(map.put(3, "c", 10));
	}

	@Test
	void sessionPickFindsTheConnectedSessionWhileAnotherLogsOutAndInAgain() throws Exception {
		GlobalConfig config = new GlobalConfig();
		SessionManager manager = config.getSessionManager();
		IoSession[] sessions = new IoSession[2];
		for (int i = 0; i < sessions.length; i++) {
			Gateways.Login login = new Gateways.Login();
			login.setUsername("sp");
			sessions[i] = new DummySession();
			sessions[i].setAttribute("LoginMsg", login);
			sessions[i].setAttribute("USER_NAME", "sp");
			sessions[i].setAttribute("LOGIN_TYPE", LoginType.MoMt);
			sessions[i].setAttribute("SESSION_ID", i + 1);
			sessions[i].setAttribute("ControlWindow", new ControlWindow(config, null));
			manager.registSession(sessions[i]);
		}
		// Removes and registers session 2 in a tight loop until interrupted, while session 1 stays
		// registered throughout.
		Thread churn = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				manager.removeSession(sessions[1]);
				manager.registSession(sessions[1]);
			}
		});
		churn.start();
		try {
			// Every lookup must find a session even while session 2 is out, since session 1 is
			// always registered.
			for (int i = 0; i < 200000; i++) {
				assertNotNull(manager.getMoSession("sp"));
				assertNotNull(manager.getMtSession());
			}
		} finally {
			churn.interrupt();
			churn.join();
			// Cancels the config's global timer so it does not outlive the test.
			config.getGlobalTimer().cancel();
		}
	}
}
