package com.cs.common;

import com.agiserver.helper.common.ConfigurationLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Calls to the operator's web API (WEBSERVICE_URL) and the partner API (TP_WEBSERVICE_URL), and
 * closing of database connections.
 */
public class Helper {

	private static final Logger logger = Logger.getLogger(Helper.class);

	/**
	 * GET on WEBSERVICE_URL followed by the request as the caller built it. Returns the body, or
	 * null when the call fails.
	 */
	public static String makeWebServiceRequest(String request) {
		return sendGet(ConfigurationLoader.getProperty("WEBSERVICE_URL") + request);
	}

	public static String makeTPWebServiceRequest(String request) {
		return sendGet(ConfigurationLoader.getProperty("TP_WEBSERVICE_URL") + request);
	}

	private static String sendGet(String url) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			int responseCode = http.getResponseCode();
			logger.info("Sending 'GET' request to URL : " + maskToken(url) + ", Response Code : " + responseCode);

			BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			return response.toString();
		} catch (IOException e) {
			logger.error("request failed: " + maskToken(url) + ", " + e.getMessage());
			return null;
		}
	}

	/**
	 * The text with the partner API's token masked, as a URL parameter or in an updateToken reply,
	 * for logging.
	 */
	public static String maskToken(String text) {
		return text.replaceAll("token=[^&]*", "token=***").replaceAll("\"access_token\"\\s*:\\s*\"[^\"]*\"", "\"access_token\":\"***\"");
	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
