/*
 * Builds a fixed 94-byte request header plus a data section, sends it to a server over a socket
 * and returns the server's reply in the same header-plus-data layout. sendRequest first reads a
 * length-prefixed packet, hands it to Otp.dhGen and sends back the resulting length-prefixed
 * packet. It then sends the message encoded by sChEnc and decodes the reply with sChDec, all on
 * the same Otp instance. On any failure it returns the header with its data length set to zero and
 * a client error code at offset 61. OtpRequestTask runs one request type off the UI thread and
 * turns the reply into a Bundle for a callback.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;

import app.otp.BundleHandler;

import com.alnolia.otp.Otp;
import util.HexUtil;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Static helpers only; the one piece of shared state is serverHost, which sendRequest overwrites
 * on each call.
 */
public class MiraeOtpClient {

	/**
	 * Kept as a static field so the UnknownHostException handler can print the host that failed to
	 * resolve.
	 */
	public static String serverHost = "";

	/**
	 * Reads 4 bytes as a big-endian int, for example {0x00, 0x00, 0x01, 0x2C} gives 300. Any other
	 * array length returns -1, which readPacket then rejects as a negative length.
	 */
	public static int bytesToInt(byte[] bytes){
			int addr;

			/* length check */
			if ( bytes.length != 4 ) {
				return (-1); // invalid input length !!
			}

			// Masking with 0xFF stops a negative byte such as 0x80 from sign-extending into the
			// upper bits before each 8-bit shift.
			addr = 0x00;
			addr |= (0x000000FF & (int)bytes[0]);
			addr <<= 8;
			addr |= (0x000000FF & (int)bytes[1]);
			addr <<= 8;
			addr |= (0x000000FF & (int)bytes[2]);
			addr <<= 8;
			addr |= (0x000000FF & (int)bytes[3]);

			return (addr);
	}

	/**
	 * Blocks until exactly length bytes have arrived, because a single read on a socket may return
	 * fewer bytes than asked for. A length of 0 returns an empty array without reading.
	 */
	private static byte[] readPacket( InputStream in, int length ) throws IOException {
		if ( length < 0 ) {
			throw new IOException( "Invalid packet length: " + length );
		}
		// The starting capacity is capped at 4096, so a large length from the peer does not
		// allocate its full size before any data has arrived.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream( Math.min( length, 4096 ) );
		byte[] chunk = new byte[4096];
		int remaining = length;
		while ( remaining > 0 ) {
			int n = in.read( chunk, 0, Math.min( remaining, chunk.length ) );
			// EOFException is an IOException, so a connection that closes mid-packet ends up in
			// sendRequest's IOException handler and yields CE1001.
			if ( n < 0 ) {
				throw new EOFException( "Connection closed before packet was complete" );
			}
			buffer.write( chunk, 0, n );
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * Big-endian inverse of bytesToInt, for example 300 gives {0x00, 0x00, 0x01, 0x2C}. It is used
	 * for the 4-byte length prefix written before each outgoing packet.
	 */
	public static byte[] intToBytes( int value ){ // int를 4바이트로 변환

		byte[] ret = new byte[4];

		ret[0] = (byte)(value >> 24);
		ret[1] = (byte)(value >> 16);
		ret[2] = (byte)(value >> 8);
		ret[3] = (byte)(value);

		return ret;
	}

	/**
	 * Returns either the decoded server reply or the 94-byte local header (retMsg) carrying CE1001
	 * or CE2001 at offset 61, so callers can always read a header. params must not be null,
	 * because CUSTOMER_CODE is read from it unconditionally.
	 */
	public static byte[] sendRequest( String requestCode, byte[] data, Bundle params ) {

		Socket socket = null;
		OutputStream out = null;
		InputStream in = null;


		// The header takes bytes 0 to 93 and the payload starts at 94, so a 4-byte PIN gives
		// totalSize 98.
		int totalSize = data.length + 94;

		byte[] btMsg = new byte[totalSize];

		// Filling with 0x20 space-pads every field that a later copy leaves short, including the
		// gaps at 20 to 23 and 84 to 93.
		for ( int i = 0; i < totalSize; i++ ) {
			btMsg[i] = 0x20;
		}


		// Message Size
		HexUtil.writeLength( btMsg, 0, data.length );
		// 전송 명령어
		HexUtil.copyBytes( btMsg, 4, requestCode.getBytes(), 5 );

		// RQID
		HexUtil.copyBytes( btMsg, 9, "1".getBytes(), 1 );

		// Fills bytes 10 to 19. Byte 24 is the next field, so the four bytes after the phone
		// number stay as spaces.
		HexUtil.copyBytes( btMsg, 10, OtpDataManager.getPhoneNumber().getBytes(), 10 ); //송신자단말전화번호

		HexUtil.copyBytes( btMsg, 24, "MSA".getBytes(), 3 ); //고객사ID

		String model = Build.MODEL;

		int modelLength = 0;
		// Caps the copy at 15 characters so the model name stays inside bytes 27 to 41 and does
		// not run into the field at 42.
		if ( model.length() > 15 ) { modelLength = 15; } else { modelLength = model.length(); }

		HexUtil.copyBytes( btMsg, 27, model.getBytes(), modelLength ); //모델명

		HexUtil.copyBytes( btMsg, 42, "010001".getBytes(), 6 );
		HexUtil.copyBytes( btMsg, 48, "6802011212121".getBytes(), 13 ); //UUID

		HexUtil.copyBytes( btMsg, 61, "PB0000".getBytes(), 6 );

		// The pattern yields 12 characters, so the first six (yyMMdd) go to offset 67 and the
		// remaining six (HHmmss) go to offset 73.
		String dateTime = (DateFormat.format("yyMMddHHmmss", System.currentTimeMillis())).toString();

		HexUtil.copyBytes( btMsg, 67, dateTime.substring(0, 6).getBytes(), 6 );	// date
		HexUtil.copyBytes( btMsg, 73, dateTime.substring(6).getBytes(), 6 ); // time

		// parameter bundle에서 customer code 추출
		HexUtil.copyBytes( btMsg, 79, "1".getBytes(), 1 );
		// Falls back to a fixed default when the caller's Bundle has no CUSTOMER_CODE; only the
		// first 4 bytes are copied to offset 80.
		String customerCode = params.getString("CUSTOMER_CODE");
		if ( customerCode == null ) {
			customerCode = "0023";
		}
		HexUtil.copyBytes( btMsg, 80, customerCode.getBytes(), 4 );

		// 메시지 데이터
		HexUtil.copyBytes( btMsg, 94, data, data.length );

		// Error reply template: a copy of the request header, so it already holds "PB0000" at
		// offset 61 until an error code overwrites it.
		byte[] retMsg = new byte[94];

		// 헤더만 복사
		System.arraycopy( btMsg, 0, retMsg, 0, 94 );

		// A zero length makes callers slice an empty data section from the error header instead of
		// reading past its 94 bytes.
		HexUtil.writeLength( retMsg, 0, 0 ); // data length 0으로 설정

		// Without a mobile or Wi-Fi connection the socket is never opened and CE1001 is returned
		// immediately.
		if ( isNetworkAvailable() == false ) {
			HexUtil.copyBytes( retMsg, 61, "CE1001".getBytes(), 6 );
			return retMsg;
		}

		// 정상 수신 시 복호화된 응답, 그 외에는 오류 코드가 담긴 헤더
		byte[] result = retMsg;

		try {
			// OTP server address handed out by the gateway (CustomerImageCallback)
			serverHost = AppConfig.serverIp;
			InetSocketAddress sock_addr = new InetSocketAddress(serverHost, AppConfig.serverPort);

			socket = new Socket();
			// Connect and read timeouts are both 10 seconds, so a stalled server makes readPacket
			// throw SocketTimeoutException, which is mapped to CE1001.
			socket.connect(sock_addr, 10*1000);

			socket.setSoTimeout(10*1000);

			out = socket.getOutputStream();
			in = socket.getInputStream();

			/******************** DH key생성을 위해 g ^ a mod p 전송받아 저장 ***********************/
			byte[] dhPacketByte = readPacket(in, 4);
			// The peer sends a 4-byte big-endian length before each packet, and this same framing
			// is used in both directions.
			int dhPacketLen = bytesToInt(dhPacketByte);

			byte[] dh_packet = readPacket(in, dhPacketLen);


			byte[] dh_encMsg = new byte[256];

			/*********************** step3: g ^ b mod p 전송 ***********************/
			Otp pOtp = new Otp();

			// dhGen fills dh_encMsg from the received packet and returns how many bytes to send.
			// The 256-byte buffer is the most it can hold.
			int dhSessionKey3Size = pOtp.dhGen(dh_packet, dh_encMsg);

			/**
			 *	DH세션키 교환수신한 g^a값
			 *	g^a로부터 그룹키 생성을 위해 g^b값 발송
			 */
			BufferedOutputStream bos = new BufferedOutputStream( out );

			// The length prefix and the packet are written to the buffer and flushed together,
			// matching the framing that readPacket expects.
			bos.write(intToBytes(dhSessionKey3Size));	// packet size
			bos.write(dh_encMsg, 0, dhSessionKey3Size);			// packet data
			bos.flush();


			// XECM 메시지 전송
			byte[] enc = new byte[(totalSize / 16) * 16 + 16];
			// The output buffer is totalSize rounded down to a multiple of 16, plus 16: 98 becomes
			// 96 + 16 = 112, and 96 also becomes 112. sChEnc returns how many of those bytes are
			// actually sent.
			int encSize = pOtp.sChEnc( btMsg, totalSize,  enc );

			/*****************************
			 *	enc에 암호화된 송신String이 채워진다.  
			 ******************************/
			
			bos.write(intToBytes(encSize));	// packet size
			bos.write(enc, 0, encSize);			// packet data
			bos.flush();


			/************** XECM 메시지 결과 수신 **************/
						
			dhPacketByte = readPacket(in, 4);
			int packetLen = bytesToInt(dhPacketByte);

			// The reply uses the same 4-byte length framing, and the decode buffer matches its
			// full length.
			byte[] receiveEncData = readPacket(in, packetLen);

			// receiveEncData ==> decData에 저장될 
			byte[] dec = new byte[receiveEncData.length];
			pOtp.sChDec(receiveEncData, receiveEncData.length, dec);


			// A reply shorter than 95 bytes cannot hold the 94-byte header plus any data. It is
			// reported as CE2001 and the decoded bytes are discarded.
			if ( packetLen < 95 ) {
					HexUtil.copyBytes( retMsg, 61, "CE2001".getBytes(), 6 );
			} else {
					result = dec;
			}

		} catch (UnknownHostException uhe) {
			// Every handled failure only stamps CE1001 into retMsg; result still points at retMsg,
			// so that header is what gets returned.
			uhe.printStackTrace();
			System.err.println("Don't know about host: " + serverHost + ".");
			HexUtil.copyBytes( retMsg, 61, "CE1001".getBytes(), 6 );
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			System.err.println("Timeout: " + ste.getMessage() );
			HexUtil.copyBytes( retMsg, 61, "CE1001".getBytes(), 6 );
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println("Connect: " + ioe.getMessage() );
			HexUtil.copyBytes( retMsg, 61, "CE1001".getBytes(), 6 );
		} catch (ArrayIndexOutOfBoundsException ae) {
			ae.printStackTrace();
			System.err.println("Connect: " + ae.getMessage() );
			HexUtil.copyBytes( retMsg, 61, "CE1001".getBytes(), 6 );
		} finally {
			// Closes the output stream, then the input stream, then the socket, whichever of them
			// were opened before any failure.
			try {
				if (out != null ) out.close();
				if (in != null ) in.close();
				if (socket != null ) socket.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				HexUtil.copyBytes( retMsg, 61, "CE1001".getBytes(), 6 );
				return retMsg;
			}
		}

		// Returns the decoded reply only when the reply was long enough; otherwise it returns the
		// error header.
		return result;
	}

	/****************************************
	 *
	 *			OTP Client Task
	 *
	 ****************************************/
	public static class OtpRequestTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Selects the command: 1, 2, 3, 5, 6, 7 and 8 map to CM001 through CM008. Any other value
		 * sends nothing.
		 */
		public int requestType;
		public BundleHandler callback;
		public Bundle params;
		/**
		 * Written in doInBackground and read in onPostExecute. It stays null for an unmatched
		 * requestType or when an exception is thrown before the Bundle is created.
		 */
		public Bundle retBundle;

		public OtpRequestTask( int requestType, Bundle params, BundleHandler callback ) {
			this.requestType = requestType;
			this.params = params;
			this.callback = callback;
		}

		@Override public void onPreExecute() {

		}

		/**
		 * Runs on a background thread because sendRequest blocks on network I/O for up to the
		 * socket timeouts.
		 */
		@Override public Boolean doInBackground(Void... voids) {

			switch( requestType) {
				case 1:	// OTP 정보 요청
					try {

						String PIN = params.getString( "PIN" );

						// A missing PIN makes getBytes throw NullPointerException, which the catch
						// below swallows, leaving retBundle null.
						byte[] resMsg = MiraeOtpClient.sendRequest( "CM001", PIN.getBytes(), this.params );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						// The data length comes from the reply's own header, so a CE1001 or CE2001
						// error header yields an empty data section.
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						// The header is decoded with the platform default charset and the data
						// section with EUC-KR. Only the header's ASCII result code at 61 to 66 is
						// used.
						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );

						// TRCD
						String trcd = headerString.substring( 61, 67 );
						// RES_CODE is set on every path that reaches this point, so the callback
						// can branch on it before looking for other keys.
						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						// "PB0000" is the only code treated as success; a successful reply carries
						// its data section as OTP_DATA.
						if ( trcd.compareTo( "PB0000" ) == 0 ) {
							retBundle.putString( "PIN", PIN );
							retBundle.putString( "OTP_DATA", MessageString );
						} else {
							// CE1001 and CE2001 are produced locally by sendRequest, so they get a
							// fixed message asking the user to retry later, since their data
							// section is empty.
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}

					} catch (Exception e) {
						// Exceptions are only printed, and the task still reports whatever
						// retBundle holds at this point.
						e.printStackTrace();
					}
					break;
				case 2:	// PIN 변경
					try {

						String oldPIN = params.getString( "PIN" );
						String newPIN = params.getString( "NEW_PIN" );

						byte[] pin1 = oldPIN.getBytes();
						byte[] pin2 = newPIN.getBytes();
						// The old and new PINs are joined with no separator or length field, for
						// example "1234" and "5678" become "12345678".
						byte[] pinInfo = new byte[pin1.length+pin2.length];

						System.arraycopy( pin1, 0, pinInfo, 0, pin1.length );
						System.arraycopy( pin2, 0, pinInfo, pin1.length, pin2.length );

						byte[] resMsg = MiraeOtpClient.sendRequest( "CM002", pinInfo, this.params );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );

						String trcd = headerString.substring( 61, 67 );	// Result Code
						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						if ( trcd.compareTo( "PB0000" ) == 0) {
							retBundle.putString( "NEW_PIN", newPIN );
							retBundle.putString("OTP_DATA", MessageString);
						} else {
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:	// PIN 해제
					try {

						Bundle trBundle = this.params;

						// With empty data the request is the 94-byte header alone, with a data
						// length of 0.
						byte[] resMsg = MiraeOtpClient.sendRequest( "CM003", new byte[0], trBundle );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );


						String trcd = headerString.substring( 61, 67 );
						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						if ( trcd.compareTo( "PB0000" ) == 0) {
							retBundle.putString("OTP_DATA", MessageString);
						} else {
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 5:	// 로컬 OTP DB 확인
					try {

						// This request reads its PIN from NEW_PIN, not PIN, and echoes it back
						// under NEW_PIN on success.
						String PIN = params.getString( "NEW_PIN" );

						byte[] resMsg = MiraeOtpClient.sendRequest( "CM005", PIN.getBytes(), this.params );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );


						String trcd = headerString.substring( 61, 67 );

						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						if ( trcd.compareTo( "PB0000" ) == 0) {
							retBundle.putString( "NEW_PIN", PIN );
							retBundle.putString("OTP_DATA", MessageString);
						} else {
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 6:	// 로컬 OTP CLEAR 확인 PIN
					try {

						// Same key choice as request 5: the PIN comes from NEW_PIN and is echoed
						// back under NEW_PIN.
						String PIN = params.getString( "NEW_PIN" );

						byte[] resMsg = MiraeOtpClient.sendRequest( "CM006", PIN.getBytes(), this.params );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );


						String trcd = headerString.substring( 61, 67 );

						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						if ( trcd.compareTo( "PB0000" ) == 0) {
							retBundle.putString( "NEW_PIN", PIN );
							retBundle.putString("OTP_DATA", MessageString);
						} else {
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 7:	// OTP 개설기관 정보 요청
					try {

						String custName = params.getString( "KEYWORD" );

						// The keyword is encoded as EUC-KR, so a Korean character takes two of the
						// 20 bytes.
						byte[] custName_byte = custName.getBytes( "EUC-KR" );
						// The field is fixed at 20 bytes, with a longer keyword cut off and a
						// shorter one padded with zero bytes rather than spaces.
						byte[] resReceiver = new byte[40/2];
						if ( (40/2) > custName_byte.length ) {
							System.arraycopy( custName_byte, 0, resReceiver, 0, custName_byte.length );
						} else {
							System.arraycopy( custName_byte, 0, resReceiver, 0, 40/2 );
						}

						Bundle trBundle = this.params;
						byte[] resMsg = MiraeOtpClient.sendRequest( "CM007", resReceiver, trBundle );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );


						String trcd = headerString.substring( 61, 67 );

						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						if ( trcd.compareTo( "PB0000" ) == 0) {
							// On success the data section is parsed into records; parseCompanyList
							// may return null, which is stored under COMPANY_LIST as is.
							ArrayList<Bundle> companyList = MiraeOtpClient.parseCompanyList(dataSection);
							retBundle.putParcelableArrayList( "COMPANY_LIST", companyList );
						} else {
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 8:	// 분실했을 경우
					try {

						String passvalue = params.getString( "PASSCODE" );

						byte[] passvalue_byte = passvalue.getBytes( "EUC-KR" );
						// The passcode field is fixed at 42 bytes and space-padded, for example a
						// 10-byte passcode is followed by 32 spaces.
						byte[] pass_Code = new byte[42];
						for ( int i = 0; i < 42; i++ ) {
							pass_Code[i] = 0x20;
						}
						if ( 42 > passvalue_byte.length ) {
							System.arraycopy( passvalue_byte, 0, pass_Code, 0, passvalue_byte.length );
						} else {
							System.arraycopy( passvalue_byte, 0, pass_Code, 0, 42 );
						}

						Bundle trBundle = this.params;

						byte[] resMsg = MiraeOtpClient.sendRequest( "CM008", pass_Code, trBundle );

						byte[] OtpProtocol = new byte[94];
						System.arraycopy( resMsg, 0, OtpProtocol, 0, 94 );
						int dataLength = HexUtil.readLength( OtpProtocol, 0 );
						byte[] dataSection = new byte[dataLength];
						System.arraycopy( resMsg, 94, dataSection, 0, dataLength );

						String headerString = new String( OtpProtocol );
						String MessageString = new String( dataSection, "EUC-KR" );

						String trcd = headerString.substring( 61, 67 );

						retBundle = new Bundle();
						retBundle.putString( "RES_CODE", trcd );
						if ( trcd.compareTo( "PB0000" ) == 0) {
							retBundle.putString( "OTP_DATA", MessageString );
						} else {
							if ( trcd.equals("CE1001") || trcd.equals("CE2001")) {
								retBundle.putString( "MESSAGE", "서버와 통신장애가 있습니다. 잠시 후 다시 시도해 주십시오." );
							}else{
								retBundle.putString( "MESSAGE", new String( dataSection, "EUC-KR" ) );
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			 // Always returns true; onPostExecute ignores the value and only forwards retBundle.
			 return true;
		}

		@Override public void onProgressUpdate(Void... progress) {
		}

		@Override public void onPostExecute(Boolean result) {
			// Runs on the UI thread and passes retBundle, possibly null, to the callback.
			if ( callback != null ) callback.handleBundle( retBundle );
		}
	}

	/**
	 * Returns true when either the mobile or the Wi-Fi network reports connected.
	 */
	public static boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager
				= (ConnectivityManager) OTPApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without a mobile network type can return null here, so only Wi-Fi is checked.
		if (mobile == null) {
				return wifi != null && wifi.isConnected();
		}
		return mobile.isConnected()||(wifi != null && wifi.isConnected());
	}

	/**
	 * Expects a 3-character record count followed by 43-byte records (code 3, name 20, IP 15, port
	 * 5). A count of "002" therefore needs 3 + 86 = 89 bytes.
	 */
	public static ArrayList<Bundle> parseCompanyList( byte[] dataSection ) {

		// An empty data section returns null rather than an empty list.
		if ( dataSection.length == 0 ) return null;

		ArrayList<Bundle> retList = null;

		try {
			retList = new ArrayList<Bundle>();
			String mSize = new String( dataSection, 0, 3, "EUC-KR" );
			int offset = 0;
			// trim allows space-padded counts such as " 2"; a non-numeric count throws, and the
			// catch below returns null.
			int msgCount = Integer.parseInt( mSize.trim() );

			offset += 3; // 3 : Length of mSize

			// Each field is decoded as EUC-KR and stripped of its padding. A section too short for
			// the stated count throws partway through the loop.
			for ( int i = 0; i < msgCount; i++ ) {

				Bundle bundle = new Bundle();

				String sCompanyCode = (new String( dataSection, offset, 3, "EUC-KR" )).trim();	// 3 : Length of COMPANY_CODE
				offset += 3;
				String sCompanyName = (new String( dataSection, offset, 20, "EUC-KR" )).trim();	// 20: Length of COMPANY_NAME
				offset += 20;
				String sIpAddr = (new String( dataSection, offset, 15, "EUC-KR" )).trim();		// 15: Length of IP_ADDRESS
				offset += 15;
				String sPort = (new String( dataSection, offset, 5, "EUC-KR" )).trim();			// 5 : Length of IP_PORT
				offset += 5;

				bundle.putString(  "COMPANY_CODE" , sCompanyCode );
				bundle.putString(  "COMPANY_NAME" , sCompanyName );
				bundle.putString(  "IP_ADDRESS"   , sIpAddr );
				bundle.putString(  "IP_PORT"      , sPort );

				retList.add( bundle );
			}

		} catch (Exception e) {
			// Any parse failure discards the records already read and returns null, so callers
			// never receive a partial list.
			e.printStackTrace();
			retList = null;
		}

		return retList;
	}
}
