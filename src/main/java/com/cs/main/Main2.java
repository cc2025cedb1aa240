/*
 * Runs a command-line check of a subscriber-charging setup, driven entirely by properties read
 * through ConfigurationLoader. TEST_FLAG picks one path: post an XML-RPC UpdateBalanceAndDate
 * request over a raw socket and decode its response code, or query two Oracle views and run a
 * service-change PL/SQL block for TEST_CELL_NO. Every path then reports whether the number counts
 * as postpaid. The other helpers build the same style of request from the *_WARID keys, including
 * a GetBalanceAndDate lookup whose parsed value lands in the shared static balance. The static
 * fields are the only state shared between methods, and no method here closes the database
 * connection it opens.
 */
package com.cs.main;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.CustomXMLReader;
import com.cs.common.OracleDBConnectionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class Main2 {

	private static final Logger logger = Logger.getLogger(Main2.class);
	
	
	public static boolean isChargingQueryRunning = false;
	public static boolean isDailyResetRunning = false;

	public static boolean isChargingProcessRunning = false;

	/**
	 * Shared with sendBalanceRequest: balance receives the parsed account value there, and amount,
	 * never reassigned in this class, is the threshold it compares against. main declares locals
	 * with the same names that shadow both.
	 */
	private static String balance = "-2";
	private static String amount = "-36";

	/**
	 * These three are filled only by main's UCIP branch, just before the charge request is sent.
	 */
	private static Calendar expiryCal = null;
	private static SimpleDateFormat sdf = null;
	private static String exp_date = null;

	public static void main(String[] args) {
		try {
			logger.info("###### Main2 main() ");
			String cellno=null;
			String amount="-36";
			String balance="15";
			// Math.abs drops the sign, so these print 36 and 15. The local amount is then replaced
			// by AMOUNT_TO_CHARGE below, while balance is not used again.
			int am=Math.abs(Integer.valueOf(amount));
			int bm=Math.abs(Integer.valueOf(balance));
			System.out.println(am);
			System.out.println(bm);
			
			cellno = ConfigurationLoader.getProperty("TEST_CELL_NO");
			// If TEST_FLAG comes back null, the equals call below throws NullPointerException, and
			// the outer catch prints it, so neither branch nor the postpaid check runs.
			String testFlag = ConfigurationLoader.getProperty("TEST_FLAG");
			amount = ConfigurationLoader.getProperty("AMOUNT_TO_CHARGE");

			logger.info("###### Main2 main()  Flag = UCIP");
			// Only the exact values UCIP, TABS1 and TABS2 select a branch. Any other value falls
			// through straight to the postpaid check.
			if(testFlag.equals("UCIP")) {
				String refId = CreateRefID();
				expiryCal = Calendar.getInstance();
				// The expiry is now plus one calendar day, written as 14 digits in yyyyMMddhhmmss,
				// where hh is the 1 to 12 clock hour.
				expiryCal.add(Calendar.DATE, 1);
				sdf = new SimpleDateFormat("yyyyMMddhhmmss");

				exp_date = sdf.format(expiryCal.getTime());
				String xmlResponse = sendRequestJazz(cellno, exp_date, refId, amount);
				
				if (xmlResponse != null) {
					// response[0] is "1" for a zero code and "2" otherwise; response[1] holds the
					// raw responseCode or faultCode, or null when the reply carried neither.
					String[] response = getResultStr(xmlResponse);
					System.out.println(cellno+" Warid response code is " + response[1]);
					
					// "0" is the only code treated as a successful charge; no code at all is not.
					if("0".equals(response[1])) {
						System.out.println(cellno+" is Warid Prepaid Number, Successfully charged.");
					}else {
						System.out.println(cellno+" is Warid Prepaid Number, Not Successfully charged.");
					}
				} else {
					System.out.println(cellno+" System error. No Response Received!.");
				}
			}else if(testFlag.equals("TABS1")) {
				logger.info("###### Main2 main() TABS1 ");
				testTabsDetails(cellno);
			}else if(testFlag.equals("TABS2")) {
				logger.info("###### Main2 main() TABS2");
				testTabsDetails22(cellno);

			}
			
			// This runs after every branch. isPostpaid strips two characters from cellno, so a
			// null or one-character number ends in its catch and prints false.
			System.out.println("PrePost Status" + isPostpaid(cellno));
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception in main method: " + ex.getMessage());
		} 
	}

	/**
	 * Sends one UpdateBalanceAndDate XML-RPC call as an HTTP/1.0 POST over a plain socket and
	 * returns the reply from its "<?xml" prologue onward. Configuration, connect, write and read
	 * failures all propagate to the caller as exceptions.
	 */
	private static String sendRequestJazz(String msisdn, String expirydate, String refid, String amount)
			throws Exception {
		logger.info("###### Main2 sendRequestJazz() ");
		String bodyPacket = "";
		String bodyParam = "";
		String requestMsg = "";
		String result = "", serial_no = "";
		System.out.println(
				"msisdn: " + msisdn + ", Expiry Date: " + expirydate + ", Reference Id: " + refid + ", Amount: " + amount);
		DataInputStream incomingStream = null;
		DataOutputStream outgoingStream = null;
		String replyMsg = "";
		int tokencount = 0;

		String operationName = "UpdateBalanceAndDate";

		String nodeType = ConfigurationLoader.getProperty("NODE_TYPE");
		String hostName = ConfigurationLoader.getProperty("HOSTNAME");
		String operatorID = ConfigurationLoader.getProperty("OPERATOR_ID");
		String transactionType = ConfigurationLoader.getProperty("TRANSACTION_TYPE");
		String transactionCode = ConfigurationLoader.getProperty("TRANSACTION_CODE");
		String externalData1 = ConfigurationLoader.getProperty("EXTERNAL_DATA1");
		String externalData2 = ConfigurationLoader.getProperty("EXTERNAL_DATA2");
		String clientVersion = ConfigurationLoader.getProperty("CLIENT_VERSION");

		Date now = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The clock fields are in UTC, matching the fixed "+0000" offset, for example
		// "...T14:05:09+0000".
		String timeStamp = sdf.format(now) + "+0000";

		bodyParam = "<?xml version=\"1.0\"?>";
		bodyParam += "<methodCall>";
		bodyParam += "<methodName>" + operationName + "</methodName>";
		bodyParam += "<params>";
		bodyParam += "<param>";
		bodyParam += "<value>";
		bodyParam += "<struct>";
		// Values are concatenated without XML escaping, so configuration values and arguments must
		// not contain characters such as < or &, or the body stops being well-formed.
		bodyParam += "<member><name>originNodeType</name><value><string>" + nodeType + "</string></value></member>";
		bodyParam += "<member><name>originHostName</name><value><string>" + hostName + "</string></value></member>";
		bodyParam += "<member><name>originTransactionID</name><value><string>" + refid + "</string></value></member>";
		bodyParam += "<member><name>transactionType</name><value><string>" + transactionType + "</string></value></member>";
		bodyParam += "<member><name>transactionCode</name><value><string>" + transactionCode	+ "</string></value></member>";
		bodyParam += "<member><name>externalData1</name><value><string>" + externalData1 + "</string></value></member>";
		bodyParam += "<member><name>externalData2</name><value><string>" + externalData2 + "</string></value></member>";
		bodyParam += "<member><name>originTimeStamp</name><value><dateTime.iso8601>" + timeStamp
				+ "</dateTime.iso8601></value></member>";
		bodyParam += "<member><name>transactionCurrency</name><value><string>PKR</string></value></member>";
		// substring(1) drops the first character, so "01234" is sent as "1234". A null or empty
		// msisdn throws here, before any connection is made.
		bodyParam += "<member><name>subscriberNumber</name><value><string>" + msisdn.substring(1) + "</string></value></member>";
		bodyParam += "<member><name>adjustmentAmountRelative</name><value><string>" + amount + "</string></value></member>";
		bodyParam += "</struct>";
		bodyParam += "</value>";
		bodyParam += "</param>";
		bodyParam += "</params>";
		bodyParam += "</methodCall>";

		String IP = ConfigurationLoader.getProperty("UCIP_IP");
		// parseInt throws NumberFormatException when the port property is absent or not numeric,
		// so the method fails before opening a socket.
		int port = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_PORT"));

		String path = ConfigurationLoader.getProperty("UCIP_PATH");
		String protocolVersion = ConfigurationLoader.getProperty("UCIP_PROTOCOL_VERSION");

		SocketAddress sockaddr = new InetSocketAddress(IP, port);
		Socket clientsock = new Socket();

		int timeoutConnectMs = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_CONNECT_TIMEOUT"));
		int timeoutWaitS = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_WAIT_TIMEOUT"));

		// Socket.setSoTimeout takes milliseconds and bounds each blocking read in the loop below.
		// connect gets its own timeout, also in milliseconds.
		clientsock.setSoTimeout(timeoutWaitS);
		clientsock.connect(sockaddr, timeoutConnectMs);

		bodyPacket = bodyParam;
		// This counts characters, but getBytes below uses the platform default charset. The header
		// therefore matches the bytes sent only while every body character encodes as a single
		// byte.
		int bodyLen = bodyPacket.length();

		// Header lines are joined with "\n" and end with a blank line. Connection: close lets the
		// server end the stream, so the read loop can also finish at EOF.
		requestMsg = "POST " + path + " HTTP/1.0";
		requestMsg += "\nContent-Type: text/xml; charset=utf-8";
		requestMsg += "\nContent-Length: " + bodyLen;
		requestMsg += "\nUser-Agent: " + hostName + "/" + protocolVersion + "/" + clientVersion;
		requestMsg += "\nConnection: close";
		// operatorID is pasted after "Basic" exactly as configured, so the property must already
		// hold the encoded credential string.
		requestMsg += "\nAuthorization: Basic " + operatorID;
		requestMsg += "\n\n";
		requestMsg += bodyPacket;
		
		System.out.println("Request: -> " + requestMsg);

		outgoingStream = new DataOutputStream(clientsock.getOutputStream());
		byte[] buf = requestMsg.getBytes();
		outgoingStream.write(buf);

		incomingStream = new DataInputStream(clientsock.getInputStream());
		int token = 0;
		// Bytes are read one at a time and cast straight to char. The loop stops as soon as the
		// closing tag appears, without waiting for EOF. A read timeout throws
		// SocketTimeoutException out of the method, skipping the close calls below.
		while ((token = incomingStream.read()) != -1) {
			replyMsg += (char) token;
			tokencount++;
			if (replyMsg.indexOf("</methodResponse>") != -1) {
				break;
			}
		}
		logger.info("###### Main2 sendRequestJazz() Charging request Response from JAZZ =  " + replyMsg);
		
		System.out.println(msisdn + " ,Charging Request Response: -> " + replyMsg);

		incomingStream.close();
		outgoingStream.close();
		clientsock.close();
		// A reply without "<?xml" is returned whole.
		int pos = replyMsg.indexOf("<?xml");
		result = pos < 0 ? replyMsg : replyMsg.substring(pos);
		return result;
	}

	/**
	 * Walks each XML-RPC member of the reply and returns a two-element array: a success flag ("1"
	 * or "2") and the numeric code found under responseCode or faultCode.
	 */
	private static String[] getResultStr(String xmlResponse) {
		logger.info("###### Main2 getResultStr() ");
		String[] resultStr = new String[2];
		String resultCode = "", resultString = "";
		String memberInfo = "", memberName = "", memberValue = "", responseCode = "";
		try {
			// Only an empty string takes this branch; null falls through to the else branch and is
			// handed to CustomXMLReader.
			if (xmlResponse != null && xmlResponse.equals("")) {
				System.out.println("Response not received");
				resultCode = "605";
				resultString = "System Error";
			} else {
				try {
					CustomXMLReader customXmlProcess = new CustomXMLReader(xmlResponse);
					List<?> memberInfoList = customXmlProcess.readXMLResponseList("member");
					for (int x = 0; x < memberInfoList.size(); x++) {
						memberInfo = memberInfoList.get(x).toString();
						// Each member is loaded as its own document so name and value can be read.
						// The value is then reloaded, so its typed child element can be read next.
						customXmlProcess.LoadXml(memberInfo);

						
						memberName = customXmlProcess.readXMLResponse("name");

						memberValue = customXmlProcess.readXMLResponse("value");
						customXmlProcess.LoadXml(memberValue);

						if (memberName.equals("responseCode") || memberName.equals("faultCode")) {
							// XML-RPC allows an integer as either an int or an i4 element. An
							// empty result from the int lookup is taken to mean absent, so i4 is
							// tried next.
							responseCode = customXmlProcess.readXMLResponse("int");
							if(responseCode.equals(""))
								responseCode = customXmlProcess.readXMLResponse("i4");
							resultStr[1] = responseCode;
							// A later code member overwrites an earlier one, so the last code
							// found decides the result.
							if (responseCode.equals("0"))
								resultCode = "000";
							else
								resultCode = responseCode;

						} else if (memberName.equals("originTransactionID")|| memberName.equals("faultString")) {
							resultString = customXmlProcess.readXMLResponse("string");
						}

					}
				} catch (Exception ex) {
					// On a parse failure the flag becomes "2", while resultStr[1] keeps whatever
					// code was read before the exception, or null.
					resultCode = "605";
					resultString = "System Error";
					
				}
			}
			// Worked cases: responseCode 0 gives resultCode "000" and returns ["1","0"]; faultCode
			// 102 returns ["2","102"].
			if (resultCode.equals("000"))
				resultStr[0] = "1";
			else
				resultStr[0] = "2";
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		return resultStr;
	}
	

	/**
	 * Follows the same flow as the first charge request, but reads the *_WARID properties, sends
	 * HTTP/1.1 with a reordered member list, and returns null instead of a string when nothing was
	 * read.
	 */
	private static String sendChargingRequestWarid(String msisdn, String expirydate, String refid, String amount)
			throws Exception {
		logger.info("###### Main2 sendChargingRequestWarid() ");
		String bodyPacket = "";
		String bodyParam = "";
		String requestMsg = "";
		String result = null, serial_no = "";
		System.out.println(
				"msisdn: " + msisdn + ", Expiry Date: " + expirydate + ", Reference Id: " + refid + ", Amount: " + amount);
		DataInputStream incomingStream = null;
		DataOutputStream outgoingStream = null;
		String replyMsg = "";
		int tokencount = 0;

		String operationName = "UpdateBalanceAndDate";

		String nodeType = ConfigurationLoader.getProperty("NODE_TYPE_WARID");
		String hostName = ConfigurationLoader.getProperty("HOSTNAME_WARID");
		String operatorID = ConfigurationLoader.getProperty("OPERATOR_ID_WARID");
		
		String transactionType = ConfigurationLoader.getProperty("TRANSACTION_TYPE_WARID");
		String transactionCode = ConfigurationLoader.getProperty("TRANSACTION_CODE_WARID");
		String externalData1 = ConfigurationLoader.getProperty("EXTERNAL_DATA1_WARID");
		String externalData2 = ConfigurationLoader.getProperty("EXTERNAL_DATA2_WARID");
		String clientVersion = ConfigurationLoader.getProperty("CLIENT_VERSION_WARID");

		Date now = new Date();

		// No time zone is set, so the clock fields follow the JVM default zone even though "+0000"
		// is appended.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

		String timeStamp = sdf.format(now) + "+0000";

		bodyParam = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		bodyParam += "<methodCall>";
		bodyParam += "<methodName>" + operationName + "</methodName>";
		bodyParam += "<params>";
		bodyParam += "<param>";
		bodyParam += "<value>";
		bodyParam += "<struct>";
		bodyParam += "<member><name>originNodeType</name><value><string>" + nodeType + "</string></value></member>";
		bodyParam += "<member><name>originHostName</name><value><string>" + hostName + "</string></value></member>";
		bodyParam += "<member><name>originTransactionID</name><value><string>" + refid + "</string></value></member>";
		bodyParam += "<member><name>originTimeStamp</name><value><dateTime.iso8601>" + timeStamp
				+ "</dateTime.iso8601></value></member>";
		// Two leading characters are dropped here, so "01234" becomes "234".
		bodyParam += "<member><name>subscriberNumber</name><value><string>" + msisdn.substring(2)
				+ "</string></value></member>";
		bodyParam += "<member><name>transactionCurrency</name><value><string>PKR</string></value></member>";
		bodyParam += "<member><name>adjustmentAmountRelative</name><value><string>" + amount
				+ "</string></value></member>";
		bodyParam += "<member><name>transactionCode</name><value><string>" + transactionCode
				+ "</string></value></member>";
		bodyParam += "</struct>";
		bodyParam += "</value>";
		bodyParam += "</param>";
		bodyParam += "</params>";
		bodyParam += "</methodCall>";

		String IP = ConfigurationLoader.getProperty("UCIP_IP_WARID");
		int port = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_PORT_WARID"));

		String path = ConfigurationLoader.getProperty("UCIP_PATH_WARID");
		String protocolVersion = ConfigurationLoader.getProperty("UCIP_PROTOCOL_VERSION_WARID");

		SocketAddress sockaddr = new InetSocketAddress(IP, port);
		Socket clientsock = new Socket();

		int timeoutConnectMs = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_CONNECT_TIMEOUT_WARID"));
		int timeoutWaitS = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_WAIT_TIMEOUT_WARID"));

		clientsock.setSoTimeout(timeoutWaitS);
		clientsock.connect(sockaddr, timeoutConnectMs);

		bodyPacket = bodyParam;
		int bodyLen = bodyPacket.length();

		// This request also carries Host and Expect: 100-continue. Any interim status text the
		// server sends ends up in replyMsg ahead of the XML, and the "<?xml" cut below discards
		// it.
		requestMsg = "POST " + path + " HTTP/1.1";
		requestMsg += "\nContent-Type: text/xml";
		requestMsg += "\nUser-Agent: UGw Server/" + protocolVersion + "/" + clientVersion;
		requestMsg += "\ncharset: ISO-8859-1";
		requestMsg += "\nAuthorization: Basic " + operatorID;
		requestMsg += "\nHost: " + IP + ":" + port;
		requestMsg += "\nContent-Length: " + bodyLen;
		requestMsg += "\nExpect: 100-continue";
		requestMsg += "\n\n";
		requestMsg += bodyPacket;
		System.out.println("Request: -> " + requestMsg);

		outgoingStream = new DataOutputStream(clientsock.getOutputStream());
		byte[] buf = requestMsg.getBytes();
		outgoingStream.write(buf);

		incomingStream = new DataInputStream(clientsock.getInputStream());
		int token = 0;
		while ((token = incomingStream.read()) != -1) {
			replyMsg += (char) token;
			tokencount++;

			if (replyMsg.indexOf("</methodResponse>") != -1) {
				break;
			}
		}
		logger.info("###### Main2 sendChargingRequestWarid()  response =" + replyMsg);

		System.out.println(msisdn + " ,Warid Charging Request Response: -> " + replyMsg);

		incomingStream.close();
		outgoingStream.close();
		clientsock.close();

		// A non-empty reply with no "<?xml" makes indexOf return -1, so substring throws
		// StringIndexOutOfBoundsException to the caller.
		if (replyMsg != null && replyMsg.length() > 0) {
			int pos = replyMsg.indexOf("<?xml");
			result = replyMsg.substring(pos);
		}
		System.out.println("Result for " + msisdn + " is" + result);
		return result;
	}


	/**
	 * Returns the first string value inside the accountValue1 member. It returns "-1" for empty or
	 * null input, a missing member name, or any parse failure; null input throws in equals and is
	 * caught by the outer handler.
	 */
	private static String getBalanceResultStr(String xmlResponse) {
		logger.info("###### Main2 getBalanceResultStr() ");
		String resultStr = "-1";
		try {
			if (xmlResponse.equals("")) {
				System.out.println("Response not received");
			} else {
				try {
					// cut out the accountValue1 member, which ends where creditClearanceDate begins
					int pos = xmlResponse.indexOf("<name>accountValue1</name>");
					int pos1 = xmlResponse.indexOf("<name>creditClearanceDate</name>");
					// Both ends shift back by the same 9 characters, so the slice spans pos1 - pos
					// characters. If either name is missing, or creditClearanceDate comes first,
					// substring throws, the inner catch prints it, and "-1" is returned.
					xmlResponse = xmlResponse.substring(pos - 9, pos1 - 9);
					
					System.out.println("Jordan xmlResponse" + xmlResponse);
					CustomXMLReader customXmlProcess = new CustomXMLReader(xmlResponse);

					resultStr = customXmlProcess.readXMLResponse("string");

				} catch (Exception ex) {
					
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		return resultStr;
	}

	
	/**
	 * Sends a GetBalanceAndDate request with its own fresh reference id, then parses the balance
	 * into the shared static field and logs an error when the comparison below holds. Returns the
	 * XML part of the reply.
	 */
	private static String sendBalanceRequest(String msisdn) throws Exception {
		logger.info("###### Main2 sendBalanceRequest() ");
		String bodyPacket = "";
		String bodyParam = "";
		String requestMsg = "";
		String result = "", serial_no = "";
		String refid = CreateRefID();
		// amount here is the static field, not main's local, so this always prints -36.
		System.out.println("msisdn: " + msisdn + ",Reference Id: " + refid + ", Amount: " + amount);
		DataInputStream incomingStream = null;
		DataOutputStream outgoingStream = null;
		String replyMsg = "";
		int tokencount = 0;

		String operationName = "GetBalanceAndDate";

		String nodeType = ConfigurationLoader.getProperty("NODE_TYPE_WARID");
		String hostName = ConfigurationLoader.getProperty("HOSTNAME_WARID");
		String operatorID = ConfigurationLoader.getProperty("OPERATOR_ID_WARID");
		
		String clientVersion = ConfigurationLoader.getProperty("CLIENT_VERSION_WARID");

		Date now = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

		String timeStamp = sdf.format(now) + "+0000";

		bodyParam = "<?xml version=\"1.0\"?>";
		bodyParam += "<methodCall>";
		bodyParam += "<methodName>" + operationName + "</methodName>";
		bodyParam += "<params>";
		bodyParam += "<param>";
		bodyParam += "<value>";
		bodyParam += "<struct>";
		bodyParam += "<member><name>originNodeType</name><value><string>" + nodeType + "</string></value></member>";
		bodyParam += "<member><name>originHostName</name><value><string>" + hostName + "</string></value></member>";
		bodyParam += "<member><name>originTransactionID</name><value><string>" + refid + "</string></value></member>";
		bodyParam += "<member><name>originTimeStamp</name><value><dateTime.iso8601>" + timeStamp + "</dateTime.iso8601></value></member>";
		bodyParam += "<member><name>subscriberNumber</name><value><string>" + msisdn.substring(2) + "</string></value></member>";
		bodyParam += "</struct>";
		bodyParam += "</value>";
		bodyParam += "</param>";
		bodyParam += "</params>";
		bodyParam += "</methodCall>";

		String IP = ConfigurationLoader.getProperty("UCIP_IP_WARID");
		int port = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_PORT_WARID"));
		
		String path = ConfigurationLoader.getProperty("UCIP_PATH_WARID");
		String protocolVersion = ConfigurationLoader.getProperty("UCIP_PROTOCOL_VERSION_WARID");

		SocketAddress sockaddr = new InetSocketAddress(IP, port);
		Socket clientsock = new Socket();

		int timeoutConnectMs = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_CONNECT_TIMEOUT_WARID"));
		int timeoutWaitS = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_WAIT_TIMEOUT_WARID"));

		clientsock.setSoTimeout(timeoutWaitS);
		clientsock.connect(sockaddr, timeoutConnectMs);

		bodyPacket = bodyParam;
		int bodyLen = bodyPacket.length();

		requestMsg = "POST " + path + " HTTP/1.1";
		requestMsg += "\nContent-Type: text/xml";
		requestMsg += "\nUser-Agent: UGw Server/" + protocolVersion + "/" + clientVersion;
		requestMsg += "\ncharset: ISO-8859-1";
		requestMsg += "\nAuthorization: Basic " + operatorID;
		requestMsg += "\nHost: " + IP + ":" + port;
		requestMsg += "\nContent-Length: " + bodyLen;
		requestMsg += "\nExpect: 100-continue";
		requestMsg += "\n\n";
		requestMsg += bodyPacket;
		System.out.println("Balance Request: -> " + requestMsg);

		outgoingStream = new DataOutputStream(clientsock.getOutputStream());
		byte[] buf = requestMsg.getBytes();
		outgoingStream.write(buf);

		incomingStream = new DataInputStream(clientsock.getInputStream());
		int token = 0;
		while ((token = incomingStream.read()) != -1) {
			replyMsg += (char) token;
			tokencount++;

			if (replyMsg.indexOf("</methodResponse>") != -1) {
				break;
			}
		}

		incomingStream.close();
		outgoingStream.close();
		clientsock.close();

		System.out.println(msisdn + " ,sendBalanceRequest() : Response: replyMsg -> " + replyMsg);

		// As in the charge requests, a reply without "<?xml" makes substring throw here, before
		// the balance is parsed.
		int pos = replyMsg.indexOf("<?xml");
		result = replyMsg.substring(pos);

		System.out.println(msisdn + " ,sendBalanceRequest() : Response: -> result ->\t " + result);

		// The result overwrites the shared static balance, so later readers see the value from the
		// most recent call.
		balance = getBalanceResultStr(result);
		System.out.println("Jordan Balance for " + msisdn + " is" + balance + " with transaction id "+refid);
		int int_bal=0;
		// A null or empty value leaves 0, and "-1" from a parse failure becomes -1. A decimal such
		// as "12.5" makes Integer.valueOf throw NumberFormatException out of the method.
		if(balance!=null && balance.length()>0){
			int_bal = Integer.valueOf(balance);
		}
		
		int int_amount = Integer.valueOf(amount);

		// With the static amount at -36, any balance of -35 or more takes this branch. For
		// example, a missing balance gives int_bal 0, and 0 > -36 logs the error.
		if(int_bal > int_amount) {
			System.out.println("Jordan Balance for " + msisdn + " is=" + int_bal+" with transaction id "+refid+" is critical!!!!!");
			logger.error("Jordan Balance for " + msisdn + " is=" + int_bal+" with transaction id "+refid + " is critical!!!!!");
		}
		
		return result;
	}

	
	
	/**
	 * Connects with DB_TABS_URL, prints the first row of each of two lookups, then runs the
	 * service-change block. Every exception is printed and swallowed, so the caller cannot tell
	 * success from failure.
	 */
	public static void testTabsDetails(String cellno) {
		logger.info("###### Main2 testTabsDetails() ");
		System.out.println("TABs Testing");
		try {
			
			// The password is printed only as "****"; the URL and user are printed as configured.
			System.out.println("cellno:" + cellno + ", " + "getting TABS Details using, " + ConfigurationLoader.getProperty("DB_TABS_URL") + ", "
					+ ConfigurationLoader.getProperty("DB_TABS_USER") + ", " + "****");

			System.out.println("cellno:" + cellno + ", " + " going to connect with oracle db");
			Connection conn = OracleDBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("DB_TABS_URL"),
					ConfigurationLoader.getProperty("DB_TABS_USER"), ConfigurationLoader.getProperty("DB_TABS_PASS"));
			System.out.println("cellno:" + cellno + ", " + " connected to oracle db");

			String query = "SELECT * FROM TCS.CRM_USER_INFO_VW WHERE SUBNO = ? AND ID_TYPE = 'N'";

			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			// SUBNO is bound as cellno without its first two characters. A null map from firstRow
			// is treated as no matching row.
			Map<String, Object> pukInfo = DBHelper.getInstance().firstRow(query, conn, cellno.substring(2));

			if (pukInfo != null) {
				for (Map.Entry<String, Object> entry : pukInfo.entrySet()) {
					System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
				}

			}else {
				System.out.println("No Record Found");
			}
			
			query = "select SUBNO, EQUIPID from TCS.CRM_USER_EQUIPMENTS_VW WHERE SUBNO = ? AND EQUIPID = 'INTRO_ME'";

			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			pukInfo = DBHelper.getInstance().firstRow(query, conn, cellno.substring(2));

			if (pukInfo != null) {
				for (Map.Entry<String, Object> entry : pukInfo.entrySet()) {
					System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
				}

			}else {
				System.out.println("No Record Found");
			}

			// The three ? placeholders bind in order to the subscriber number, "INTRO_ME" and
			// "INST". The block commits inside itself, so the change persists whatever the
			// connection's auto-commit setting. It runs even when both lookups above found
			// nothing.
			query = "DECLARE   A_SUBNO VARCHAR2(32767);  P_CODE VARCHAR2(32767);  A_KEY VARCHAR2(32767);  ACT VARCHAR2(32767);  RETVAL VARCHAR2(32767); BEGIN   A_SUBNO := ?;  P_CODE := ?; A_KEY := 'YOUR_VENDOR_KEY'; ACT := ?;  RETVAL :=NULL;  TCS.VENDORS_SERVICE_CHANGE ( A_SUBNO, P_CODE, A_KEY, ACT, RETVAL );  COMMIT; END; ";
			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			System.out.println(DBHelper.getInstance().executeDml(query, conn, cellno.substring(2), "INTRO_ME", "INST"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	
	/**
	 * Returns true only when a user-info row exists with STATUS "30" and PREPOST_PAID other than
	 * "PREP". A missing row or any exception returns false.
	 */
	public static boolean isPostpaid(String cellno) {
		logger.info("###### Main2 isPostpaid() ");
		boolean rv = false;
		try {
			System.out.println("cellno:" + cellno + ", " + "getting TABS Details using, " + ConfigurationLoader.getProperty("DB_TABS_URL") + ", "
					+ ConfigurationLoader.getProperty("DB_TABS_USER") + ", " + "****");
			
			String TABS_ORACLE_IP = ConfigurationLoader.getProperty("TABS_ORACLE_IP");
			String TABS_ORACLE_PORT = ConfigurationLoader.getProperty("TABS_ORACLE_PORT");
			String TABS_ORACLE_SERVICE = ConfigurationLoader.getProperty("TABS_ORACLE_SERVICE");
 

			System.out.println("cellno:" + cellno + ", " + " going to connect with oracle db");
			// The URL is built in jdbc:oracle:thin:@host:port:service form from the TABS_ORACLE_*
			// keys. The line printed above shows DB_TABS_URL, which is not the URL used here.
			Connection oracleConn = OracleDBConnectionManager.getInstance().getConnection("jdbc:oracle:thin:@"+TABS_ORACLE_IP+":"+TABS_ORACLE_PORT+":"+TABS_ORACLE_SERVICE,
					ConfigurationLoader.getProperty("DB_TABS_USER"), ConfigurationLoader.getProperty("DB_TABS_PASS"));
			System.out.println("cellno:" + cellno + ", " + " connected to oracle db");

			String query = "SELECT SUBNO, STATUS, PREPOST_PAID, CNIC FROM TCS.CRM_USER_INFO_VW WHERE SUBNO = ? AND ID_TYPE = 'N'";

			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			Map<String, Object> pukInfo = DBHelper.getInstance().firstRow(query, oracleConn, cellno.substring(2));
			
			if (pukInfo != null) {
				// String.valueOf turns an absent or null column into the text "null", so a null
				// PREPOST_PAID still counts as not "PREP".
				String postPrep=String.valueOf(pukInfo.get("PREPOST_PAID"));
				String status=String.valueOf(pukInfo.get("STATUS"));
				System.out.println(cellno + " ," + "PrePost: " + postPrep + ", Status: " + status);
				
				
				// Worked cases: STATUS 30 with POST gives true; STATUS 30 with PREP gives false;
				// STATUS 31 gives false whatever the paid type.
				if(status.equals("30") && !postPrep.equals("PREP")) {
					rv = true;
				}
			}else {
				System.out.println(cellno +", No Record Found");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rv;
	}
	

	
	/**
	 * Runs the same two lookups and service-change block as testTabsDetails, but connects through
	 * the URL built from the TABS_ORACLE_* keys and prints named columns instead of every entry.
	 */
	public static void testTabsDetails22(String cellno) {
		logger.info("###### Main2 testTabsDetails22() ");
		System.out.println("TABs Testing");
		try {
			
			System.out.println("cellno:" + cellno + ", " + "getting TABS Details using, " + ConfigurationLoader.getProperty("DB_TABS_URL") + ", "
					+ ConfigurationLoader.getProperty("DB_TABS_USER") + ", " + "****");
			
			String TABS_ORACLE_IP = ConfigurationLoader.getProperty("TABS_ORACLE_IP");
			String TABS_ORACLE_PORT = ConfigurationLoader.getProperty("TABS_ORACLE_PORT");
			String TABS_ORACLE_SERVICE = ConfigurationLoader.getProperty("TABS_ORACLE_SERVICE");
			
			System.out.println("cellno:" + cellno + ", " + " going to connect with oracle db");
			Connection conn = OracleDBConnectionManager.getInstance().getConnection("jdbc:oracle:thin:@"+TABS_ORACLE_IP+":"+TABS_ORACLE_PORT+":"+TABS_ORACLE_SERVICE,
					ConfigurationLoader.getProperty("DB_TABS_USER"), ConfigurationLoader.getProperty("DB_TABS_PASS"));
			System.out.println("cellno:" + cellno + ", " + " connected to oracle db");

			String query = "SELECT SUBNO, STATUS, PREPOST_PAID, CNIC FROM TCS.CRM_USER_INFO_VW WHERE SUBNO = ? AND ID_TYPE = 'N'";

			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			Map<String, Object> pukInfo = DBHelper.getInstance().firstRow(query, conn, cellno.substring(2));
			
			if (pukInfo != null) {
				System.out.println("cellno: " + cellno + ", data received:" + pukInfo);
				System.out.println("SUBNO: "+pukInfo.get("SUBNO"));
				System.out.println("STATUS: "+pukInfo.get("STATUS"));
				System.out.println("PREPOST_PAID: "+pukInfo.get("PREPOST_PAID"));
				System.out.println("CNIC: "+pukInfo.get("CNIC"));
			}else {
				System.out.println("No Record Found");
			}
			
			query = "select SUBNO, EQUIPID from TCS.CRM_USER_EQUIPMENTS_VW WHERE SUBNO = ? AND EQUIPID = 'INTRO_ME'";

			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			pukInfo = DBHelper.getInstance().firstRow(query, conn, cellno.substring(2));

			if (pukInfo != null) {
				System.out.println("SUBNO: "+pukInfo.get("SUBNO"));
				System.out.println("EQUIPID: "+pukInfo.get("EQUIPID"));
				
			}else {
				System.out.println("No Record Found");
			}
			
			// This is the same block with the same three bindings. It also runs regardless of what
			// the lookups returned.
			query = "DECLARE   A_SUBNO VARCHAR2(32767);  P_CODE VARCHAR2(32767);  A_KEY VARCHAR2(32767);  ACT VARCHAR2(32767);  RETVAL VARCHAR2(32767); BEGIN   A_SUBNO := ?;  P_CODE := ?; A_KEY := 'YOUR_VENDOR_KEY'; ACT := ?;  RETVAL :=NULL;  TCS.VENDORS_SERVICE_CHANGE ( A_SUBNO, P_CODE, A_KEY, ACT, RETVAL );  COMMIT; END; ";
			System.out.println("cellno:" + cellno + ", " + " executing sql:" + query);
			System.out.println(DBHelper.getInstance().executeDml(query, conn, cellno.substring(2), "INTRO_ME", "INST"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public static String CreateRefID() {
		logger.info("###### Main2 CreateRefID() ");
		int min = 10000;
		int max = 99999;

		Random r = new Random();
		// nextInt(90000) yields 0 to 89999, and adding 10000 gives 10000 to 99999, so the suffix
		// is always exactly five digits.
		int decRand = r.nextInt((max - min) + 1) + min;
		@SuppressWarnings("unused")
		String strRand = Integer.toHexString(decRand);
		String mapgwPrefix = "";		
		DateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
		Date date = new Date();
	
		Calendar cal = Calendar.getInstance();
		String dateStr = dateFormat.format(cal.getTime());
		// The id is twelve date-time digits (ddMMyyHHmmss) followed by the five random digits, 17
		// characters in all. Two ids made in the same second differ only by that random part.
		String refID = mapgwPrefix + dateStr + decRand;
		return refID;
	}

}
