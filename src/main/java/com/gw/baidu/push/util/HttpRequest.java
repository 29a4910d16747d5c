/*
 * Wraps HttpURLConnection for form POSTs, GETs and file downloads against the backend. Every
 * request gets its connection from open, which sets the timeouts. read then fetches the body: it
 * rejects any status other than 200 with HttpException and disconnects in every case. Text
 * responses are decoded as UTF-8, and downloads are written to disk as raw bytes. SERVER_HOST and
 * isLogin are public mutable statics that callers share.
 */
package com.gw.baidu.push.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * 访问后台服务器的HTTP请求
 */
public class HttpRequest {
	// 后台服务器地址
	public static String SERVER_HOST = "203.0.113.16";
	// 是否已登录聊天SDK
	public static boolean isLogin = false;

	/**
	 * 以表单方式POST参数（UTF-8），返回响应内容
	 */
	public static String postRequest(String url, Map<String, String> params)
			throws IOException, HttpException {
		// Builds key=value pairs joined by '&', with both sides URL-encoded; for example {a: "x
		// y", b: "1"} gives a=x+y&b=1. An empty map sends an empty body.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		// setDoOutput must come before getOutputStream, and it turns the request into a POST that
		// carries a body.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		// read checks the status and reads the response only after the form body has been written
		// and closed.
		return new String(read(conn), "UTF-8");
	}

	public static String getRequest(String url) throws IOException, HttpException {
		return new String(read(open(url)), "UTF-8");
	}

	/**
	 * 下载语音文件到dirPath/fileName
	 */
	public static File getHttpAudio(String url, String fileName, String dirPath)
			throws IOException, HttpException {
		File dir = new File(dirPath);
		// mkdirs creates any missing parent directories, and it does nothing when the directory
		// already exists.
		dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream out = new FileOutputStream(file);
		// read buffers the whole response in memory before anything is written to the file.
		out.write(read(open(url)));
		out.close();
		return file;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Allows 10 seconds to connect and 20 seconds of silence between reads.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	/**
	 * 读取响应内容，状态码不是200时抛出HttpException
	 */
	private static byte[] read(HttpURLConnection conn) throws IOException, HttpException {
		try {
			// Any status other than 200 throws HttpException with the code in its message, and
			// that includes other 2xx codes such as 204.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new HttpException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// The finally block releases the connection on success and on every exception,
			// including the status check above.
			conn.disconnect();
		}
	}
}
