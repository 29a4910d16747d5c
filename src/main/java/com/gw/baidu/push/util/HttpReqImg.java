/*
 * Downloads a URL into a given file by splitting that file into its name and parent directory and
 * passing them to HttpRequest.getHttpAudio.
 */
package com.gw.baidu.push.util;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;

public class HttpReqImg {

	/**
	 * 下载url的内容保存到file，返回保存的文件
	 */
	public static File saveFileFromHttp(String url, File file)
			throws IOException, HttpException {
		return HttpRequest.getHttpAudio(url, file.getName(), file.getParent());
	}
}
