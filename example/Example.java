// The library's example: it plays a gateway's caller with a small protocol of its own, starts a
// SERVER Sender and a CLIENT Sender on 127.0.0.1, sends each argument as a SUBMIT and has the
// server send one DELIVER back. Run it with the command in README.md.

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.base.IResp;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.Sender;
import com.talsaria.socket.command.SocketLogCmd;
import com.talsaria.socket.common.ClientConfig;
import com.talsaria.socket.common.ConfigType;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.RecieverAdapter;
import com.talsaria.socket.common.ServerConfig;
import com.talsaria.socket.handler.BaseDeliverHandler;
import com.talsaria.socket.handler.BaseDeliverRespHandler;
import com.talsaria.socket.handler.BaseLoginHandler;
import com.talsaria.socket.handler.BaseLoginRespHandler;
import com.talsaria.socket.handler.BaseSubmitHandler;
import com.talsaria.socket.handler.BaseSubmitRespHandler;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

/**
 * Plays both ends in one process: main builds a SERVER and a CLIENT Sender on one probed port,
 * gives both the same message list and their own handlers, opens the server first, and waits for
 * the client's login. It then sends and waits on a latch that the response handlers count down.
 */
public class Example {

	// ---- the protocol: length(4) cmd(4) seq(4) status(4) text(UTF-8) ----

	static abstract class Msg implements IDataPackageExtend, IResp {
		private final int cmdId;
		private final TalsariaMsgType type;
		/**
		 * seq is the key getKey returns, so a response that copies it is paired with its request.
		 */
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
		/**
		 * Status 0 means success; Login replaces this with its own flag.
		 */
		public boolean isSuccess() { return status == 0; }

		/**
		 * The length field counts the 16 header bytes plus the UTF-8 body bytes, e.g. text "hi"
		 * gives 18; the buffer comes back positioned at its end, unflipped, as IDataPackageExtend
		 * asks.
		 */
		public ByteBuffer toByteBuffer() {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			ByteBuffer buffer = ByteBuffer.allocate(16 + body.length);
			return buffer.putInt(16 + body.length).putInt(cmdId).putInt(seq).putInt(status).put(body);
		}

		public void fromByteBuffer(ByteBuffer buffer) {
			// The length read first sizes the body once the 16 header bytes are taken off, so
			// length 18 leaves a 2-byte body; the command id is read and dropped because the class
			// already fixes it.
			byte[] body = new byte[buffer.getInt() - 16];
			buffer.getInt();
			seq = buffer.getInt();
			status = buffer.getInt();
			buffer.get(body);
			text = new String(body, StandardCharsets.UTF_8);
		}

		public String toString() { return type + "[seq=" + seq + ", status=" + status + ", text=" + text + "]"; }
	}

	/**
	 * Each of these interfaces only carries a msgType constant, as IBaseLogin carries LOGIN; every
	 * message class below implements one of them.
	 */
	public interface ILoginResp { TalsariaMsgType msgType = TalsariaMsgType.LOGIN_RESP; }
	public interface ISubmit { TalsariaMsgType msgType = TalsariaMsgType.SUBMIT; }
	public interface ISubmitResp { TalsariaMsgType msgType = TalsariaMsgType.SUBMIT_RESP; }
	public interface IDeliver { TalsariaMsgType msgType = TalsariaMsgType.DELIVER; }
	public interface IDeliverResp { TalsariaMsgType msgType = TalsariaMsgType.DELIVER_RESP; }
	public interface IActiveTest { TalsariaMsgType msgType = TalsariaMsgType.ACTIVE_TEST; }
	public interface IActiveTestResp { TalsariaMsgType msgType = TalsariaMsgType.ACTIVE_TEST_RESP; }

	/** text is "username password loginType"; success is set by the server's login handler. */
	public static class Login extends Msg implements IBaseLogin {
		boolean success;
		public Login() { super(0x1, TalsariaMsgType.LOGIN); }
		/**
		 * The -1 limit keeps trailing empty fields and the length check gives "" for a missing
		 * one: text "" yields three empty parts, and setUsername("sp") then stores "sp  ", which
		 * splits into "sp", "" and "".
		 */
		private String part(int i) { String[] parts = text.split(" ", -1); return parts.length > i ? parts[i] : ""; }
		public String getUsername() { return part(0); }
		public void setUsername(String username) { text = username + " " + getPassword() + " " + part(2); }
		public String getPassword() { return part(1); }
		public void setPassword(String password) { text = getUsername() + " " + password + " " + part(2); }
		/**
		 * LoginType.valueOf throws IllegalArgumentException while the third part is empty or is
		 * not a LoginType name.
		 */
		public LoginType getLoginType() { return LoginType.valueOf(part(2)); }
		public void setLoginType(LoginType loginType) { text = getUsername() + " " + getPassword() + " " + loginType; }
		public boolean isSuccess() { return success; }
	}
	/**
	 * Each response's command id is its request's id with the high bit set, e.g. 0x4 and
	 * 0x80000004.
	 */
	public static class LoginResp extends Msg implements ILoginResp { public LoginResp() { super(0x80000001, TalsariaMsgType.LOGIN_RESP); } }
	public static class Submit extends Msg implements ISubmit { public Submit() { super(0x4, TalsariaMsgType.SUBMIT); } }
	public static class SubmitResp extends Msg implements ISubmitResp { public SubmitResp() { super(0x80000004, TalsariaMsgType.SUBMIT_RESP); } }
	public static class Deliver extends Msg implements IDeliver { public Deliver() { super(0x5, TalsariaMsgType.DELIVER); } }
	public static class DeliverResp extends Msg implements IDeliverResp { public DeliverResp() { super(0x80000005, TalsariaMsgType.DELIVER_RESP); } }
	public static class ActiveTest extends Msg implements IActiveTest { public ActiveTest() { super(0x8, TalsariaMsgType.ACTIVE_TEST); } }
	public static class ActiveTestResp extends Msg implements IActiveTestResp { public ActiveTestResp() { super(0x80000008, TalsariaMsgType.ACTIVE_TEST_RESP); } }

	/**
	 * Copying seq gives the response the request's key; status stays 0 unless the caller sets it.
	 */
	static Msg answer(Msg request, Msg resp) {
		resp.seq = request.seq;
		return resp;
	}

	/**
	 * Returns a fresh list on each call, so the two Senders never share one.
	 */
	static List<Class<? extends IDataPackageExtend>> protocol() {
		List<Class<? extends IDataPackageExtend>> list = new ArrayList<Class<? extends IDataPackageExtend>>();
		list.addAll(List.of(Login.class, LoginResp.class, Submit.class, SubmitResp.class, Deliver.class,
				DeliverResp.class, ActiveTest.class, ActiveTestResp.class));
		return list;
	}

	public static void main(String[] args) throws Exception {
		// Turns on debug output for the slf4j simple logger named socketLog.
		System.setProperty("org.slf4j.simpleLogger.log.socketLog", "debug");
		int port;
		// Port 0 lets the system pick a free port; leaving the try closes the probe before the
		// server binds that port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// One count for each SUBMIT_RESP the client gets and one for the DELIVER_RESP the server
		// gets, e.g. two arguments give 3.
		CountDownLatch answers = new CountDownLatch(args.length + 1);

		// ---- the server: checks the password, answers LOGIN and SUBMIT ----
		GlobalConfig serverConfig = new GlobalConfig();
		serverConfig.setConfigType(ConfigType.SERVER);
		serverConfig.setLogHeadstr("server");
		serverConfig.addServerConfig(new ServerConfig("127.0.0.1", port, LoginType.MoMt));
		Sender server = new Sender(serverConfig);
		server.setMsgList(protocol());
		server.setReciever(new RecieverAdapter());
		server.addHandler(new BaseLoginHandler() {
			public void afterExecute(IoSession session, Object obj) {
				Login login = (Login) obj;
				// Setting success before the write makes Login.isSuccess report the password
				// check; the LOGIN_RESP then carries status 0 for "secret" and 1 for anything
				// else.
				login.success = "secret".equals(login.getPassword());
				System.out.println("server received " + login + ", accepted: " + login.success);
				Msg resp = answer(login, new LoginResp());
				resp.status = login.success ? 0 : 1;
				session.write(resp);
			}
		});
		server.addHandler(new BaseSubmitHandler() {
			public void afterExecute(IoSession session, Object obj) {
				System.out.println("server received " + obj);
				session.write(answer((Msg) obj, new SubmitResp()));
			}
		});
		// The server's share of the latch: one count when the client's DELIVER_RESP arrives.
		server.addHandler(new BaseDeliverRespHandler() {
			public void afterExecute(IoSession session, Object obj) {
				System.out.println("server received " + obj);
				answers.countDown();
			}
		});

		// ---- the client: logs in as "sp", answers DELIVER ----
		GlobalConfig clientConfig = new GlobalConfig();
		clientConfig.setConfigType(ConfigType.CLIENT);
		clientConfig.setLogHeadstr("client");
		// Logs in as "sp" with "secret", the password the server's login handler accepts; the
		// single MoMt connection carries both directions.
		ClientConfig connection = new ClientConfig("127.0.0.1", port, "sp", "secret");
		connection.configConnectionNum(LoginType.MoMt, 1);
		clientConfig.setClientConfig(connection);
		Sender client = new Sender(clientConfig);
		client.setMsgList(protocol());
		client.setReciever(new RecieverAdapter());
		client.addHandler(new BaseLoginRespHandler() {
			public void afterExecute(IoSession session, Object obj) {
				System.out.println("client received " + obj);
			}
		});
		client.addHandler(new BaseSubmitRespHandler() {
			public void afterExecute(IoSession session, Object obj) {
				System.out.println("client received " + obj);
				answers.countDown();
			}
		});
		// Answers the DELIVER with a DELIVER_RESP of the same seq, which the server's DELIVER_RESP
		// handler counts.
		client.addHandler(new BaseDeliverHandler() {
			public void afterExecute(IoSession session, Object obj) {
				System.out.println("client received " + obj);
				session.write(answer((Msg) obj, new DeliverResp()));
			}
		});

		// as the host's console would: socketLog lines on
		new SocketLogCmd().execute("debug");

		server.open();
		client.open();
		// Polls isConnect every 100 ms for at most 50 rounds, about 5 seconds; a failed login is
		// only printed, and the sends still run.
		for (int i = 0; i < 50 && !client.isConnect(); i++) {
			Thread.sleep(100);
		}
		if (!client.isConnect()) {
			System.out.println("the client did not log in");
		}

		for (int i = 0; i < args.length; i++) {
			Submit submit = new Submit();
			// Sequence numbers 1 to n keep the submits' keys distinct in the client's window.
			submit.seq = i + 1;
			submit.text = args[i];
			System.out.println("client mtSend " + submit + ": " + client.mtSend(submit));
		}
		Deliver deliver = new Deliver();
		deliver.seq = 1000;
		deliver.text = "a reply to sp";
		// moSend addresses the client by the username it logged in with; the printed boolean is
		// moSend's result.
		System.out.println("server moSend " + deliver + ": " + server.moSend(deliver, "sp"));

		// all is false when some response has not come within 5 seconds.
		boolean all = answers.await(5, TimeUnit.SECONDS);
		Thread.sleep(200);
		System.out.println("all responses arrived: " + all);
		System.out.println("server statistics:" + server.getStatistics());
		System.out.println("client statistics:" + client.getStatistics());

		client.close();
		server.close();
	}
}
