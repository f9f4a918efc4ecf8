package com.dorrobex.socketserverclient.http;

import android.net.Uri;
import android.util.Log;

import com.dorrobex.socketserverclient.socket.helper.IPUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class FileServer extends NanoHTTPD {

	private int PORT = 8080;
	private static final String REQUEST_ROOT = "/getFile";

	private final String TAG = FileServer.class.getSimpleName();
	private String mFilePath;
	/**
	 * Holds the paths that may be served, compared by exact string equality, so "/sdcard/a.mp4"
	 * and "/sdcard//a.mp4" count as different entries.
	 */
	private Set<String> shareFiles = new HashSet<>();
	public FileServer(int port) {
		super(port);
		this.PORT = port;
	}

	public String addShareFile(String filePath) {
		this.shareFiles.add(filePath);
		// Uri.encode escapes slashes and spaces too, so "/sdcard/a b.mp4" becomes
		// "%2Fsdcard%2Fa%20b.mp4" in the query.
		return "http://"+IPUtil.getLocalIPAddress(true)+":"+this.PORT+REQUEST_ROOT+"?filePath="+Uri.encode(filePath);
	}

	public boolean removeShareFile(String filePath) {
		return this.shareFiles.remove(filePath);
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		Log.d(this.TAG , "OnRequest: " + session.getUri());
		if (REQUEST_ROOT.equals(session.getUri())) {
			String filePath = session.getParms().get("filePath");
			if (filePath == null)
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "parameter error");
			else if (!shareFiles.contains(filePath))
				return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", "no permission fond");
			else {
				File file = new File(filePath);
				if (!file.exists())
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "file not exists error");
				else mFilePath = filePath;
				return responseVideoStream(session);
			}
		} else return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "file not exists error");
	}

	public Response responseVideoStream(IHTTPSession session) {
		try {
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			// Only the name after the last '/' is looked up, e.g. "/sdcard/a.mp4" gives "a.mp4";
			// an unknown extension yields a null type.
			String type = fileNameMap.getContentTypeFor(mFilePath.substring(mFilePath.lastIndexOf("/")+1));
			FileInputStream fis = new FileInputStream(mFilePath);
			// The open stream is handed to the response and is not closed in this method.
			return newChunkedResponse(Response.Status.OK, type, fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "error");
		}
	}

	public Response response404(IHTTPSession session, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append("<!DOCTYPE html><html><body>");
		builder.append("Sorry, Can't Found " + url + " !");
		builder.append("</body></html>\n");
		return newFixedLengthResponse(builder.toString());
	}

	protected String getQuotaStr(String msg) {
		return "\"" + msg + "\"";
	}
}
