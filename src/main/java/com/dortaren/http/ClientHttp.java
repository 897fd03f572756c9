/*
 * Posts a byte payload over HTTP and returns the whole response body, falling back to a gateway
 * proxy when the direct connection fails. CreateConnection first tries ip:port directly; if
 * opening or connecting throws, connectTOCmwap rebuilds the request against the gateway and passes
 * the real host in a header. Both paths write the opened connection into the shared connection
 * field, which CreateConnection then writes to and reads from and shutdownConnection later
 * disconnects. bNetState records how far the last call got, and the static bNetSuccess records its
 * outcome for all instances.
 */
package com.dortaren.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientHttp {
	/**
	 * Last opened connection; shutdownConnection disconnects it and sets it to null.
	 */
	private HttpURLConnection connection = null;
	private String ip;
	private int port;
	/**
	 * 1 before connecting, 2 just before the request body is written, 3 after a 200 response; on
	 * failure it stays at the last stage reached.
	 */
	int bNetState = 1;
	static boolean bNetSuccess = false;

	public ClientHttp(String IP, int Port) {
		ip = IP;
		port = Port;
	}

	// Connects through the CMWAP gateway proxy, passing the real host in X-Online-Host
	boolean connectTOCmwap(int length) {
		boolean isSuccess = false;
		try {
			// the gateway address is a setting (system property dortaren.cmwap); the start and the tests point it at this machine
			String tempURL = "http://" + System.getProperty("dortaren.cmwap", "10.0.0.172");
			int begin = ip.indexOf("http://") + "http://".length();
			int endIndex = ip.substring(begin).indexOf("/");
			if (endIndex == -1) {
				endIndex = ip.length() - begin;
			}
			String host = ip.substring(begin, begin + endIndex);
			if (endIndex != -1) {
				tempURL += ip.substring("http://".length() + host.length());
			}
			URL url = new URL(tempURL);
			Log.i("msg", host + ":" + port + ":tempURL:" + tempURL);
			connection = (HttpURLConnection) url.openConnection();
			if (connection != null) {
				connection.setRequestProperty("X-Online-Host", host + ":" + port);
				isSuccess = true;
			}
			// isSuccess is set before connect, but the catch resets it to false if any later step
			// throws.
			connection.setConnectTimeout(5000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			// The declared length must equal the number of bytes CreateConnection writes
			// afterwards.
			connection.setRequestProperty("Content-Length", String.valueOf(length));
			connection.connect();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Copies mess, tries the direct URL, then the gateway, and returns the response body on status
	 * 200 or null for any other status or error.
	 */
	public byte[] CreateConnection(byte[] mess) throws Exception {

		try {
			bNetState = 1;
			byte[] data = new byte[mess.length];
			for (int i = 0; i < mess.length; i++)
				data[i] = mess[i];
			try {
				URL url = new URL(ip + ":" + port);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Charset", "UTF-8");
				connection.setRequestProperty("Content-Length", String
						.valueOf(data.length));
				connection.connect();
			} catch (Exception e) {
				try {
					connectTOCmwap(data.length);
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// Reached after either the direct or the gateway connection was set up.
			bNetState = 2;
			DataOutputStream outStream = new DataOutputStream(connection
					.getOutputStream());

			outStream.write(data);
			outStream.flush();
			outStream.close();
			if (connection.getResponseCode() == 200) {
				bNetState = 3;
				InputStream inputStream = connection.getInputStream();
				byte[] retData = readStream(inputStream);
				bNetSuccess = true;
				return retData;
			} else {
				bNetSuccess = false;
				return null;
			}
		} catch (Exception e) {
			System.out.println("CreateConnection");
			e.printStackTrace();
			if (connection != null) {
				connection.disconnect();
			}
			bNetSuccess = false;
			return null;
		}
	}

	public void shutdownConnection() {

		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads one byte at a time into memory until end of stream, then closes the input.
	 */
	private static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int ch;
		while ((ch = inStream.read()) != -1) {
			outStream.write(ch);
		}
		byte[] data = outStream.toByteArray();
		inStream.close();
		return data;
	}
}
