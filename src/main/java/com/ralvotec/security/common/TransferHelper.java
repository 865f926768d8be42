/*
 * Asks a remote service whether a URL is malicious or phishing, and turns the reply into a
 * one-byte verdict. The query is three newline-separated lines: the query type, the URL and a
 * version string. It goes by UDP first, then TCP, then HTTP, trying the next transport whenever
 * the previous reply is empty or "exception". A four-line reply is read this way: the first two
 * lines are numbers matched bitwise against the stored parental version, and the third line counts
 * as phishing when it is positive.
 */
package com.ralvotec.security.common;

import android.content.Context;
import android.text.TextUtils;

import com.ralvotec.security.R;
import com.ralvotec.security.model.ParentalVersionKey;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class TransferHelper {

	/**
	 * Parses the third reply line as an int. Empty text, non-numeric text or a value out of int
	 * range counts as not phishing, so "0" gives false and "2" gives true.
	 */
	private static boolean isAntiPhishing(String[] values) {
		String strURLParams = values[2];
		if(!TextUtils.isEmpty(strURLParams)){
			try{
				long urlParams = Integer.valueOf(strURLParams);
				if(urlParams > 0) return true;
			}catch (Exception exp) {}
		}
		return false;
	}
	
	/**
	 * Results: -2 when there is no connection, 127 when the last transport tried failed, 1 for
	 * malicious, 2 for phishing and 3 for clean for that query type. It returns -1 for a reply
	 * without exactly four lines, an unknown query type or a parse error.
	 */
	public static byte isMaliciousAddress(Context context, String strURL,
			byte bQueryType) {
		
		if (!StaticUtils.isPhoneConnected(context)) return (byte) -2;

		final String transferVersion = "1.05";

		StringBuffer sbQueryText = new StringBuffer();
		sbQueryText.append(String.valueOf(bQueryType));
		sbQueryText.append("\n");
		sbQueryText.append(strURL);
		sbQueryText.append("\n");
		sbQueryText.append(transferVersion);

		// The service's address is a setting: a preference of the same name overrides the string.
		ApplicationSettings settings = ApplicationSettings.getInstance();
		// Host, port and HTTP address each prefer a stored preference and otherwise use the app
		// string resource. Port text that is not a number throws NumberFormatException out of this
		// method.
		String host = settings.getPref(context, "urlcheck_host", context.getString(R.string.urlcheck_host));
		int port = Integer.parseInt(settings.getPref(context, "urlcheck_port", context.getString(R.string.urlcheck_port)));
		String url = settings.getPref(context, "urlcheck_url", context.getString(R.string.urlcheck_url));

		// The fallback chain: TCP runs only if UDP gave nothing or failed, and HTTP only if the
		// reply at that point is still empty or "exception".
		String strReply = isMaliciousAddressByUDP(sbQueryText.toString(), host, port);
		if(TextUtils.isEmpty(strReply)) strReply = isMaliciousAddressByTCP(sbQueryText.toString(), host, port); 
		else if(strReply.equalsIgnoreCase("exception" )) strReply = isMaliciousAddressByTCP(sbQueryText.toString(), host, port);
		
		if(TextUtils.isEmpty(strReply)) strReply = isMaliciousAddressByHTTP(sbQueryText.toString(), url);
		else if(strReply.equalsIgnoreCase("exception" )) strReply = isMaliciousAddressByHTTP(sbQueryText.toString(), url);

		// Seeing "exception" here means the last transport that ran failed. An empty reply skips
		// the block below and returns -1.
		if(strReply.equalsIgnoreCase("exception" )) return (byte) 127;

		try {
			if(!TextUtils.isEmpty(strReply)){
				// TCP and HTTP append "\n" to every line, and split drops trailing empty strings,
				// so "a\nb\nc\nd\n" still gives four values.
				String[] vals = strReply.split("\n");
		
				if (vals.length == 4) {
					// Type 3 checks malicious before phishing, so a URL that is both reports 1.
					if (bQueryType == 0x01) { // Malicious
						if (isPCMalicious(context, vals))
							return 0x01;
						else
							return 0x03;
					} else if (bQueryType == 0x02) { // Anti Phishing
						if (isAntiPhishing(vals))
							return 0x02;
						else
							return 0x03;
					} else if (bQueryType == 0x03) { // Web protection (Anti
						// Phishing + Malicious)
						if (isPCMalicious(context, vals))
							return 0x01;
						else if (isAntiPhishing(vals))
							return 0x02;
						else
							return 0x03;
					}
				}
				return -1;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Sends the query as the request body with a 45-second connect timeout and reads the whole
	 * response line by line, putting the newlines back. Any failure returns "exception", and a
	 * response with no lines returns an empty string.
	 */
	private static String isMaliciousAddressByHTTP(String strQuery, String address) {
		URLConnection urlConn = null;
		OutputStream out = null;
		DataInputStream in = null;

		String strResult = "";
		try {
			URL url = new URL(address);
			urlConn = url.openConnection();
			urlConn.setDoOutput(true);
            urlConn.setConnectTimeout(45*1000);
			out = urlConn.getOutputStream();
			out.write(strQuery.getBytes());
			out.flush();
			in = new DataInputStream(urlConn.getInputStream());
			StringBuffer strBuff = new StringBuffer();
			String strLine = "";
			while ((strLine = in.readLine()) != null) {
				strBuff.append(strLine);
				strBuff.append("\n");
			}
			in.close();
			out.close();
			strResult = strBuff.toString();

		} catch (MalformedURLException mue) {
			strResult = "exception";
			mue.printStackTrace();
		} catch (IOException io) {
			strResult = "exception";
			io.printStackTrace();
		} catch (Exception exp) {
			strResult = "exception";
			exp.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return strResult;
	}

	/**
	 * The 15-second timeout applies to each read. Reading goes on until the server closes the
	 * stream, so the server must close after replying or the read times out and the method returns
	 * "exception".
	 */
	private static String isMaliciousAddressByTCP(String strQuery, String host, int port) {
		Socket tcpSock = null;
		BufferedReader in = null;

		String strResult = "";
		try {
			tcpSock = new Socket(host, port);
			tcpSock.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(tcpSock.getInputStream()));
			OutputStream out = tcpSock.getOutputStream();
			out.write(strQuery.getBytes());
			out.flush();
			StringBuffer strBuff = new StringBuffer();
			String strLine = "";
			while ((strLine = in.readLine()) != null) {
				strBuff.append(strLine);
				strBuff.append("\n");
			}
			strResult = strBuff.toString();
			tcpSock.close();
			in.close();
		} catch (IOException io) {
			strResult = "exception";
			io.printStackTrace();
		} catch (Exception exp) {
			strResult = "exception";
			exp.printStackTrace();
		} finally {
			if (tcpSock != null && (tcpSock.isConnected())) {
				try {
					tcpSock.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return strResult;
	}

	/**
	 * Sends one datagram and waits up to 15 seconds for one reply of at most 1024 bytes. new
	 * String uses the whole buffer, and trim strips the zero bytes left unused after the reply
	 * along with surrounding whitespace. A timeout or any other error returns "exception", which
	 * moves the caller on to TCP.
	 */
	private static String isMaliciousAddressByUDP(String query, String host, int port) {

		DatagramSocket UDPSock = null;
		try {
			InetAddress inetAddress = InetAddress.getByName(host);
			UDPSock = new DatagramSocket();
			byte[] byteArrQuery = query.getBytes();

			DatagramPacket dSenderPacket = new DatagramPacket(
					byteArrQuery, byteArrQuery.length, inetAddress, port);
			UDPSock.send(dSenderPacket);
			UDPSock.setSoTimeout(15000);

			byte[] buffer = new byte[1024];
			DatagramPacket dReceivePacket = new DatagramPacket(buffer,buffer.length);
			String strResult = "";
			if (UDPSock.isBound()) {
				UDPSock.receive(dReceivePacket);
				strResult = new String(dReceivePacket.getData());
				UDPSock.disconnect();
			}
			return strResult.trim();
		} catch (Exception exp) {
			exp.printStackTrace();
			return "exception";
		} finally {
			if (UDPSock != null) UDPSock.close();
		}
	}

	/**
	 * ORs the first two reply lines into one mask. It answers false when that mask or the stored
	 * pcversion1 is 0, and otherwise true when they share a set bit. For example, "4" and "1" give
	 * 5: a stored 4 yields 5 & 4 = 4, so true, while a stored 2 yields 0, so false. Non-numeric
	 * lines throw, and isMaliciousAddress turns that into -1.
	 */
	private static boolean isPCMalicious(Context context,String[] versionInfo) {

		String malVer1 = versionInfo[0];
		String malVer2 = versionInfo[1];

		long mal2nit1ver = Long.valueOf(malVer1) | Long.valueOf(malVer2);
		if(mal2nit1ver == 0) return false;
		long pcver1 = SITGlobalSettings.getParentalVersion(context, ParentalVersionKey.pcversion1);
		if(pcver1 == 0) return false;
		return (pcver1 & mal2nit1ver) > 0;

	}

}
