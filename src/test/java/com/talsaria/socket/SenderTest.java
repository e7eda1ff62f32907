/*
 * Drives real SERVER, CLIENT and CS Senders against each other on loopback ports. The tests cover
 * login, routing, response handling, window timeouts, the idle and check tasks, statistics, send
 * speed and the server's session limits. Each test takes fresh ports from freePort, opens Senders
 * through Gateways.open so they are closed afterwards, and waits with await or queue polls,
 * because every effect happens on the Senders' own threads. Requests are built with with(seq,
 * text), and that seq is the key the assertions read back from recorders, windows and handlers.
 */
package com.talsaria.socket;

import static com.talsaria.protocol.common.TalsariaMsgType.ACTIVE_TEST;
import static com.talsaria.protocol.common.TalsariaMsgType.ACTIVE_TEST_RESP;
import static com.talsaria.protocol.common.TalsariaMsgType.DELIVER;
import static com.talsaria.protocol.common.TalsariaMsgType.DELIVER_RESP;
import static com.talsaria.protocol.common.TalsariaMsgType.LOGOUT;
import static com.talsaria.protocol.common.TalsariaMsgType.REPORT;
import static com.talsaria.protocol.common.TalsariaMsgType.REPORT_RESP;
import static com.talsaria.protocol.common.TalsariaMsgType.SUBMIT;
import static com.talsaria.protocol.common.TalsariaMsgType.SUBMIT_RESP;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsaria.chain.BaseCommand;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.base.IStatistics;
import com.talsaria.socket.common.ConfigType;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.ServerConfig;
import com.talsaria.socket.common.SessionAttributes;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.Test;

class SenderTest extends Gateways {

	/**
	 * The set of user names over every session the Sender holds.
	 */
	private static Set<String> users(Sender sender) {
		return sender.getAllSesseionAttributes().values().stream().map(SessionAttributes::getUserName).collect(Collectors.toSet());
	}

	/** CS: listens on ownPort, logs in to remotePort as gw. */
	private static GlobalConfig csConfig(int ownPort, int remotePort) throws Exception {
		// A CS config: a CLIENT part that logs in to remotePort as gw with one Mt connection, plus
		// a server part listening on ownPort; the head "cs" is why the close test looks for a
		// thread named socket_cs:Timer.
		GlobalConfig config = clientConfig(remotePort, "gw", "pw", LoginType.Mt, 1);
		config.setConfigType(ConfigType.CS);
		config.setLogHeadstr("cs");
		config.addServerConfig(new ServerConfig("127.0.0.1", ownPort, LoginType.MoMt));
		return config;
	}

	@Test
	void serverRegistersAGoodLoginUnderItsPortTypeAndNotARefusedOne() throws Exception {
		int port = freePort();
		PasswordLogin logins = new PasswordLogin(false);
		// The server's port type is Mo while the client asks for Mt.
		Sender server = open(serverConfig(port, LoginType.Mo), new Recorder(), PROTOCOL, logins);
		loggedIn(clientConfig(port, "sp", "pw", LoginType.Mt, 1), new Recorder());
		// The intruder's password is not "pw", so PasswordLogin refuses it.
		Sender refused = open(clientConfig(port, "intruder", "guess", LoginType.Mt, 1), new Recorder(), PROTOCOL);

		await("both logins handled", () -> logins.logins.get() == 2, 3000);
		Thread.sleep(200);
		assertEquals(Set.of("sp"), users(server));
		// The accepted session is registered under the port's type Mo, not the Mt the client asked
		// for.
		assertEquals(LoginType.Mo, server.getAllSesseionAttributes().values().iterator().next().getLoginType());
		assertFalse(refused.isConnect());
	}

	@Test
	void clientOpensAndLogsInTheConfiguredConnectionsPerLoginType() throws Exception {
		int port = freePort();
		Sender server = openServer(port, new Answer(SUBMIT, SubmitResp.class));
		Sender client = open(clientConfig(port, "sp", "pw", LoginType.Mo, 1, LoginType.Mt, 2), new Recorder(), PROTOCOL);

		// One Mo and two Mt connections make 3 sessions on each side.
		awaitSessions(client, 3);
		assertTrue(client.isConnect());
		List<LoginType> types = client.getAllSesseionAttributes().values().stream().map(SessionAttributes::getLoginType)
				.sorted().collect(Collectors.toList());
		// Sorting follows the enum's declaration order, so the expected list is Mo, Mt, Mt.
		assertEquals(List.of(LoginType.Mo, LoginType.Mt, LoginType.Mt), types);
		assertTrue(client.getAllSesseionAttributes().values().stream().allMatch(SessionAttributes::isConnstat));
		assertEquals(Set.of("sp"), users(client));
		awaitSessions(server, 3);
	}

	@Test
	void mtSendReachesTheServerAndFailsWhenNothingIsLoggedInAndTheServerIsDown() throws Exception {
		int port = freePort();
		Answer submits = new Answer(SUBMIT, SubmitResp.class);
		openServer(port, submits);
		Sender client = loggedIn(clientConfig(port, "sp", "pw", LoginType.Mt, 1), new Recorder());

		// mtSend returns true, and seq 7 and the text arrive unchanged.
		assertTrue(client.mtSend(new Submit().with(7, "hello")));
		Msg received = submits.received.poll(3, SECONDS);
		assertEquals(7, received.seq);
		assertEquals("hello", received.text);

		// orphan points at a freshly probed port with nothing listening, so it never logs in and
		// mtSend returns false.
		Sender orphan = open(clientConfig(freePort(), "sp", "pw", LoginType.Mt, 1), new Recorder(), PROTOCOL);
		assertFalse(orphan.mtSend(new Submit().with(8, "nobody listens")));
	}

	@Test
	void moSendReachesTheUsersMoSessionAndFailsForAnUnknownUser() throws Exception {
		int port = freePort();
		Sender server = openServer(port, new Answer(SUBMIT, SubmitResp.class));
		Answer delivers = new Answer(DELIVER, DeliverResp.class);
		// The client keeps one Mo and one Mt connection, and the DELIVER has to come in on the Mo
		// one.
		loggedIn(clientConfig(port, "sp", "pw", LoginType.Mo, 1, LoginType.Mt, 1), new Recorder(), delivers);
		awaitSessions(server, 2);

		assertTrue(server.moSend(new Deliver().with(1, "up"), "sp"));
		assertEquals("up", delivers.received.poll(3, SECONDS).text);
		// No session belongs to "nobody", so moSend returns false.
		assertFalse(server.moSend(new Deliver().with(2, "lost"), "nobody"));
	}

	@Test
	void successfulResponsesTakeTheOriginalOutOfTheWindow() throws Exception {
		int port = freePort();
		Recorder serverRecorder = new Recorder();
		Recorder clientRecorder = new Recorder();
		Sender server = open(serverConfig(port, LoginType.MoMt), serverRecorder, PROTOCOL, new PasswordLogin(false),
				new Answer(SUBMIT, SubmitResp.class));
		Sender client = loggedIn(clientConfig(port, "sp", "pw", LoginType.MoMt, 1), clientRecorder,
				new Answer(DELIVER, DeliverResp.class), new Answer(REPORT, ReportResp.class));
		awaitSessions(server, 1);

		// One request each way: a SUBMIT from the client, then a DELIVER and a REPORT from the
		// server, each answered with status 0.
		assertTrue(client.mtSend(new Submit().with(1, "down")));
		assertTrue(server.moSend(new Deliver().with(2, "up"), "sp"));
		assertTrue(server.moSend(new Report().with(3, "delivered"), "sp"));

		IStatistics clientStatistics = client.getStatistics();
		IStatistics serverStatistics = server.getStatistics();
		await("three responses", () -> clientStatistics.getRecMsgCountByType(SUBMIT_RESP) == 1
				&& serverStatistics.getRecMsgCountByType(DELIVER_RESP) == 1
				&& serverStatistics.getRecMsgCountByType(REPORT_RESP) == 1, 3000);
		// Success responses clear both windows without any call to either reciever.
		await("windows empty", () -> windowed(client) == 0 && windowed(server) == 0, 1000);
		assertTrue(clientRecorder.calls.isEmpty());
		assertTrue(serverRecorder.calls.isEmpty());
	}

	@Test
	void failedResponseAsksTheRecieverThenResendsOnTrueAndDropsOnFalse() throws Exception {
		int port = freePort();
		Recorder serverRecorder = new Recorder();
		Recorder clientRecorder = new Recorder();
		// The client asks for a resend on failure; the server's recorder keeps the default false
		// and drops the message.
		clientRecorder.resendOnFailure = true;
		// Both handlers answer their first request with status 1 and any later one with 0.
		Answer submits = new Answer(SUBMIT, SubmitResp.class, 1);
		Answer delivers = new Answer(DELIVER, DeliverResp.class, 1);
		Sender server = open(serverConfig(port, LoginType.MoMt), serverRecorder, PROTOCOL, new PasswordLogin(false), submits);
		Sender client = loggedIn(clientConfig(port, "sp", "pw", LoginType.MoMt, 1), clientRecorder, delivers);
		awaitSessions(server, 1);

		client.mtSend(new Submit().with(5, "again"));
		// The failed SUBMIT_RESP is reported with the original still found in the window.
		assertEquals("sendFailed SUBMIT 5 SUBMIT_RESP WrongResp", clientRecorder.calls.poll(3, SECONDS));
		assertEquals(5, submits.received.poll(3, SECONDS).seq);
		// Seq 5 arrives twice, the original and the resend; the resend is answered with 0 and
		// leaves the window.
		assertEquals(5, submits.received.poll(3, SECONDS).seq);
		await("resent submit answered", () -> windowed(client) == 0, 3000);

		server.moSend(new Deliver().with(6, "once"), "sp");
		assertEquals("sendFailed DELIVER 6 DELIVER_RESP WrongResp", serverRecorder.calls.poll(3, SECONDS));
		// The server's recorder returned false, so the DELIVER leaves the window without a resend.
		await("deliver dropped", () -> windowed(server) == 0, 3000);
		// A pause long enough for a resend to show up, yet only one DELIVER arrives.
		Thread.sleep(300);
		assertEquals(1, delivers.received.size());

		// a late failed response: its deliver has left the window, so there is nothing to resend
		serverRecorder.resendOnFailure = true;
		// Writes a second failed DELIVER_RESP for seq 6 straight onto the client's session, after
		// that DELIVER has left the server's window.
		client.getConfig().getSessionManager().getMtSession().write(answer(new Deliver().with(6, "once"), DeliverResp.class, 1));
		// With no original left, the reciever gets null as the message, no exception follows and
		// the session stays up.
		assertEquals("sendFailed null DELIVER_RESP WrongResp", serverRecorder.calls.poll(3, SECONDS));
		assertNull(serverRecorder.exceptions.poll(300, MILLISECONDS));
		assertTrue(client.isConnect());
	}

	@Test
	void windowTimeoutResendsUpToTheLimitThenGivesUp() throws Exception {
		int port = freePort();
		Answer silent = new Answer(SUBMIT, null);
		openServer(port, silent);
		GlobalConfig config = clientConfig(port, "sp", "pw", LoginType.Mt, 1);
		config.setControlWindowMsgMaxTime(1);
		config.setControlWindowClearCycle(1);
		// One resend allowed: the SUBMIT times out, is resent once, times out again and is given
		// up, as the call list below records.
		config.setControlWindowMsgMaxResend(1);
		Recorder recorder = new Recorder();
		Sender client = loggedIn(config, recorder);

		client.mtSend(new Submit().with(9, "unanswered"));
		// the window's clear task first runs 10 s after the session opened
		await("given up", () -> recorder.calls.contains("resendFailed 9"), 16000);
		assertEquals(List.of("timeOut 9", "timeOut 9", "resendFailed 9"), new ArrayList<String>(recorder.calls));
		// The silent server got the SUBMIT twice, the original and its one resend.
		assertEquals(2, silent.received.size());
		// After giving up, the window is empty.
		assertEquals(0, windowed(client));
	}

	@Test
	void closeHandsTheWindowLeftoversOverAndEndsBothServicesAndTheTimer() throws Exception {
		int remote = freePort();
		int own = freePort();
		Answer silent = new Answer(SUBMIT, null);
		GlobalConfig limitedServer = serverConfig(remote, LoginType.MoMt);
		limitedServer.setSendSpeed(100);
		// Threads named with the head "remote" are checked at the end to be gone once this server
		// closes.
		limitedServer.setLogHeadstr("remote");
		Sender server = open(limitedServer, new Recorder(), PROTOCOL, new PasswordLogin(false), silent);
		Recorder recorder = new Recorder();
		// gateway is a CS Sender, logged in to the remote server as gw and listening on own with
		// the password login.
		Sender gateway = loggedIn(csConfig(own, remote), recorder, new PasswordLogin(false));
		// sp logs in to the gateway with one Mo connection and never answers a DELIVER.
		open(clientConfig(own, "sp", "pw", LoginType.Mo, 1), new Recorder(), PROTOCOL, new Answer(DELIVER, null));
		awaitSessions(gateway, 2);
		// Neither request is answered, so both stay in the gateway's windows: SUBMIT 4 on the
		// remote side and DELIVER 5 towards sp.
		gateway.mtSend(new Submit().with(4, "pending"));
		gateway.moSend(new Deliver().with(5, "pending"), "sp");
		// Waits until the remote server has the SUBMIT.
		silent.received.poll(3, SECONDS);

		close(gateway);
		// Closing hands both pending messages, keys 4 and 5, to afterSessionClose.
		await("both windows handed over", () -> recorder.leftovers.size() == 2, 3000);
		assertEquals(Set.of(4, 5), recorder.leftovers.stream().map(IDataPackageExtend::getKey).collect(Collectors.toSet()));
		assertFalse(gateway.isConnect());
		// Binding own again succeeds only if the gateway's listener released it; otherwise the
		// constructor throws and the test fails.
		new ServerSocket(own).close();
		close(server);
		// No timer thread of the gateway and no thread headed socket_remote: may remain.
		await("timer and speed counter ended", () -> Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
				.noneMatch(name -> name.equals("socket_cs:Timer") || name.startsWith("socket_remote:")), 3000);
	}

	@Test
	void csSenderListsItsClientAndServerSessionsUnderDistinctIds() throws Exception {
		int remote = freePort();
		int own = freePort();
		openServer(remote, new Answer(SUBMIT, SubmitResp.class));
		Sender gateway = loggedIn(csConfig(own, remote), new Recorder(), new PasswordLogin(false));
		loggedIn(clientConfig(own, "sp", "pw", LoginType.Mt, 1), new Recorder());

		awaitSessions(gateway, 2);
		// Both the client session as gw and the accepted session of sp are listed as two entries,
		// so their ids do not collide.
		assertEquals(Set.of("gw", "sp"), users(gateway));
	}

	private Sender idleClient(int port, List<Class<? extends IDataPackageExtend>> protocol,
			List<Class<? extends IDataPackageExtend>> serverProtocol) throws Exception {
		open(serverConfig(port, LoginType.MoMt), new Recorder(), serverProtocol, new PasswordLogin(false));
		GlobalConfig config = clientConfig(port, "sp", "pw", LoginType.Mt, 1);
		config.setIdleTime(1);
		config.setIdleReconnectTimes(1);
		Sender client = open(config, new Recorder(), protocol);
		await("login", client::isConnect, 3000);
		return client;
	}

	@Test
	void idleSessionSendsActiveTestOrLogoutAndClosesWhenUnansweredOrWhenNeitherExists() throws Exception {
		int answered = freePort();
		int logout = freePort();
		int unanswered = freePort();
		int neither = freePort();
		Sender answeredClient = idleClient(answered, PROTOCOL, PROTOCOL);
		// The client's list lacks ActiveTest, so at idle it sends LOGOUT instead.
		Sender logoutClient = idleClient(logout, protocolWithout(ActiveTest.class), PROTOCOL);
		// The server's list lacks ActiveTestResp, and the client's ACTIVE_TESTs go unanswered.
		Sender unansweredClient = idleClient(unanswered, PROTOCOL, protocolWithout(ActiveTestResp.class));
		// With neither ActiveTest nor Logout in its list, the client has nothing to send at idle
		// and closes.
		Sender neitherClient = idleClient(neither, protocolWithout(ActiveTest.class, Logout.class), PROTOCOL);

		await("closed at the first idle", () -> !neitherClient.isConnect(), 4000);
		// only the login went out
		assertEquals(1, neitherClient.getStatistics().getSendMsgCount().values().stream().mapToLong(Long::longValue).sum());
		await("closed after idleReconnectTimes", () -> !unansweredClient.isConnect(), 8000);
		// The first ACTIVE_TEST plus idleReconnectTimes (1) more make 2 before the client closes.
		assertEquals(2, unansweredClient.getStatistics().getSendMsgCountByType(ACTIVE_TEST));
		Thread.sleep(1500);
		assertTrue(answeredClient.isConnect());
		// Answered ACTIVE_TESTs keep the session up through repeated idles.
		assertTrue(answeredClient.getStatistics().getRecMsgCountByType(ACTIVE_TEST_RESP) >= 3);
		assertTrue(logoutClient.getStatistics().getSendMsgCountByType(LOGOUT) >= 3);
	}

	@Test
	void checkTaskReconnectsDroppedConnectionsAndTopsUpTheCount() throws Exception {
		int port = freePort();
		Sender server = openServer(port, new Answer(SUBMIT, SubmitResp.class));
		GlobalConfig config = clientConfig(port, "sp", "pw", LoginType.Mt, 2);
		// A timer delay and period of 1 make the check task run soon and often.
		config.setTimerDelay(1);
		config.setTimerPeriod(1);
		Sender client = open(config, new Recorder(), PROTOCOL);
		awaitSessions(server, 2);

		// Closing the server drops both client connections; restarting on the same port lets the
		// check task reconnect both.
		close(server);
		await("dropped", () -> !client.isConnect(), 3000);
		Sender restarted = openServer(port, new Answer(SUBMIT, SubmitResp.class));
		awaitSessions(restarted, 2);
		awaitSessions(client, 2);

		// without a login message the connections stay unregistered, and are counted by the type they were opened for
		List<Socket> accepted = new CopyOnWriteArrayList<Socket>();
		// A bare listener that accepts connections and never replies.
		try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// The accept loop ends when closing the listener makes accept throw.
			new Thread(() -> {
				try {
					while (true) {
						accepted.add(listener.accept());
					}
				} catch (IOException closed) {
				}
			}).start();
			GlobalConfig noLogin = clientConfig(listener.getLocalPort(), "sp", "pw", LoginType.MoMt, 1);
			noLogin.setTimerDelay(1);
			noLogin.setTimerPeriod(1);
			open(noLogin, new Recorder(), protocolWithout(Login.class));
			await("connected", () -> accepted.size() == 1, 3000);
			// Raising the count at runtime makes the next check open one more MoMt connection.
			noLogin.getClientConfig().configConnectionNum(LoginType.MoMt, 2);
			await("topped up", () -> accepted.size() == 2, 3000);
		} finally {
			// Closes the server-side sockets that the test itself accepted.
			for (Socket socket : accepted) {
				socket.close();
			}
		}
	}

	@Test
	void mtSendWithNoLoggedInSessionRunsTheCheckTaskAndRetries() throws Exception {
		int port = freePort();
		// The server handles the login but never answers it, so the client stays unconnected.
		PasswordLogin silentLogin = new PasswordLogin(true);
		Answer submits = new Answer(SUBMIT, SubmitResp.class);
		open(serverConfig(port, LoginType.MoMt), new Recorder(), PROTOCOL, silentLogin, submits);
		Sender client = open(clientConfig(port, "sp", "pw", LoginType.Mt, 1), new Recorder(), PROTOCOL);
		await("login sent", () -> silentLogin.logins.get() == 1, 3000);
		assertFalse(client.isConnect());

		// mtSend still returns true, and the SUBMIT reaches the server.
		assertTrue(client.mtSend(new Submit().with(3, "retried")));
		assertEquals("retried", submits.received.poll(3, SECONDS).text);
	}

	@Test
	void statisticsCountEachTypeAndKeepTheirSpeedsAfterAnotherSessionCloses() throws Exception {
		int port = freePort();
		Sender server = openServer(port, new Answer(SUBMIT, SubmitResp.class));
		Sender client = open(clientConfig(port, "sp", "pw", LoginType.Mt, 2), new Recorder(), PROTOCOL);
		awaitSessions(client, 2);
		awaitSessions(server, 2);
		// Closes one of the client's two sessions before sending, leaving one Mt session for all
		// 30 submits.
		IoSession first = client.getConfig().getSessionManager().getAllSession().values().iterator().next();
		first.close(true).awaitUninterruptibly();
		awaitSessions(server, 1);

		long sendSpeed = 0;
		long receiveSpeed = 0;
		// 40 rounds of 50 ms, about 2 seconds: the first 30 rounds also send, and every round
		// samples the highest speed seen on each side.
		for (int i = 0; i < 40; i++) {
			if (i < 30) {
				assertTrue(client.mtSend(new Submit().with(i, "counted")));
			}
			Thread.sleep(50);
			sendSpeed = Math.max(sendSpeed, client.getStatistics().getSendMsgSpeedByType(SUBMIT));
			receiveSpeed = Math.max(receiveSpeed, server.getStatistics().getRecMsgSpeedByType(SUBMIT));
		}
		assertTrue(sendSpeed > 0, "send speed");
		assertTrue(receiveSpeed > 0, "receive speed");
		// Counts stay exact per type despite the closed session: 30 sent, 30 received, 30
		// answered.
		await("all counted", () -> client.getStatistics().getRecMsgCountByType(SUBMIT_RESP) == 30, 3000);
		assertEquals(30, client.getStatistics().getSendMsgCountByType(SUBMIT));
		assertEquals(30, server.getStatistics().getRecMsgCountByType(SUBMIT));
		assertEquals(30, server.getStatistics().getSendMsgCountByType(SUBMIT_RESP));
	}

	@Test
	void sendSpeedHoldsSendsToItsRateAndZeroOrNegativeMeansNoLimit() throws Exception {
		int port = freePort();
		openServer(port, new Answer(SUBMIT, SubmitResp.class));
		GlobalConfig limited = clientConfig(port, "sp", "pw", LoginType.Mt, 1);
		// At 5 a second, 11 sends cannot all fit in the first second, which the check below
		// asserts as at least 1000 ms.
		limited.setSendSpeed(5);
		Sender slow = loggedIn(limited, new Recorder());
		// fast leaves sendSpeed at its default and unlimited sets it to 0; both make their 11
		// sends within a second.
		Sender fast = loggedIn(clientConfig(port, "sp", "pw", LoginType.Mt, 1), new Recorder());
		GlobalConfig zero = clientConfig(port, "sp", "pw", LoginType.Mt, 1);
		zero.setSendSpeed(0);
		Sender unlimited = loggedIn(zero, new Recorder());

		long start = System.currentTimeMillis();
		for (int i = 0; i < 11; i++) {
			assertTrue(slow.mtSend(new Submit().with(i, "slow")));
		}
		assertTrue(System.currentTimeMillis() - start >= 1000, "11 sends at 5 a second");
		start = System.currentTimeMillis();
		for (int i = 0; i < 11; i++) {
			assertTrue(fast.mtSend(new Submit().with(i, "fast")));
			assertTrue(unlimited.mtSend(new Submit().with(i, "fast")));
		}
		assertTrue(System.currentTimeMillis() - start < 1000, "no limit");
	}

	@Test
	void serverClosesConnectionsBeyondMaxSessionCountAndRefusesBlackListedAddresses() throws Exception {
		int port = freePort();
		GlobalConfig limited = serverConfig(port, LoginType.MoMt);
		// With maxSessionCount 1 the second of the client's two connections is closed, leaving one
		// session on each side.
		limited.setMaxSessionCount(1);
		Sender server = open(limited, new Recorder(), PROTOCOL, new PasswordLogin(false));
		Sender client = open(clientConfig(port, "sp", "pw", LoginType.Mt, 2), new Recorder(), PROTOCOL);
		awaitSessions(server, 1);
		Thread.sleep(300);
		assertEquals(1, server.getAllSesseionAttributes().size());
		assertEquals(1, client.getAllSesseionAttributes().size());

		int guardedPort = freePort();
		GlobalConfig guarded = serverConfig(guardedPort, LoginType.MoMt);
		guarded.setNeedBlackIpList(true);
		guarded.addBlackIp("127.0.0.1");
		PasswordLogin logins = new PasswordLogin(false);
		open(guarded, new Recorder(), PROTOCOL, logins);
		Sender refused = open(clientConfig(guardedPort, "sp", "pw", LoginType.Mt, 1), new Recorder(), PROTOCOL);
		Thread.sleep(500);
		assertFalse(refused.isConnect());
		// Refused before any login reached the handler.
		assertEquals(0, logins.logins.get());
	}

	@Test
	void addedHandlerReplacesTheDefaultAndRunsItsFiltersInOrder() throws Exception {
		int port = freePort();
		Sender server = openServer(port, new Answer(SUBMIT, SubmitResp.class));
		List<String> order = new CopyOnWriteArrayList<String>();
		Answer delivers = new Answer(DELIVER, DeliverResp.class);
		// Two filters that record their name and the message's seq.
		List<BaseCommand<Msg>> filters = new ArrayList<BaseCommand<Msg>>();
		for (String name : List.of("a", "b")) {
			filters.add(new BaseCommand<Msg>() {
				public void execute(Msg msg) {
					order.add(name + msg.seq);
				}
			});
		}
		// Handed to the DELIVER handler, which replaces the default handler for DELIVER.
		delivers.setFilters(filters);
		loggedIn(clientConfig(port, "sp", "pw", LoginType.MoMt, 1), new Recorder(), delivers);
		awaitSessions(server, 1);

		server.moSend(new Deliver().with(1, "first"), "sp");
		server.moSend(new Deliver().with(2, "second"), "sp");
		await("both filtered", () -> order.size() == 4, 3000);
		// Filters run in list order for each message, and the messages in the order sent: a1, b1,
		// a2, b2.
		assertEquals(List.of("a1", "b1", "a2", "b2"), order);
		// afterExecute still runs after the filters for both messages.
		assertEquals(2, delivers.received.size());
	}
}
