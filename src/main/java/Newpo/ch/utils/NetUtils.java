/*
 * Fetches a URL's body as text over HTTP, optionally with a fixed User-Agent, prefixes an XML
 * declaration to real content, and judges connectivity by fetching a well-known page.
 */
package Newpo.ch.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
	/**
	 * The channel server's address; the system property "channel.server" points it elsewhere.
	 */
	public static String getServer() {
		return System.getProperty("channel.server", "http://203.0.113.10:8089");
	}

	public static boolean hasInternet(){
		boolean state = false;
		String result = downLoadXML(System.getProperty("internet.probe", "http://www.163.com"), false);
		Printer.p("get 163", result);
		// Connectivity counts as present only when the body mentions html; the "error" marker or
		// an empty body gives false.
		if(result.contains("html") || result.contains("HTML"))
			state = true;
		
		return state;
	}
	public static String downLoadXML(String URL,boolean agent) {
		String Result = download(URL, agent);
		// Only real content gets the declaration; the empty body from a non-200 reply or the
		// "error" marker passes through unchanged.
		if (Result != null && !Result.equals("") && !"error".equals(Result))
			Result = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + Result;
		Printer.p("downLoadXML", Result);
		return Result;
	}

	private static String download(String urlStr, boolean agent) {

		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;

		try {
			URL url = new URL(urlStr);

			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			if (agent)
				urlConn.setRequestProperty("User-Agent", "RealtekVOD");

			urlConn.setConnectTimeout(8000);
			urlConn.setReadTimeout(10000);
			// Any status other than 200 leaves the buffer empty, so the method returns "" rather
			// than "error".
			if (urlConn.getResponseCode() == 200) {

				buffer = new BufferedReader(new InputStreamReader(urlConn
						.getInputStream()));
				String temp = null;
				// readLine drops line breaks, so the joined body comes back as a single line.
				while ((temp = buffer.readLine()) != null)
					sb.append(temp);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
