/*
 * Gives the socket tests a shared toolkit: a length-prefixed test protocol, an IReciever that
 * queues every callback, handlers that record and answer messages, and helpers that build SERVER
 * and CLIENT configs on 127.0.0.1. A test opens Senders through open, which sets the message list,
 * reciever and handlers before open() and remembers each Sender so that closeSenders shuts it
 * after the test. Callbacks run on the Senders' own threads, so results go into concurrent queues
 * and lists, which the test polls or waits on with await.
 */
package com.talsaria.socket;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.base.IResp;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.common.ClientConfig;
import com.talsaria.socket.common.ConfigType;
import com.talsaria.socket.common.FailedReason;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.RecieverAdapter;
import com.talsaria.socket.common.ServerConfig;
import com.talsaria.socket.common.SessionAttributes;
import com.talsaria.socket.handler.AbstractBaseMsgHandler;
import com.talsaria.socket.handler.BaseLoginHandler;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.AfterEach;

/**
 * A small test protocol (length, cmd, seq, status, text) and the Senders that the tests build on it
 * on 127.0.0.1. Every Sender opened here is closed after the test.
 */
abstract class Gateways {

	/**
	 * Same layout as the example: length(4), cmd(4), seq(4), status(4), then the UTF-8 text; seq
	 * is also the key that pairs a request with its response.
	 */
	abstract static class Msg implements IDataPackageExtend, IResp {
		private final int cmdId;
		private final TalsariaMsgType type;
		int seq;
		int status;
		String text = "";

		Msg(int cmdId, TalsariaMsgType type) {
			this.cmdId = cmdId;
			this.type = type;
		}

		public int getCmdId() { return cmdId; }
		public TalsariaMsgType getType() { return type; }
		public Comparable<?> getKey() { return seq; }
		public boolean isSuccess() { return status == 0; }

		public ByteBuffer toByteBuffer() {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			// The length field counts the 16 header bytes plus the body, e.g. "split" gives 21.
			return ByteBuffer.allocate(16 + body.length).putInt(16 + body.length).putInt(cmdId).putInt(seq).putInt(status).put(body);
		}

		public void fromByteBuffer(ByteBuffer buffer) {
			// The 16 header bytes come off the length to size the body; the command id is skipped
			// because the class fixes it.
			byte[] body = new byte[buffer.getInt() - 16];
			buffer.getInt();
			seq = buffer.getInt();
			status = buffer.getInt();
			buffer.get(body);
			text = new String(body, StandardCharsets.UTF_8);
		}

		/**
		 * Flips the unflipped package and copies up to its limit, giving exactly the bytes a peer
		 * would send, e.g. 21 for "split".
		 */
		byte[] bytes() {
			ByteBuffer buffer = toByteBuffer();
			buffer.flip();
			return Arrays.copyOf(buffer.array(), buffer.limit());
		}

		/**
		 * Returns this, so a test can build and send a message in one expression.
		 */
		Msg with(int seq, String text) {
			this.seq = seq;
			this.text = text;
			return this;
		}
	}

	/**
	 * Each interface only carries the msgType constant for one message class below.
	 */
	public interface ILoginResp { TalsariaMsgType msgType = TalsariaMsgType.LOGIN_RESP; }
	public interface ILogout { TalsariaMsgType msgType = TalsariaMsgType.LOGOUT; }
	public interface ISubmit { TalsariaMsgType msgType = TalsariaMsgType.SUBMIT; }
	public interface ISubmitResp { TalsariaMsgType msgType = TalsariaMsgType.SUBMIT_RESP; }
	public interface IDeliver { TalsariaMsgType msgType = TalsariaMsgType.DELIVER; }
	public interface IDeliverResp { TalsariaMsgType msgType = TalsariaMsgType.DELIVER_RESP; }
	public interface IReport { TalsariaMsgType msgType = TalsariaMsgType.REPORT; }
	public interface IReportResp { TalsariaMsgType msgType = TalsariaMsgType.REPORT_RESP; }
	public interface IActiveTest { TalsariaMsgType msgType = TalsariaMsgType.ACTIVE_TEST; }
	public interface IActiveTestResp { TalsariaMsgType msgType = TalsariaMsgType.ACTIVE_TEST_RESP; }

	/** text is "username password loginType". */
	public static class Login extends Msg implements IBaseLogin {
		/**
		 * volatile, so a value set on the server handler's thread is seen by whichever thread
		 * later calls isSuccess.
		 */
		volatile boolean success;
		/**
		 * Starts as "  MoMt" so all three parts exist: it splits into "", "" and "MoMt", and
		 * setUsername("sp") turns it into "sp  MoMt".
		 */
		public Login() { super(0x1, TalsariaMsgType.LOGIN); text = "  MoMt"; }
		/**
		 * The -1 limit keeps empty fields; there is no bounds check, so the text must keep three
		 * space-separated parts, which the constructor and parts provide.
		 */
		private String part(int i) { return text.split(" ", -1)[i]; }
		private void parts(String username, String password, Object loginType) { text = username + " " + password + " " + loginType; }
		public String getUsername() { return part(0); }
		public void setUsername(String username) { parts(username, part(1), part(2)); }
		public String getPassword() { return part(1); }
		public void setPassword(String password) { parts(part(0), password, part(2)); }
		public LoginType getLoginType() { return LoginType.valueOf(part(2)); }
		public void setLoginType(LoginType loginType) { parts(part(0), part(1), loginType); }
		public boolean isSuccess() { return success; }
	}
	public static class LoginResp extends Msg implements ILoginResp { public LoginResp() { super(0x80000001, TalsariaMsgType.LOGIN_RESP); } }
	public static class Logout extends Msg implements ILogout { public Logout() { super(0x2, TalsariaMsgType.LOGOUT); } }
	public static class Submit extends Msg implements ISubmit { public Submit() { super(0x4, TalsariaMsgType.SUBMIT); } }
	public static class SubmitResp extends Msg implements ISubmitResp { public SubmitResp() { super(0x80000004, TalsariaMsgType.SUBMIT_RESP); } }
	public static class Deliver extends Msg implements IDeliver { public Deliver() { super(0x5, TalsariaMsgType.DELIVER); } }
	public static class DeliverResp extends Msg implements IDeliverResp { public DeliverResp() { super(0x80000005, TalsariaMsgType.DELIVER_RESP); } }
	public static class Report extends Msg implements IReport { public Report() { super(0x6, TalsariaMsgType.REPORT); } }
	public static class ReportResp extends Msg implements IReportResp { public ReportResp() { super(0x80000006, TalsariaMsgType.REPORT_RESP); } }
	public static class ActiveTest extends Msg implements IActiveTest { public ActiveTest() { super(0x8, TalsariaMsgType.ACTIVE_TEST); } }
	public static class ActiveTestResp extends Msg implements IActiveTestResp { public ActiveTestResp() { super(0x80000008, TalsariaMsgType.ACTIVE_TEST_RESP); } }

	/**
	 * List.of is immutable; open hands each Sender its own ArrayList copy.
	 */
	static final List<Class<? extends IDataPackageExtend>> PROTOCOL = List.of(Login.class, LoginResp.class, Logout.class,
			Submit.class, SubmitResp.class, Deliver.class, DeliverResp.class, Report.class, ReportResp.class,
			ActiveTest.class, ActiveTestResp.class);

	/**
	 * Removes by class equality and ignores classes not in PROTOCOL, e.g.
	 * protocolWithout(ActiveTest.class, Logout.class) leaves nine classes.
	 */
	static List<Class<? extends IDataPackageExtend>> protocolWithout(Class<?>... left) {
		List<Class<? extends IDataPackageExtend>> list = new ArrayList<Class<? extends IDataPackageExtend>>(PROTOCOL);
		list.removeAll(Arrays.asList(left));
		return list;
	}

	/** The IReciever of a Sender: records each call; sendFailed answers resendOnFailure. */
	static class Recorder extends RecieverAdapter {
		/**
		 * Callbacks arrive on the Sender's threads while the test reads, hence the blocking
		 * queues, the copy-on-write list and the volatile flag.
		 */
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		final BlockingQueue<Throwable> exceptions = new LinkedBlockingQueue<Throwable>();
		final List<IDataPackageExtend> leftovers = new CopyOnWriteArrayList<IDataPackageExtend>();
		volatile boolean resendOnFailure;

		public boolean sendFailed(IDataPackageExtend msg, IDataPackageExtend resp, FailedReason reason) {
			// Records one line per failure, with null for a missing message or response, e.g.
			// "sendFailed SUBMIT 5 SUBMIT_RESP WrongResp"; the boolean returned is
			// resendOnFailure, which tests set to true to ask for a resend.
			calls.add("sendFailed " + (msg == null ? null : msg.getType() + " " + msg.getKey()) + " " + (resp == null ? null : resp.getType()) + " " + reason);
			return resendOnFailure;
		}
		public void controlWindowTimeOut(IDataPackageExtend msg) { calls.add("timeOut " + msg.getKey()); }
		public void controlWindowTimeOutResendFailed(IDataPackageExtend msg) { calls.add("resendFailed " + msg.getKey()); }
		public void exceptionCaught(IoSession session, Throwable cause) { exceptions.add(cause); }
		/**
		 * Keeps every message still in the window when a session closes, taken from the values of
		 * the key-to-message map.
		 */
		public void afterSessionClose(Map<Comparable<?>, IDataPackageExtend> map) { leftovers.addAll(map.values()); }
	}

	/** Records each message of its type and answers it with respClass, with the next status of statuses (0 once they run out). */
	static class Answer extends AbstractBaseMsgHandler<Msg> {
		final TalsariaMsgType type;
		/**
		 * null leaves every request unanswered, which the timeout and leftover tests rely on.
		 */
		final Class<? extends Msg> respClass;
		final BlockingQueue<Msg> received = new LinkedBlockingQueue<Msg>();
		/**
		 * Statuses for successive responses, e.g. Answer(SUBMIT, SubmitResp.class, 1) answers the
		 * first SUBMIT with status 1 and every later one with 0.
		 */
		final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();

		Answer(TalsariaMsgType type, Class<? extends Msg> respClass, Integer... statuses) {
			this.type = type;
			this.respClass = respClass;
			this.statuses.addAll(Arrays.asList(statuses));
		}

		public TalsariaMsgType getType() { return type; }

		/**
		 * Passes the decoded message on unchanged, cast to Msg.
		 */
		public Msg beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) { return (Msg) msg; }

		/**
		 * Records the message before answering, so a test polling received sees it even when no
		 * response is written.
		 */
		public void afterExecute(IoSession session, Object obj) {
			Msg msg = (Msg) obj;
			received.add(msg);
			if (respClass != null) {
				session.write(answer(msg, respClass, statuses.isEmpty() ? 0 : statuses.poll()));
			}
		}
	}

	/**
	 * Builds the response through the public no-arg constructor and copies seq so it lands on the
	 * request's key; any reflection failure becomes an unchecked IllegalStateException, so
	 * handlers need no throws clause.
	 */
	static Msg answer(Msg request, Class<? extends Msg> respClass, int status) {
		try {
			Msg resp = respClass.getDeclaredConstructor().newInstance();
			resp.seq = request.seq;
			resp.status = status;
			return resp;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The server's login check: password "pw" is accepted; answers LOGIN_RESP unless silent. */
	static class PasswordLogin extends BaseLoginHandler {
		/**
		 * Counts every login handled, refused ones too, so a test can wait until both an accepted
		 * and a refused login were seen.
		 */
		final AtomicInteger logins = new AtomicInteger();
		/**
		 * When true, no LOGIN_RESP is written and the client stays unconnected.
		 */
		final boolean silent;

		PasswordLogin(boolean silent) { this.silent = silent; }

		public void afterExecute(IoSession session, Object obj) {
			Login login = (Login) obj;
			logins.incrementAndGet();
			// Only "pw" is accepted, and success is set before any response is written.
			login.success = "pw".equals(login.getPassword());
			if (!silent) {
				session.write(answer(login, LoginResp.class, login.success ? 0 : 1));
			}
		}
	}

	/**
	 * Senders opened by this test instance, closed in order by closeSenders.
	 */
	private final List<Sender> opened = new ArrayList<Sender>();

	@AfterEach
	void closeSenders() {
		for (Sender sender : opened) {
			sender.close();
		}
	}

	/**
	 * Lets the system choose a free port, then closes the probe so a Sender can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	static GlobalConfig serverConfig(int port, LoginType portType) throws Exception {
		GlobalConfig config = new GlobalConfig();
		config.setConfigType(ConfigType.SERVER);
		config.addServerConfig(new ServerConfig("127.0.0.1", port, portType));
		return config;
	}

	/** connections: pairs of LoginType and count. */
	static GlobalConfig clientConfig(int port, String username, String password, Object... connections) {
		GlobalConfig config = new GlobalConfig();
		config.setConfigType(ConfigType.CLIENT);
		ClientConfig clientConfig = new ClientConfig("127.0.0.1", port, username, password);
		// Reads the connection arguments two at a time, e.g. (Mo, 1, Mt, 2) configures one Mo and
		// two Mt connections; an odd count or wrong types fail with an exception.
		for (int i = 0; i < connections.length; i += 2) {
			clientConfig.configConnectionNum((LoginType) connections[i], (Integer) connections[i + 1]);
		}
		config.setClientConfig(clientConfig);
		return config;
	}

	/**
	 * Message list, reciever and handlers are all set before open(), and the Sender is recorded
	 * before it opens, so it is closed after the test even if opening throws.
	 */
	Sender open(GlobalConfig config, Recorder recorder, List<Class<? extends IDataPackageExtend>> protocol,
			AbstractBaseMsgHandler<?>... handlers) {
		Sender sender = new Sender(config);
		sender.setMsgList(new ArrayList<Class<? extends IDataPackageExtend>>(protocol));
		sender.setReciever(recorder);
		for (AbstractBaseMsgHandler<?> handler : handlers) {
			sender.addHandler(handler);
		}
		opened.add(sender);
		sender.open();
		return sender;
	}

	/** A SERVER Sender with the password login and a SUBMIT handler that answers. */
	Sender openServer(int port, Answer submits) throws Exception {
		return open(serverConfig(port, LoginType.MoMt), new Recorder(), PROTOCOL, new PasswordLogin(false), submits);
	}

	/**
	 * Fails the test unless isConnect turns true within 3 seconds.
	 */
	Sender loggedIn(GlobalConfig config, Recorder recorder, AbstractBaseMsgHandler<?>... handlers) throws InterruptedException {
		Sender sender = open(config, recorder, PROTOCOL, handlers);
		await("login", sender::isConnect, 3000);
		return sender;
	}

	/**
	 * Drops the Sender from opened first, so closeSenders does not close it again.
	 */
	void close(Sender sender) {
		opened.remove(sender);
		sender.close();
	}

	static void awaitSessions(Sender sender, int count) throws InterruptedException {
		await(count + " sessions", () -> sender.getAllSesseionAttributes().size() == count, 5000);
	}

	/**
	 * Checks the condition before the deadline, so one that is already true passes at once;
	 * otherwise polls every 20 ms and fails the test, naming what it waited for, once millis have
	 * passed.
	 */
	static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for: " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Sums the control-window counts over all sessions; 0 means no sent request is still held in
	 * any window.
	 */
	static int windowed(Sender sender) {
		int count = 0;
		for (SessionAttributes attributes : sender.getAllSesseionAttributes().values()) {
			count += attributes.getControlWindow().getCount();
		}
		return count;
	}
}
