/*
 * Frames requests in a binary packet format, sends them over HTTP through a lazily created
 * ClientHttp, and turns the binary reply into a string; a separate method does a multipart file
 * upload. NetConnection drives the flow: FillUserId pads the id, PackDataPacket builds the frame,
 * ClientHttp.CreateConnection posts it, and UnPackDataPacket parses the reply, possibly handing an
 * encoded body to Decode. Packing reads the static UtilModule.strVerifyCode, and unpacking can
 * write UtilModule.strUserId and isSaveUserId. Failures come back as short numeric strings in the
 * same return value as reply text.
 */
package com.dortaren.http;

import android.util.Log;

import com.dortaren.util.Decode;
import com.dortaren.util.UtilModule;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataProcess {

	/**
	 * Created by the first NetConnection and reused afterwards, even when a later call passes a
	 * different iServerType.
	 */
	private ClientHttp httpClient = null;


	/**
	 * iServerType 1 or 2 selects the server URL; returns "601" if packing fails, "602" if no reply
	 * arrives, "603" on an exception, otherwise the unpacked text.
	 */
	public String NetConnection(int iSendType, String strMsg, String strUserId, int iServerType) {
		String[] strUrl = new String[] { "http://www.server.example", UtilModule.strBaseUrl1 };

		try {
			if (httpClient == null) {
				httpClient = new ClientHttp(strUrl[iServerType - 1], 6766);
				Log.v("NetConnection.URL", strUrl[iServerType - 1]);
			}
			// An 8-character batch, matching the 8-byte batch that PackDataPacket requires for
			// type 1.
			String strBatch = "20090923";
			// PackDataPacket rejects any user id that is not exactly 10 bytes, hence the padding.
			byte[] bytUserId = FillUserId(strUserId).getBytes();
			byte[] bytBatch = strBatch.getBytes();
			byte[] bytMsg = strMsg.getBytes("UTF-8");
			byte[] bytPack = PackDataPacket(iSendType, bytUserId, bytBatch,
					bytMsg);

			if (bytPack == null) {
				return "601";
			}
			byte[] bytRet = httpClient.CreateConnection(bytPack);
			if (bytRet == null) {
				return "602";
			}
			return UnPackDataPacket(bytRet);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("msg", e.getMessage());
			return "603";
		}
	}

	/**
	 * Left-pads ids of 5 to 9 characters with zeros to 10, so "12345" becomes "0000012345"; other
	 * lengths come back unchanged.
	 */
	public String FillUserId(String strSource) {
		String strRet = strSource;
		if (strSource.length() == 5)
			strRet = "00000" + strSource;
		else if (strSource.length() == 6)
			strRet = "0000" + strSource;
		else if (strSource.length() == 7)
			strRet = "000" + strSource;
		else if (strSource.length() == 8)
			strRet = "00" + strSource;
		else if (strSource.length() == 9)
			strRet = "0" + strSource;

		return strRet;
	}

	public void CloseNetConnection() {
		try {

			httpClient.shutdownConnection();
		} catch (Exception e) {
			System.out.println("CloseNetConnection Exception!!");
			e.printStackTrace();
		}
	}

	/**
	 * Layout: bytes 0-1 are the head, 2-3 the big-endian body length, 4-11 the verify code, 12-21
	 * the user id, 22 is 0x10, then batch at 23-30 and message from 31 for type 1, or message from
	 * 23 for type 2; returns null on invalid input or another type.
	 */
	public byte[] PackDataPacket(int iType, byte[] bytUserId, byte[] byBatch,
			byte[] bytMsg) {
		// The verify code must be 8 characters so it fills bytes 4-11 exactly.
		if (UtilModule.strVerifyCode == null
				|| UtilModule.strVerifyCode.length() != 8) {
			return null;
		}

		byte[] bytVerifyCode = UtilModule.strVerifyCode.getBytes();
		byte[] bytHead = new byte[2];
		if (bytUserId.length != 10) {

			return null;
		}
		if (iType == 1 && byBatch == null) {

			return null;
		}
		if (iType == 2 && bytMsg == null) {

			return null;
		}

		if (iType == 1 && byBatch.length != 8) {

			return null;
		}

		if (iType == 1) {
			bytHead[0] = 0x01;
			bytHead[1] = 0x00;
			// Type 1 with a 5-byte message: len = 27 + 5 = 32, a 36-byte array, and bytes 2-3 are
			// 0x00, 0x20.
			int len = 8 + 10 + 8 + 1;
			if (bytMsg != null) {
				len += bytMsg.length;
			}
			byte[] bytRet = new byte[len + 4];
			bytRet[0] = bytHead[0];
			bytRet[1] = bytHead[1];
			// Only the low 16 bits of len are stored.
			bytRet[2] = (byte) (len >> 8);
			bytRet[3] = (byte) (len);
			for (int i = 0; i < bytVerifyCode.length; i++) {
				bytRet[i + 4] = bytVerifyCode[i];
			}
			for (int i = 0; i < 10; i++) {
				bytRet[i + 12] = bytUserId[i];
			}
			bytRet[22] = 0x10;
			for (int i = 0; i < byBatch.length; i++) {
				bytRet[i + 23] = byBatch[i];
			}

			if (bytMsg != null) {
				for (int i = 0; i < bytMsg.length; i++) {
					bytRet[i + 31] = bytMsg[i];
				}
			}

			return bytRet;
		} else if (iType == 2) {
			bytHead[0] = 0x02;
			bytHead[1] = 0x00;

			// A 5-byte type 2 message gives len 24 and a 28-byte array.
			int len = 8 + 10 + 1 + bytMsg.length;
			byte[] bytRet = new byte[len + 4];
			bytRet[0] = bytHead[0];
			bytRet[1] = bytHead[1];
			bytRet[2] = (byte) (len >> 8);
			bytRet[3] = (byte) (len);
			for (int i = 0; i < bytVerifyCode.length; i++) {
				bytRet[i + 4] = bytVerifyCode[i];
			}
			for (int i = 0; i < 10; i++) {
				bytRet[i + 12] = bytUserId[i];
			}
			bytRet[22] = 0x10;

			for (int i = 0; i < bytMsg.length; i++) {
				bytRet[i + 23] = bytMsg[i];
			}

			return bytRet;
		}
else
			return null;
	}

	/**
	 * Handles replies headed 01 10 or 02 10; returns "20" for null input, "21" for an unknown
	 * head, and "22" on an exception such as a too-short array.
	 */
	public String UnPackDataPacket(byte[] bytIn) {
		if (bytIn == null) {

			return "20";
		}
		try {
			int len;
			int uilen;
			// Body length is stored big-endian in bytes 2..3
			if (bytIn[3] >= 0) {
				// For example bytes 2-3 of 0x01, 0x2C give 1 * 256 + 44 = 300.
				len = bytIn[3];
			} else {
				len = bytIn[3] + 256;
			}
			if (bytIn[2] >= 0) {
				uilen = bytIn[2];
			} else {
				uilen = bytIn[2] + 256;
			}
			len = len + 256 * uilen;
			byte[] bytUserId = new byte[] { '0', '0', '0', '0', '0', '0', '0',
					'0', '0', '0' };
			byte t = bytIn[4];

			if (bytIn[0] == 0x01 && bytIn[1] == 0x10) {
				int i = 0;
				byte bytStatus = bytIn[4];
				// Status 0x04 means a 10-byte user id follows at bytes 5-14; it is stored in
				// UtilModule, and i = 10 shifts every later offset.
				if (bytStatus == 0x04) {
					for (i = 0; i < 10; i++) {
						bytUserId[i] = bytIn[i + 5];
					}
					i = 10;
					String strUserid = new String(bytUserId);
					Log.v("UserID", strUserid);
					UtilModule.isSaveUserId = true;
					UtilModule.strUserId = strUserid;
				}
				// 0x11 in the next status byte marks an encoded body with a decoded length in
				// front.
				bytStatus = bytIn[5 + i];
				if (bytStatus == 0x11) {
					// Decoded length is stored little-endian in the next four bytes
					int ulDecodeLen = 0;
					// For example bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
					if (bytIn[5 + i + 4] >= 0) {
						ulDecodeLen = bytIn[5 + i + 4];
					} else {
						ulDecodeLen = bytIn[5 + i + 4] + 256;
					}
					ulDecodeLen = ulDecodeLen * 256 * 256 * 256;
					if (bytIn[5 + i + 3] >= 0) {
						uilen = bytIn[5 + i + 3];
					} else {
						uilen = bytIn[5 + i + 3] + 256;
					}
					ulDecodeLen = ulDecodeLen + uilen * 256 * 256;

					if (bytIn[5 + i + 2] >= 0) {
						uilen = bytIn[5 + i + 2];
					} else {
						uilen = bytIn[5 + i + 2] + 256;
					}
					ulDecodeLen = ulDecodeLen + uilen * 256;

					if (bytIn[5 + i + 1] >= 0) {
						uilen = bytIn[5 + i + 1];
					} else {
						uilen = bytIn[5 + i + 1] + 256;
					}
					ulDecodeLen = ulDecodeLen + uilen;

					// Encoded data starts after the status byte and four length bytes, at 10 + i,
					// and spans len - 6 - i bytes of a len + 4 byte reply.
					byte[] dataEncode = new byte[len - 6 - i];
					for (int j = 0; j < len - 6 - i; j++) {
						dataEncode[j] = bytIn[j + 5 + i + 5];
					}
					Decode decode = new Decode();
					// Passes the encoded bytes and the declared decoded length to Decode.De.
					byte[] re = decode.De(dataEncode, ulDecodeLen);

					byte[] reData = new byte[re.length];
					for (int j = 0; j < re.length; j++)
						reData[j] = re[j];

					return new String(reData, "UTF-8");
				}

				// Plain text runs from 6 + i to the end; len - 2 - i equals that span when the
				// reply is len + 4 bytes long.
				byte[] bytRet = new byte[len - 2 - i];
				for (int j = 6 + i; j < bytIn.length; j++) {
					bytRet[j - (6 + i)] = bytIn[j];
				}

				return new String(bytRet, "UTF-8");

			} else if (bytIn[0] == 0x02 && bytIn[1] == 0x10) {

				// Type 2 replies carry status at byte 5 and data from byte 6; bytRet holds bytes 6
				// to the end.
				byte[] bytRet = new byte[len - 2];
				for (int i = 6; i < bytIn.length; i++) {
					bytRet[i - 6] = bytIn[i];
				}

				byte bytStatus = bytIn[5];
				if (bytStatus == 0x11) {
					int ulDecodeLen = 0;
					if (bytIn[9] >= 0) {
						ulDecodeLen = bytIn[9];
					} else {
						ulDecodeLen = bytIn[9] + 256;
					}
					ulDecodeLen = ulDecodeLen * 256 * 256 * 256;

					if (bytIn[8] >= 0) {
						uilen = bytIn[8];
					} else {
						uilen = bytIn[8] + 256;
					}
					ulDecodeLen = ulDecodeLen + uilen * 256 * 256;

					if (bytIn[7] >= 0) {
						uilen = bytIn[7];
					} else {
						uilen = bytIn[7] + 256;
					}
					ulDecodeLen = ulDecodeLen + uilen * 256;

					if (bytIn[6] >= 0) {
						uilen = bytIn[6];
					} else {
						uilen = bytIn[6] + 256;
					}
					ulDecodeLen = ulDecodeLen + uilen;

					// bytRet[0..3] are the length bytes 6-9, so encoded data starts at bytRet[4],
					// which is bytIn[10].
					byte[] dataEncode = new byte[len - 6];
					for (int j = 0; j < len - 6; j++) {
						dataEncode[j] = bytRet[j + 4];
					}
					Decode decode = new Decode();
					byte[] re = decode.De(dataEncode, ulDecodeLen);
					Log.e("decode", dataEncode.length + "|" + re.length);

					return new String(re, "UTF-8");
				}

				return new String(bytRet, "UTF-8");
			} else
				return "21";
		} catch (Exception e) {
			System.out.println(">>> UnPackDataPacket Exception!!");
			e.printStackTrace();
			return "22";
		}
	}

	/**
	 * Posts one file as the multipart field "file1" to strBaseUrl1 + "/upload.do" and returns the
	 * response body as UTF-8 text, or "001" on any exception.
	 */
	public String UploadFile(String strFileAddr, String strFileName, int type) {

		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		String actionUrl = UtilModule.strBaseUrl1 + "/upload.do";
		Log.v("UploadFile.Name/Path", strFileName + "|" + strFileAddr);
		try {
			URL url = new URL(actionUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// Body: "--*****" and CRLF, the disposition header, a blank line, the raw file bytes,
			// CRLF, then "--*****--" and CRLF.
			ds.writeBytes(twoHyphens + boundary + end);

			ds.writeBytes("Content-Disposition: form-data; "
					+ "name=\"file1\";filename=\"" + strFileName + "\"" + end);
			ds.writeBytes(end);

			FileInputStream fStream = new FileInputStream(strFileAddr);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			fStream.close();
			ds.flush();
			// Getting the input stream sends the request and waits for the response.
			InputStream is = con.getInputStream();
			int ch;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			while ((ch = is.read()) != -1) {
				b.write(ch);
			}
			ds.close();
			// With type 0 the local file is deleted, but only after the response has been read; an
			// exception earlier leaves it in place.
			if (type == 0) {
				File file = new File(strFileAddr);
				if (file.exists()) {
					Log.i("msg", "strFileAddr:" + strFileAddr);
					file.delete();
				}
			}
			return b.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "001";
		}
	}
}
