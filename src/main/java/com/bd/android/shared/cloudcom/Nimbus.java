/*
 * Builds and reads the frames of a binary request protocol carried over HTTP POST. buildPacket
 * wraps a command and payload behind a fixed tag and little-endian header, and parseResponse reads
 * a little-endian length-prefixed reply into a JSONObject. sendBinaryRequest packs a raw request
 * and its chunks with packBinaryRequest and posts them to up to three servers, two attempts each.
 * It then splits the reply body with unpackChunks into one array per request. Headers come from
 * BdCloudComm and the server list from BdCloudCommSettings, and getAmTarget prefers the static
 * amTarget over a resource string.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lantavia.scanner.ResourceIds;
import com.bd.android.shared.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * This class contains the methods that are used to interact with Nimbus server.
 */
public class Nimbus {
	
	private static final String TAG = "Nimbus";
	/**
	 * Tag written first by buildPacket; its byte length is part of the computed packet size.
	 */
	private static final byte[] MAGIC = "FALX".getBytes();
	private static String amTarget;

	/** 
	 * This method builds an internal "packet". 
	 *  
	 * @param cmd 
	 * 		  the command code
	 * @param payload
	 * 		  request stream
	 */
	public static byte[] buildPacket(short cmd, byte[] payload) {
		// Header is tag, int, short, int, then the payload; for a 4-byte tag and a 10-byte payload
		// this gives 4 + 4 + 2 + 4 + 10 = 24 bytes.
		int size = MAGIC.length + (Integer.SIZE / 8) + (Short.SIZE / 8) + (Integer.SIZE / 8) + payload.length;
		byte[] buf = new byte[size];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		// Every int and short below is written low byte first.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(MAGIC);
		bb.putInt(0x00010000);
		bb.putShort(cmd);
		// The payload length lets a reader find where the payload ends.
		bb.putInt(payload.length);
		bb.put(payload);
		return buf;
	}

	/*
	 * Returns the "am" target for binary mode.
	 *  
	 * @param context
	 * 		  the context
	 */
	public static String getAmTarget(Context context) {
		// Falls back to the resource string while the static field is null; once assigned, that
		// value wins for every caller.
		return (amTarget == null) ? context.getString(ResourceIds.NIMBUS_AM_TARGET) : amTarget;
	}
	
	
	/**
	 * This method parses the response from Nimbus server to a JSONObject.
	 * 
	 * @param response
	 * 		  the server's response
	 */
	public static JSONObject parseResponse(byte[] response) {
		String respPayload;
		try {
			// Two 4-byte ints must be present before the payload; anything shorter yields null.
			if (response.length < 8) {
				return null;
			}

			// Read reply LITTLE_ENDIAN
			ByteBuffer bb = ByteBuffer.wrap(response);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// The first int is skipped and the second is the payload size, so the payload starts
			// at offset 8.
			bb.getInt();
			int payloadSize = bb.getInt();

			// A negative size or one larger than the bytes left returns null instead of letting
			// get throw; bytes past the payload are ignored.
			if (payloadSize < 0 || bb.remaining() < payloadSize)
				return null;

			byte[] resultBytes = new byte[payloadSize];
			bb.get(resultBytes);
			// Bytes are decoded with the platform default charset.
			respPayload = new String(resultBytes);
			return new JSONObject(respPayload);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Pack binary request - first chunk is rawRequest 
	 * 
	 * @param rawRequest the data written before the chunks, prefixed by its length as a short
	 * @param chunks the chunks, each prefixed by its length
	 * @return packed bytes
	 * @throws IOException
	 */
	public static byte[] packBinaryRequest(byte[] rawRequest, byte[][] chunks) throws IOException
	{
		// With no chunks the result is empty, with no header, even when rawRequest has data.
		if (chunks == null || chunks.length == 0)
			return new byte[0];

		// Two ints, a short and the raw bytes, plus 4 bytes per chunk prefix; raw of 6 bytes with
		// chunks of 3 and 5 gives 8 + 2 + 6 + 7 + 9 = 32.
		int lengthOfMsg = 4 * 2 + 2 + rawRequest.length; // total size of the message
		for (byte[] chunk : chunks) {
			lengthOfMsg += 4 + chunk.length;
		}
		byte[] result = new byte[lengthOfMsg];
		ByteBuffer bb = ByteBuffer.wrap(result);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.putInt(0x00000000);
		// The stored total counts the header itself.
		bb.putInt(lengthOfMsg);
		// The length is stored in 16 bits, so only the low 16 bits of rawRequest.length are kept.
		bb.putShort((short) rawRequest.length);
		bb.put(rawRequest);

		for (byte[] chunk : chunks) {
			bb.putInt(chunk.length);
			bb.put(chunk);
		}

		return result;
	}

	private static byte[][] unpackChunks(byte[] msg, int numberOfChunks)
	{
		// Slots that no chunk fills stay null, which sendBinaryRequest treats as a failed reply.
		byte[][] chunks = new byte[numberOfChunks][];

		if (msg == null || msg.length < 4)
			return chunks;

		ByteBuffer bb = ByteBuffer.wrap(msg);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The reply starts with its total length, which counts this 4-byte field.
		int lengthOfMsg = bb.getInt();

		int i = 0;
		int counterOffset = 4; // already read integer of size of msg
		// A body of 20 with chunks of 3 and 5 moves counterOffset 4 to 11 to 20 and stops; a short
		// buffer or a bad size ends the loop early.
		while (counterOffset < lengthOfMsg)
		{
			if (bb.remaining() < 4) {
				break;
			}
			int chunkSize = bb.getInt();
			if (chunkSize < 0 || chunkSize > bb.remaining()) {
				break;
			}
			byte[] chunk = new byte[chunkSize];
			bb.get(chunk, 0, chunkSize);
			// The chunk is read before this check, so chunks beyond numberOfChunks are dropped.
			if(i >=numberOfChunks) {
				break;
			}
			chunks[i++] = chunk;
			counterOffset += 4 + chunkSize;
		}

		return chunks;
	}

	/**
	 * Caps how many servers are tried; each gets up to two attempts, so at most six posts.
	 */
	private static final int MAX_TRIES = 3;

	/**
	 * Performs a HTTP post to Nimbus binary protocol to send several binary
	 * chunks per request.
	 * 
	 * @param context the context
	 * @param requests Binary requests
	 * @param rawRequest The first chunk
	 * @param hostName the server to use instead of the dispatch servers when it differs from the default one
	 * 
	 * @return The response; its code is 200 on success
	 */
	public static NimbusBinaryResponse sendBinaryRequest(Context context, byte[][] requests, byte[] rawRequest,
			String hostName)
	{
		HttpURLConnection con = null;
		ByteArrayOutputStream responseContent = null;
		URL url = null;
		NimbusBinaryResponse ret = new NimbusBinaryResponse();

		// One zero-length array per request, so failures still return requests.length entries.
		byte[][] EMPTY_CHUNKS = new byte[requests.length][0];

		byte[] requestData = null;
		try {
			requestData = packBinaryRequest(rawRequest, requests);
		} catch (IOException e) {
			ret.code = -101;
			ret.chunks = EMPTY_CHUNKS;
			ret.message = "Unable to pack binary request";
			return ret;
		}

		boolean success;
		// Starts at -1 so the first attempt counts as 0 and sends no retry header; the count keeps
		// rising across servers.
		int tries = -1;
		List<String> serverList = BdCloudCommSettings.getInstance(context).getDispatchServers();
		String defaultServer = BdCloudCommSettings.getInstance(context).getDefaultServer();
		
		// A hostName that differs from the default replaces the whole dispatch list with that
		// single normalized host.
		if(!defaultServer.equals(hostName)){
			serverList.clear();
			serverList.add(BdCloudComm.normalizeServerUrl(hostName));
		}
		// An empty list falls back to the normalized default server.
		if(serverList.isEmpty()){
			serverList.add(BdCloudComm.normalizeServerUrl(defaultServer));
		}

		int nrLimit = serverList.size();
		nrLimit = nrLimit >= MAX_TRIES? MAX_TRIES : nrLimit;
		for(String server: serverList.subList(0, nrLimit)){
			for (int attempt = 0; attempt < 2; attempt++) {
				tries++;
				// Reset each attempt; it stays 200 only when the body arrived whole and every
				// chunk is non-empty.
				ret.code = 200;
				success = false;
				responseContent = null;
				try {
					url = new URL(server);
					con = (HttpURLConnection) url.openConnection();
				} catch (MalformedURLException | UnknownHostException e) {
					ret.code = -102;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "malformed / unknown host cloud URL: " + server;
					continue;
				} catch (SSLHandshakeException e) {
					ret.code = -105;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "SSLHandshakeException when opening connection to " + server;
					continue;
				} catch (IOException e) {
					ret.code = -101;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "IO exception when opening connection to " + server;
					continue;
				}
				try {
					int count;
					byte data[] = new byte[8192];

					con.setDoOutput(true);
					con.setDoInput(true);
					String clientId = BdCloudComm.getClientId();
					if (!TextUtils.isEmpty(clientId)) {
						con.setRequestProperty("X-Nimbus-ClientId", clientId);
					}
					String clientUuid = BdCloudComm.getClientUuid();
					if (!TextUtils.isEmpty(clientUuid)) {
						con.setRequestProperty("X-Nimbus-UUID", clientUuid);
					}
					String userAgent = buildUserAgent(context);
					if (!TextUtils.isEmpty(userAgent)) {
						con.setRequestProperty("User-Agent", userAgent);
					}
					con.setRequestProperty("Content-type", "application/octet-stream");
					if (tries > 0) {
						con.setRequestProperty("x-scan-retry", Integer.toString(tries));
					}
					// Fixed-length mode sends the body with a known Content-Length instead of
					// buffering it.
					con.setFixedLengthStreamingMode(requestData.length);
					con.setConnectTimeout(30 * 1000);
					con.setReadTimeout(30 * 1000); // time to wait for another block
					OutputStream out = con.getOutputStream();
					out.write(requestData);
					out.close();

					// getContentLength returns -1 when unknown; the buffer size is clamped to 0,
					// and such replies end in the -109 branch.
					int responseLength = con.getContentLength();
					responseContent = new ByteArrayOutputStream(Math.max(responseLength, 0));
					int responseCode = con.getResponseCode();
					if (responseCode >= 400 && responseCode <= 599) {
						InputStream resultStream = new BufferedInputStream(con.getErrorStream());
						int total = 0;
						int maxRead = 10 * 1024; // read at most about 10 KB of the error body
						// The limit is checked against bytes already kept, so two full 8192-byte
						// reads, 16384 bytes, can be kept.
						while ((count = resultStream.read(data, 0, data.length)) != -1 && total < maxRead) {
							total += count;
							responseContent.write(data, 0, count);
						}
						resultStream.close();
						responseContent.close();
						ret.code = responseCode;
						ret.chunks = EMPTY_CHUNKS;
						// The error body appears in the message as a list of decimal byte values.
						ret.message = "invalid server response(HTTP " + responseCode + ") : "
								+ Arrays.toString(responseContent.toByteArray());
					} else if (responseLength > 0) {
						InputStream resultStream = new BufferedInputStream(con.getInputStream());
						int total = 0;
						while ((count = resultStream.read(data, 0, data.length)) != -1) {
							responseContent.write(data, 0, count);
							total += count;
						}
						resultStream.close();
	
						// A body shorter or longer than Content-Length is rejected with -108.
						if (total != responseLength) {
							ret.code = -108;
							ret.chunks = EMPTY_CHUNKS;
							ret.message = "SERVER RESPONSE INCOMPLETE";
						}
						else {
							success = true;
						}
					}else {
						ret.code = -109;
						ret.chunks = EMPTY_CHUNKS;
						ret.message = "response length is " + responseLength;
					}

				}catch (MalformedURLException | UnknownHostException e) {
					ret.code = -102;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "MalformedURLException/UnknownHostException: " + e.getMessage();
					continue;
				} catch (SSLHandshakeException e) {
					ret.code = -105;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "SSLHandshakeException: " + e.getMessage();
					continue;

				} catch (SocketTimeoutException e) {
					ret.code = -103;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "SocketTimeoutException: " + e.getMessage();
					continue;

				} catch (IOException e) {
					// No continue here, but success is still false, so the check below moves on to
					// the next attempt.
					ret.code = -101;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "IO error: " + e.getMessage();

				} catch (Exception ex) {
					ret.code = -101;
					ret.chunks = EMPTY_CHUNKS;
					ret.message = "Exception while getting response: " + ex.getMessage();

				} finally {
					// Runs for every attempt that opened a connection; ByteArrayOutputStream keeps
					// its bytes after close, so toByteArray below still works.
					con.disconnect();
					try {
						if (responseContent != null) {
							responseContent.close();
						}
					} catch (IOException e) {
						// ignore
					}
				}
				if (!success) {
					continue;
				}
				// The reply is split into exactly requests.length slots.
				ret.chunks = unpackChunks(responseContent.toByteArray(), requests.length);
				boolean allChunksCorrect = true;
				for (int j = 0; j < ret.chunks.length; ++j)
				{
					// Any missing or empty chunk marks the reply 501 and retries; if the last
					// attempt ends here, 501 is returned.
					if (ret.chunks[j] == null || ret.chunks[j].length == 0) {
						allChunksCorrect = false;
						ret.code = 501;
						ret.chunks = EMPTY_CHUNKS;
						break;
					}
				}
				if (!allChunksCorrect)
					continue;
				break;
			}
			// Only a 200 stops the server loop; otherwise ret carries the last failure to the next
			// server.
			if (ret.code == 200) {
				return ret;
			}
		}

		// When every server failed, the code and message of the final attempt are returned.
		return ret;
	}

	/**
	 * Builds the User-Agent header from the package name, its version and the device.
	 */
	private static String buildUserAgent(Context context) {
		// A null context gives null, and the caller then omits the User-Agent header.
		if (context == null) {
			return null;
		}
		String packageName = context.getPackageName();
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.logError(TAG, e.toString());
			// A missing package info still yields a complete header string.
			versionName = "1.0_default_version";
		}
		String os = "Android " + Build.VERSION.RELEASE;
		// Format is package/version (Android release; model/build id).
		return packageName + "/" + versionName + " (" + os + "; " + Build.MODEL + "/" + Build.ID + ")";
	}

	/**
	 * Returns the Nimbus server, the NIMBUS_TARGET setting. BdCloudComm.setServer ignores this
	 * value, so requests keep going to the dispatch servers.
	 */
	public static String getServer(Context context) {
		// Reads the default server from settings, the same value sendBinaryRequest compares with
		// hostName.
		return BdCloudCommSettings.getInstance(context).getDefaultServer();
	}

	public static String getScannerId() {
		// The trailing \0 is part of the returned string and counts toward its length.
		return "jose/scanner_v3\0";
	}
}
