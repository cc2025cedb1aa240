/*
 * Sends UCIP-style XML-RPC requests over plain sockets and reads the replies, either to adjust a
 * subscriber's balance (UpdateBalanceAndDate) or to read it (GetBalanceAndDate). Each of the three
 * send methods follows the same steps: read the endpoint, timeouts and origin fields from
 * ConfigurationLoader; build the methodCall body by string concatenation; write it after hand-made
 * HTTP/1.0 headers on a new socket; then read bytes until "</methodResponse>" or end of stream.
 * The charging senders return the XML part of the reply, which getResultStr can turn into a
 * success flag and code. sendBalanceRequest passes its reply through getBalanceResultStr, stores
 * the value in the shared static balance and compares it with the shared static amount. main only
 * prints the integer part of a BigDecimal.
 */
package com.cs.main;

import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.CustomXMLReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import redis.clients.jedis.exceptions.JedisConnectionException;

	/**
	 * Static-only holder: its methods share the static balance and amount fields, so calls from
	 * different threads see and overwrite the same values.
	 */
	public class Main3 {
	
		private static final Logger logger = Logger.getLogger(Main3.class);
		public static boolean isChargingQueryRunning = false;
		public static boolean isDailyResetRunning = false;
		public static boolean isChargingProcessRunning = false;
		/**
		 * Starts as "-2" and is overwritten on each sendBalanceRequest call with
		 * getBalanceResultStr's output, which is "-1" when no value could be read.
		 */
		private static String balance="-2";
		/**
		 * Holds integer text: main replaces it, and sendBalanceRequest parses it with
		 * Integer.valueOf as the threshold, so a non-integer value there throws
		 * NumberFormatException.
		 */
		private static String amount = "-36";
		private static Calendar expiryCal=null;

		private static SimpleDateFormat sdf= null ;
		private static String exp_date=null;
	
	/**
	 * Takes the integer part of a BigDecimal by cutting its string form at the decimal point,
	 * stores it in amount and prints it; any exception is printed rather than rethrown.
	 */
	public static void main(String[] args){
		
		try{
			logger.info("###### Main3 main() ");
			BigDecimal amountd=new BigDecimal(".03");
			amount = amountd+"";
			// Worked trace: new BigDecimal(".03").toString() is "0.03", indexOf(".") is 1, so
			// substring(0, 1) leaves "0". A value with no "." would make indexOf return -1 and
			// substring throw.
			amount =amount.substring(0, amount.indexOf("."));
			System.out.println(amount);
		}catch(JedisConnectionException jex){
			System.out.println("Jedis Is not running. Stop Charging....");
		}catch(Exception ex){
			ex.printStackTrace();		
			System.out.println("Exception in main method: "+ex.getMessage()); 
			
		}		
	}
		
	/**
	 * Returns a two-element array: [0] is "1" when the reply's response code was 0 and "2"
	 * otherwise, and [1] is the raw responseCode or faultCode text, or null if no such member was
	 * read.
	 */
	private static String[] getResultStr(String xmlResponse) {

		logger.info("###### Main2 getResultStr() ");
		String resultStr[] = new String[2];
		String resultCode = "";
		String resultString = "";

		String memberInfo = "";
		String memberName = "";
		String memberValue = "";
		String responseCode = "";

		try {
@SuppressWarnings("unused")
			List memberInfoList;
			int x = 0;
			// Only the exact empty string takes this branch; a null reply goes to the parser
			// branch, where any exception ends in the same "605" code.
			if (xmlResponse != null && xmlResponse.equals("")) {
				System.out.println("Response not received");
				resultCode = "605";
				resultString = "System Error";
			} else {
				try {
					CustomXMLReader customXmlProcess = new CustomXMLReader(xmlResponse);
					memberInfoList = customXmlProcess.readXMLResponseList("member");
					// Walks every struct member in order, so if several code members are present,
					// the last one read decides resultCode.
					for (x=0;x<memberInfoList.size();x++){
						memberInfo = memberInfoList.get(x).toString();
						customXmlProcess.LoadXml(memberInfo);
	
						memberName = customXmlProcess.readXMLResponse("name");
						memberValue = customXmlProcess.readXMLResponse("value");
	
						// Reloads the reader with the member's inner value XML so that the typed
						// tag (int, i4 or string) is read from that value and not from the whole
						// reply.
						customXmlProcess.LoadXml(memberValue);
						if (memberName.equals("responseCode") || memberName.equals("faultCode")) {
							responseCode = customXmlProcess.readXMLResponse("int");
							// XML-RPC allows both int and i4 for integers, so i4 is tried when the
							// int tag yields an empty string.
							if(responseCode.equals(""))
								responseCode = customXmlProcess.readXMLResponse("i4");
							resultStr[1] = responseCode;
							// A code of "0" is mapped to "000", the only value the check below
							// treats as success; "102", for example, stays "102" and gives flag
							// "2".
							if(responseCode.equals("0"))	resultCode = "000";
							else	resultCode = responseCode;
	
						} else if (memberName.equals("originTransactionID") || memberName.equals("faultString")){
							resultString = customXmlProcess.readXMLResponse("string");
						}
					}				
					}
				catch (Exception ex) {
					// Any parse failure leaves the code as "605", so the flag becomes "2";
					// resultStr[1] keeps whatever code was read before the failure, or null.
					resultCode = "605";
					resultString = "System Error";
				}
			}

			// A reply with no responseCode or faultCode member leaves resultCode as "", which also
			// yields "2".
			if (resultCode.equals("000")) {
				resultStr[0] = "1";
			} else {
				resultStr[0] = "2";
			}

		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		return resultStr;
	}
	
	/**
	 * Sends an UpdateBalanceAndDate request using the configuration keys ending in _JAZZ and
	 * returns the reply from its "<?xml" declaration onward; network and parse errors propagate to
	 * the caller.
	 */
	private static String sendChargingRequestJazz(String msisdn, String expirydate, String refid , String amount) throws Exception{
		
		logger.info("###### Main2 sendChargingRequestJazz() ");
		String bodyPacket = "";
		String bodyParam = "";
		String requestMsg = "";
		String result ="";
		String serial_no ="";
		System.out.println("msisdn: "+ msisdn +  ", Expiry Date: "+ expirydate + ", Reference Id: " + refid +", Amount: "+amount);
		
		DataInputStream incomingStream = null;
		DataOutputStream outgoingStream = null;
		String replyMsg = "";
		int tokencount = 0, token;		
		
		String operationName="UpdateBalanceAndDate";	
		
		String nodeType = ConfigurationLoader.getProperty("NODE_TYPE_JAZZ");
		String hostName = ConfigurationLoader.getProperty("HOSTNAME_JAZZ");
		String operatorID = ConfigurationLoader.getProperty("OPERATOR_ID_JAZZ");
		String transactionType = ConfigurationLoader.getProperty("TRANSACTION_TYPE_JAZZ");
		String transactionCode =  ConfigurationLoader.getProperty("TRANSACTION_CODE_JAZZ");
		String externalData1 = ConfigurationLoader.getProperty("EXTERNAL_DATA1_JAZZ");
		String externalData2 =  ConfigurationLoader.getProperty("EXTERNAL_DATA2_JAZZ");
		String clientVersion =  ConfigurationLoader.getProperty("CLIENT_VERSION_JAZZ");
		
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The time is formatted in UTC, matching the literal offset "+0000".
		String timeStamp = sdf.format(now) + "+0000";
		
		
		bodyParam += "<?xml version=\"1.0\"?>";
		bodyParam += "<methodCall>";
		bodyParam += "<methodName>"+operationName+"</methodName>";
		bodyParam += "<params>";
		bodyParam += "<param>";
		bodyParam += "<value>";
		bodyParam += "<struct>";
		bodyParam += "<member><name>originNodeType</name><value><string>"+nodeType+"</string></value></member>";
		bodyParam += "<member><name>originHostName</name><value><string>"+hostName+"</string></value></member>";
		bodyParam += "<member><name>originTransactionID</name><value><string>"+refid+"</string></value></member>";
		bodyParam += "<member><name>transactionType</name><value><string>"+transactionType+"</string></value></member>";
		bodyParam += "<member><name>transactionCode</name><value><string>"+transactionCode+"</string></value></member>";
		bodyParam += "<member><name>externalData1</name><value><string>"+externalData1+"</string></value></member>";
		bodyParam += "<member><name>externalData2</name><value><string>"+externalData2+"</string></value></member>";
	
		bodyParam += "<member><name>originTimeStamp</name><value><dateTime.iso8601>"+timeStamp+"</dateTime.iso8601></value></member>";
		bodyParam += "<member><name>transactionCurrency</name><value><string>PKR</string></value></member>";
		// Drops the first two characters of msisdn, so a number given with a two-character prefix
		// is sent without it; an msisdn shorter than two characters throws
		// StringIndexOutOfBoundsException.
		bodyParam += "<member><name>subscriberNumber</name><value><string>"+msisdn.substring(2)+"</string></value></member>";
		// The amount is sent as a string member exactly as passed in, with no numeric formatting
		// or validation here.
		bodyParam += "<member><name>adjustmentAmountRelative</name><value><string>"+amount+"</string></value></member>";
		bodyParam += "</struct>";
		bodyParam += "</value>";
		bodyParam += "</param>";
		bodyParam += "</params>"; 
		bodyParam += "</methodCall>";
        
		String IP = ConfigurationLoader.getProperty("UCIP_IP_JAZZ");
		int port = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_PORT_JAZZ"));
		String path = ConfigurationLoader.getProperty("UCIP_PATH_JAZZ");
		String protocolVersion  = ConfigurationLoader.getProperty("UCIP_PROTOCOL_VERSION_JAZZ");
		
		SocketAddress sockaddr = new InetSocketAddress(IP,port);
	    Socket clientsock = new Socket();
	    
	    int timeoutConnectMs = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_CONNECT_TIMEOUT_JAZZ"));
	    int timeoutWaitS = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_WAIT_TIMEOUT_JAZZ"));
	    
	    // Socket.setSoTimeout takes milliseconds, so the configured wait value is read as
	    // milliseconds here; a blocked read past it throws SocketTimeoutException to the caller.
	    clientsock.setSoTimeout(timeoutWaitS);
	    clientsock.connect(sockaddr,timeoutConnectMs);
       
        bodyPacket = bodyParam;
        
        // Content-Length is the body's char count, which matches the byte count only while every
        // character encodes to one byte.
        int bodyLen = bodyPacket.length();
        // HTTP/1.0 with "Connection: close" makes the server end the stream after the reply, which
        // lets the read loop below stop at -1; headers are separated by bare "\n" and end with a
        // blank line.
        requestMsg= "POST " + path + " HTTP/1.0";
        requestMsg += "\nContent-Type: text/xml; charset=utf-8";
        requestMsg += "\nContent-Length: " + bodyLen;
        requestMsg += "\nUser-Agent: " + hostName + "/" + protocolVersion + "/" + clientVersion;
        requestMsg += "\nConnection: close";
        // operatorID is placed after "Basic" as-is; no encoding is applied here, so the configured
        // value must already be in the form the server expects.
        requestMsg += "\nAuthorization: Basic "+ operatorID;
        requestMsg += "\n\n";
         
       requestMsg += bodyPacket;  
       // headers carry the credentials, so only the body is printed
       System.out.println("Request: -> "+bodyPacket);  
         
       outgoingStream = new DataOutputStream(clientsock.getOutputStream());
       // getBytes() uses the platform default charset, while the header declares utf-8.
       byte []buf = requestMsg.getBytes();
       outgoingStream.write(buf);
       
       incomingStream = new DataInputStream(clientsock.getInputStream());
  
       // Reads one byte at a time and casts each to a char, so multi-byte characters are not
       // decoded; the loop stops as soon as the closing methodResponse tag appears, without
       // waiting for end of stream.
       while ( (token = incomingStream.read()) != -1){
			replyMsg += (char)token;
			tokencount++;
			if( (replyMsg.indexOf("</methodResponse>")) != -1 ) break;			
       }
       
       System.out.println(msisdn + " ,Jazz Charging Request Response: -> "+ replyMsg );
       
       incomingStream.close();        
       outgoingStream.close();
       clientsock.close();
       // If the reply holds no "<?xml", indexOf gives -1 and substring(-1) throws
       // StringIndexOutOfBoundsException, which reaches the caller.
       int pos = replyMsg.indexOf("<?xml");
       result = replyMsg.substring(pos );
		return result;
	}
	
	/**
	 * Same request flow as sendChargingRequestJazz but with the _WARID keys and a body that
	 * declares utf-8 encoding. It returns null instead of throwing when the reply is empty.
	 */
	private static String sendChargingRequestWarid(String msisdn, String expirydate, String refid , String amount) throws Exception{
		
		logger.info("###### Main2 sendChargingRequestWarid() ");
		String bodyPacket = "";
		String bodyParam = "";
		String requestMsg = "";
		String result=null ;
		String serial_no ="";
		System.out.println("msisdn: "+ msisdn +  ", Expiry Date: "+ expirydate + ", Reference Id: " + refid+", Amount: "+amount);
		
		DataInputStream incomingStream = null;
		DataOutputStream outgoingStream = null;
		String replyMsg = "";
		int tokencount = 0, token;		
		
		String operationName="UpdateBalanceAndDate";	
		
		String nodeType = ConfigurationLoader.getProperty("NODE_TYPE_WARID");
		String hostName = ConfigurationLoader.getProperty("HOSTNAME_WARID");
		String operatorID = ConfigurationLoader.getProperty("OPERATOR_ID_WARID");
		String transactionType = ConfigurationLoader.getProperty("TRANSACTION_TYPE_WARID");
		String transactionCode =  ConfigurationLoader.getProperty("TRANSACTION_CODE_WARID");
		String externalData1 = ConfigurationLoader.getProperty("EXTERNAL_DATA1_WARID");
		String externalData2 =  ConfigurationLoader.getProperty("EXTERNAL_DATA2_WARID");
		String clientVersion =  ConfigurationLoader.getProperty("CLIENT_VERSION_WARID");
		
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		// No time zone is set, so the time is formatted in the JVM default zone, with "+0000"
		// appended.
		String timeStamp = sdf.format(now) + "+0000";
		
		
		bodyParam += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		bodyParam += "<methodCall>";
		bodyParam += "<methodName>"+operationName+"</methodName>";
		bodyParam += "<params>";
		bodyParam += "<param>";
		bodyParam += "<value>";
		bodyParam += "<struct>";
		bodyParam += "<member><name>originNodeType</name><value><string>"+nodeType+"</string></value></member>";
		bodyParam += "<member><name>originHostName</name><value><string>"+hostName+"</string></value></member>";
		bodyParam += "<member><name>originTransactionID</name><value><string>"+refid+"</string></value></member>";
		bodyParam += "<member><name>transactionType</name><value><string>"+transactionType+"</string></value></member>";
		bodyParam += "<member><name>transactionCode</name><value><string>"+transactionCode+"</string></value></member>";
		bodyParam += "<member><name>externalData1</name><value><string>"+externalData1+"</string></value></member>";
		bodyParam += "<member><name>externalData2</name><value><string>"+externalData2+"</string></value></member>";
	
		bodyParam += "<member><name>originTimeStamp</name><value><dateTime.iso8601>"+timeStamp+"</dateTime.iso8601></value></member>";
		bodyParam += "<member><name>transactionCurrency</name><value><string>PKR</string></value></member>";
		bodyParam += "<member><name>subscriberNumber</name><value><string>"+msisdn.substring(2)+"</string></value></member>";
		bodyParam += "<member><name>adjustmentAmountRelative</name><value><string>"+amount+"</string></value></member>";
		bodyParam += "</struct>";
		bodyParam += "</value>";
		bodyParam += "</param>";
		bodyParam += "</params>"; 
		bodyParam += "</methodCall>";
        
		String IP = ConfigurationLoader.getProperty("UCIP_IP_WARID");
		int port = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_PORT_WARID"));
		String path = ConfigurationLoader.getProperty("UCIP_PATH_WARID");
		String protocolVersion  = ConfigurationLoader.getProperty("UCIP_PROTOCOL_VERSION_WARID");
		
		SocketAddress sockaddr = new InetSocketAddress(IP,port);
	    Socket clientsock = new Socket();
	    
	    int timeoutConnectMs = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_CONNECT_TIMEOUT_WARID"));
	    int timeoutWaitS = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_WAIT_TIMEOUT_WARID"));
	    
	    clientsock.setSoTimeout(timeoutWaitS);
	    clientsock.connect(sockaddr,timeoutConnectMs);
       
        bodyPacket = bodyParam;
        
        int bodyLen = bodyPacket.length();
        requestMsg= "POST " + path + " HTTP/1.0";
        requestMsg += "\nContent-Type: text/xml; charset=utf-8";
        requestMsg += "\nContent-Length: " + bodyLen;
        requestMsg += "\nUser-Agent: " + hostName + "/" + protocolVersion + "/" + clientVersion;
        requestMsg += "\nConnection: close";
        requestMsg += "\nAuthorization: Basic "+ operatorID;
        requestMsg += "\n\n";
         
       requestMsg += bodyPacket;  
       // headers carry the credentials, so only the body is printed
       System.out.println("Request: -> "+bodyPacket);  
         
       outgoingStream = new DataOutputStream(clientsock.getOutputStream());
       byte []buf = requestMsg.getBytes();
       outgoingStream.write(buf);
       
       incomingStream = new DataInputStream(clientsock.getInputStream());
  
       while ( (token = incomingStream.read()) != -1){
			replyMsg += (char)token;
			tokencount++;
			if( (replyMsg.indexOf("</methodResponse>")) != -1 ) break;			
       }
       
       System.out.println(msisdn + " ,Warid Charging Request Response: -> "+ replyMsg );
       
       incomingStream.close();        
       outgoingStream.close();
       clientsock.close();
       // Only a non-empty reply is cut at "<?xml"; a reply with content but no declaration still
       // makes substring(-1) throw.
       if(replyMsg != null && replyMsg.length() > 0)
       {
	       int pos = replyMsg.indexOf("<?xml");
	       result = replyMsg.substring(pos);
       }
       System.out.println("Result for "+ msisdn +" is"+result);
		return result;
	}
	
	/**
	 * Pulls the accountValue1 string out of a GetBalanceAndDate reply and returns it, or "-1" when
	 * the reply is empty, null or cannot be sliced.
	 */
	private static String getBalanceResultStr(String xmlResponse) {
		logger.info("###### Main2 getBalanceResultStr() ");
		
		String resultStr = "-1";

		try {
			
			// A null argument throws NullPointerException here, which the outer catch prints, and
			// "-1" is returned.
			if (xmlResponse.equals("")) {
				System.out.println("Response not received");
			} else {
				try {
					// cut out the accountValue1 member, which ends where creditClearanceDate begins
					int pos=xmlResponse.indexOf("<name>accountValue1</name>");
					int pos1=xmlResponse.indexOf("<name>creditClearanceDate</name>");
					// Both indexes are moved 9 characters back, so the slice starts ahead of
					// accountValue1's "<member>" and ends ahead of creditClearanceDate's member.
					// If either name is absent, indexOf's -1 makes the bounds negative, substring
					// throws, and the inner catch keeps "-1".
					xmlResponse = xmlResponse.substring(pos-9, pos1-9);
					System.out.println("Robin xmlResponse"+xmlResponse);
					CustomXMLReader customXmlProcess = new CustomXMLReader(xmlResponse);
					// Returns the first string element in the slice, which is accountValue1's
					// value, since the slice holds only that member.
					resultStr = customXmlProcess.readXMLResponse("string");
					
				}				
				 
				catch (Exception ex) {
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
	 * Queries a balance with GetBalanceAndDate using the keys without an operator suffix, and
	 * stores the parsed value in balance. It then logs an error when that value is greater than
	 * the static amount, and returns the reply from "<?xml" onward.
	 */
	private static String sendBalanceRequest(String msisdn) throws Exception{
		
		String bodyPacket = "";
		String bodyParam = "";
		String requestMsg = "";
		String result ="";
		String serial_no ="";
		// A new reference ID is made per call, so the originTransactionID differs from any ID the
		// caller holds.
		String refid=CreateRefID();
		System.out.println("msisdn: "+ msisdn +  ",Reference Id: " + refid+", Amount: "+amount);
		
		DataInputStream incomingStream = null;
		DataOutputStream outgoingStream = null;
		String replyMsg = "";
		int tokencount = 0, token;		
		
		String operationName="GetBalanceAndDate";	
		
		String nodeType = ConfigurationLoader.getProperty("NODE_TYPE");
		String hostName = ConfigurationLoader.getProperty("HOSTNAME");
		String operatorID = ConfigurationLoader.getProperty("OPERATOR_ID");
		String transactionType = ConfigurationLoader.getProperty("TRANSACTION_TYPE");
		String transactionCode =  ConfigurationLoader.getProperty("TRANSACTION_CODE");
		String externalData1 = ConfigurationLoader.getProperty("EXTERNAL_DATA1");
		String externalData2 =  ConfigurationLoader.getProperty("EXTERNAL_DATA2");
		String clientVersion =  ConfigurationLoader.getProperty("CLIENT_VERSION");
		
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		String timeStamp = sdf.format(now) + "+0000";
		
		bodyParam = "<?xml version=\"1.0\"?>";
		bodyParam += "<methodCall>";
		bodyParam += "<methodName>"+operationName+"</methodName>";
		bodyParam += "<params>";
		bodyParam += "<param>";
		bodyParam += "<value>";
		bodyParam += "<struct>";
		bodyParam += "<member><name>originNodeType</name><value><string>"+nodeType+"</string></value></member>";
		bodyParam += "<member><name>originHostName</name><value><string>"+hostName+"</string></value></member>";
		bodyParam += "<member><name>originTransactionID</name><value><string>"+refid+"</string></value></member>";
	
		bodyParam += "<member><name>originTimeStamp</name><value><dateTime.iso8601>"+timeStamp+"</dateTime.iso8601></value></member>";
		// Same two-character prefix removal as in the charging requests.
		bodyParam += "<member><name>subscriberNumber</name><value><string>"+msisdn.substring(2) +"</string></value></member>";
		bodyParam += "</struct>";
		bodyParam += "</value>";
		bodyParam += "</param>";
		bodyParam += "</params>"; 
		bodyParam += "</methodCall>";
		
		String IP = ConfigurationLoader.getProperty("UCIP_IP");
		int port = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_PORT"));
		String path = ConfigurationLoader.getProperty("UCIP_PATH");
		String protocolVersion  = ConfigurationLoader.getProperty("UCIP_PROTOCOL_VERSION");
		
		SocketAddress sockaddr = new InetSocketAddress(IP,port);
	    Socket clientsock = new Socket();
	    
	    int timeoutConnectMs = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_CONNECT_TIMEOUT"));
	    int timeoutWaitS = Integer.parseInt(ConfigurationLoader.getProperty("UCIP_WAIT_TIMEOUT"));
	    
	    clientsock.setSoTimeout(timeoutWaitS);
	    clientsock.connect(sockaddr,timeoutConnectMs);
       
        bodyPacket = bodyParam;
        
        int bodyLen = bodyPacket.length();
        requestMsg= "POST " + path + " HTTP/1.0";
        requestMsg += "\nContent-Type: text/xml; charset=utf-8";
        requestMsg += "\nContent-Length: " + bodyLen;
        requestMsg += "\nUser-Agent: " + hostName + "/" + protocolVersion + "/" + clientVersion;
        requestMsg += "\nConnection: close";
        requestMsg += "\nAuthorization: Basic "+ operatorID;
        requestMsg += "\n\n";
         
       requestMsg += bodyPacket;  
       // headers carry the credentials, so only the body is printed
       System.out.println("Balance Request: -> "+bodyPacket);  
         
       outgoingStream = new DataOutputStream(clientsock.getOutputStream());
       byte []buf = requestMsg.getBytes();
       outgoingStream.write(buf);
       
       incomingStream = new DataInputStream(clientsock.getInputStream());
  
       while ( (token = incomingStream.read()) != -1){
			replyMsg += (char)token;
			tokencount++;
			if( (replyMsg.indexOf("</methodResponse>")) != -1 ) break;			
       }
       incomingStream.close();        
       outgoingStream.close();
       clientsock.close();
       
       System.out.println(msisdn + " ,sendBalanceRequest() : Response: replyMsg -> "+ replyMsg );
      
       // A reply with no "<?xml" makes substring(-1) throw before balance is updated.
       int pos = replyMsg.indexOf("<?xml");
       result = replyMsg.substring(pos );
       System.out.println(msisdn + " ,sendBalanceRequest() : Response: -> result ->\t "+ result);
       // The shared static balance is overwritten here, so a later reader sees this subscriber's
       // value.
       balance=getBalanceResultStr(result);
       System.out.println("Robin Balance for "+ msisdn +" is"+balance+ " with transaction id " + refid);
       int int_bal = 0;
       // A null or empty balance leaves int_bal at 0; "-1" from a failed parse parses to -1, while
       // decimal text such as "12.5" throws NumberFormatException.
       if (balance != null && balance.length() > 0)
       {
    	   int_bal= Integer.valueOf(balance);
       }
       // Uses the static amount, not a parameter, so the threshold is whatever main or other code
       // last stored there.
       int int_amount= Integer.valueOf(amount);
       // Example: balance "50" against amount "-36" gives 50 > -36, so the critical message is
       // printed and logged; equal values do not trigger it.
       if(int_bal>int_amount){
    	   System.out.println("Robin Balance for "+ msisdn +" is="+int_bal+ " with transaction id " + refid+" is critical!!!!!");
    	   logger.error("Robin Balance for "+ msisdn +" is="+int_bal+ " with transaction id " + refid+" is critical!!!!!");	
       }
		return result;
	}
	/**
	 * Builds an ID from the current local time as ddMMyyHHmmss (12 digits) followed by a random
	 * 5-digit decimal, 17 characters in all; two IDs made in the same second differ only in the
	 * random part.
	 */
	public static String CreateRefID() {
		
		int min = 10000;
	    int max = 99999;
	    Random r = new Random();
	    // nextInt(90000) yields 0 to 89999, so adding 10000 gives 10000 to 99999 inclusive, always
	    // five digits.
	    int decRand = (r.nextInt((max-min)+1)+min);
	    String hexRand = Integer.toHexString(decRand);
		
		String mapgwPrefix="";
		DateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
		
		Date now = new Date();
		Calendar cal = Calendar.getInstance();

		String dateStr = dateFormat.format(cal.getTime());
		// The prefix is empty, and the decimal value is appended, not the hex form computed above.
		String refID = mapgwPrefix + dateStr + decRand;
		
		return refID;
	}
}
