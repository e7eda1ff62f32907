/*
 * Writes hand-built bytes from a plain Socket to a SERVER Sender to check how its decoder frames
 * packages. A package split across writes waits for its rest, and two packages in one write both
 * arrive. An unknown command id is reported and closes the session, and undecodable data that
 * grows past a limit closes it as well.
 */
package com.talsaria.socket;

import static com.talsaria.protocol.common.TalsariaMsgType.SUBMIT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsaria.protocol.common.LoginType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** Raw bytes from a plain socket to a SERVER Sender's decoder. */
class FramingTest extends Gateways {

	/**
	 * Waits up to 3 seconds for the peer to end the stream; a reset, raised as an IOException,
	 * counts as closed too.
	 */
	private static boolean closedByPeer(Socket socket) throws IOException {
		socket.setSoTimeout(3000);
		InputStream in = socket.getInputStream();
		try {
			return in.read() == -1;
		} catch (IOException reset) {
			return true;
		}
	}

	@Test
	void splitPackageWaitsForItsRestAndTwoPackagesInOneReadBothArrive() throws Exception {
		int port = freePort();
		Answer submits = new Answer(SUBMIT, null);
		openServer(port, submits);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			byte[] split = new Submit().with(1, "split").bytes();
			// Only the length field and 2 bytes of the command id go out first, so the decoder has
			// to keep them and wait for the rest.
			out.write(split, 0, 6);
			out.flush();
			// No SUBMIT within 300 ms shows the partial package was held, not decoded.
			assertNull(submits.received.poll(300, MILLISECONDS));
			out.write(split, 6, split.length - 6);
			assertEquals("split", submits.received.poll(3, SECONDS).text);

			byte[] first = new Submit().with(2, "first").bytes();
			byte[] second = new Submit().with(3, "second").bytes();
			// Both packages reach the server in one write and must come out as two messages, in
			// order.
			out.write(ByteBuffer.allocate(first.length + second.length).put(first).put(second).array());
			assertEquals("first", submits.received.poll(3, SECONDS).text);
			assertEquals("second", submits.received.poll(3, SECONDS).text);
		}
	}

	@Test
	void unknownCommandIdIsReportedAndOverLimitUndecodableDataClosesTheSession() throws Exception {
		int port = freePort();
		Recorder recorder = new Recorder();
		open(serverConfig(port, LoginType.MoMt), recorder, PROTOCOL, new PasswordLogin(false));
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A 12-byte package whose command id 0x77 belongs to no message class in PROTOCOL.
			socket.getOutputStream().write(ByteBuffer.allocate(12).putInt(12).putInt(0x77).putInt(1).array());
			Throwable reported = recorder.exceptions.poll(3, SECONDS);
			// The report names the id as cmd=77, the hex digits of 0x77.
			assertTrue(reported.getMessage().contains("cmd=77"), reported.getMessage());
			assertTrue(closedByPeer(socket));
		}

		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			// a length that never arrives: 50 KB are kept waiting, past 100 KB the session closes
			out.write(ByteBuffer.allocate(50 * 1024).putInt(Integer.MAX_VALUE).array());
			out.flush();
			Thread.sleep(300);
			assertTrue(recorder.exceptions.isEmpty());
			try {
				// Another 60 KB brings the waiting data to 110 KB, past the 100 KB at which the
				// session closes.
				out.write(new byte[60 * 1024]);
			} catch (IOException closedMeanwhile) {
				// the server may close before the last bytes are written
			}
			assertTrue(closedByPeer(socket));
			assertTrue(recorder.exceptions.poll(3, SECONDS).getMessage().contains("粘包"));
		}
	}
}
