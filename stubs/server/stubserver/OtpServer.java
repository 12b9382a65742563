// Stand-in for the OTP server: the socket protocol of MiraeOtpClient.sendRequest (DH exchange, one encrypted request and answer).
package stubserver;

import com.alnolia.otp.Otp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import util.HexUtil;

/**
 * Each packet is a 4-byte big-endian length and that many bytes. The server sends its DH public value, reads the
 * client's, then reads one request (94-byte header + data, encrypted with the session key) and answers with the
 * request's header (data length at 0..4, result code at 61..67) and the answer data, encrypted the same way.
 * Requests: CM008 registration (data: ID padded to 32 bytes, then the passcode, padded to 42), answered with new
 * OTP data; CM001, CM002, CM005, CM006 answer the OTP data last issued to the device (customer code at 80..84,
 * phone at 10..20); CM003 releases it.
 */
final class OtpServer implements Runnable {

	static final SecureRandom RANDOM = new SecureRandom();

	final ServerSocket server;

	OtpServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	int port() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = server.accept();
				StubServers.daemon(() -> serve(socket)).start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Otp otp = new Otp();
			byte[] pub = new byte[256];
			send(out, pub, otp.dhGen(null, pub));
			otp.dhGen(receive(in), pub);

			byte[] enc = receive(in);
			byte[] request = new byte[enc.length];
			otp.sChDec(enc, enc.length, request);
			byte[] data = Arrays.copyOfRange(request, 94, 94 + HexUtil.readLength(request, 0));
			String[] answer = answer(new String(request, 4, 5), new String(request, 80, 4),
					new String(request, 10, 10).trim(), data);

			byte[] body = answer[1].getBytes("EUC-KR");
			byte[] response = new byte[94 + body.length];
			System.arraycopy(request, 0, response, 0, 94);
			HexUtil.writeLength(response, 0, body.length);
			HexUtil.copyBytes(response, 61, answer[0].getBytes(), 6);
			System.arraycopy(body, 0, response, 94, body.length);
			byte[] sealed = new byte[(response.length / 16) * 16 + 16];
			send(out, sealed, otp.sChEnc(response, response.length, sealed));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Result code and answer data (OTP data, or the error text) for one request. */
	static String[] answer(String request, String customer, String phone, byte[] data) throws IOException {
		String device = customer + "|" + phone;
		if (!StubServers.customers().containsKey(customer)) {
			return new String[] { "SE4002", "Unknown customer code " + customer };
		}
		switch (request) {
		case "CM008":
			String id = new String(data, 0, 32).trim();
			String passcode = new String(data, 32, data.length - 32).trim();
			String[] record = StubServers.registrations.get(customer + "|" + id);
			if (record == null) {
				return new String[] { "SE3001", "Unknown ID " + id };
			}
			if (!record[2].equals(passcode)) {
				return new String[] { "SE3005", "Wrong passcode for " + id };
			}
			String otpData = newOtpData(record.length > 3 ? record[3] : "0");
			StubServers.issued.put(customer + "|" + id, otpData);
			StubServers.devices.put(device, id);
			return new String[] { "PB0000", otpData };
		case "CM001":
		case "CM002":
		case "CM005":
		case "CM006":
		case "CM003":
			String owner = StubServers.devices.get(device);
			if (owner == null) {
				return new String[] { "SE1004", "No OTP issued to this device" };
			}
			if (request.equals("CM003")) {
				StubServers.devices.remove(device);
				StubServers.issued.remove(customer + "|" + owner);
				return new String[] { "PB0000", "" };
			}
			return new String[] { "PB0000", StubServers.issued.get(customer + "|" + owner) };
		default:
			return new String[] { "GE1001", "Unknown request " + request };
		}
	}

	/**
	 * OTP data as OtpDataManager.saveOtpData parses it: 40 hex key, 12 serial, 2 OTP window code (0 = 60 s, 1 = 30 s,
	 * 2 = 15 s), 2 reserved, 2 PIN lock count, 8 expiry date yyyyMMdd.
	 */
	static String newOtpData(String window) {
		byte[] key = new byte[20];
		RANDOM.nextBytes(key);
		String serial = String.format("MS%010d", (RANDOM.nextLong() >>> 1) % 10000000000L);
		String expiry = LocalDate.now().plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		return HexUtil.toHex(key) + serial + String.format("%2s", window) + "00" + "05" + expiry;
	}

	static void send(OutputStream out, byte[] bytes, int length) throws IOException {
		out.write(ByteBuffer.allocate(4 + length).putInt(length).put(bytes, 0, length).array());
		out.flush();
	}

	static byte[] receive(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
}
