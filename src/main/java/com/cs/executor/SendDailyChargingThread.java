/*
 * Charges one subscriber number through a remote charging endpoint and records the outcome, one
 * Runnable per number. run calls chargeUser, reads responseCode, IS_SUCCESS_CHARGE and message
 * from the parsed JSON, and maps the message to a stored code. It then updates charge_attempts,
 * copies today's rows into sm_charge_attempts and, on success, sends an SMS. Direct database
 * writes share the conn field, which the helpers open lazily and run closes at the end. Inserts
 * for charge_mem and subscriber_mem are not executed here; their SQL text is added to a Redis set
 * under the REDIS_KEY property.
 */
package com.cs.executor;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.DatabaseException;
import com.cs.common.Helper;
import com.cs.common.RedisConnectionManager;
import com.cs.common.Service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import redis.clients.jedis.Jedis;

public class SendDailyChargingThread implements Runnable
{

	private static Logger logger = Logger.getLogger(SendDailyChargingThread.class);

	private Service service = null;
	private String msisdn = null;
	private Jedis jedis = null;
	/**
	 * Opened by getCodeAgainstMessage, updateChargeAttempt and insertSMRecord when null or closed,
	 * and closed in run's finally block.
	 */
	private Connection conn = null;
	private String smsFailTextNumbers = "";
	private JSONParser parser = new JSONParser();
	private String amount = null;
	private String access_token = null;

	Object param = null;

	/**
	 * Read from configuration once per instance; every queued SQL statement goes into the Redis
	 * set with this key.
	 */
	String redis_key = ConfigurationLoader.getProperty("REDIS_KEY");

	/**
	 * Only stores the number, token and amount; no network or database work happens until run.
	 */
	public SendDailyChargingThread(String msisdn, String access_token, String amount)
	{
		logger.info("###### SendDailyChargingThread SendDailyChargingThread() ");
		this.msisdn		=	msisdn;
		this.access_token = access_token;
		this.amount = amount;
	}

	@Override
	public void run() 
	{
		logger.info("###### SendDailyChargingThread run() ");

		logger.debug("new chunk received, sending charging requests..." + msisdn);

		try
		{
			JSONObject chargingDetails = null;
			chargingDetails = chargeUser(msisdn,access_token,amount);
			

			logger.info("###### SendDailyChargingThread run() chargingdetail = " + chargingDetails);
			logger.info(chargingDetails);
			// chargeUser returns null when the endpoint answers with nothing or the call or parse
			// throws; that case is queued to charge_mem as a 420 failure and charge_attempts is
			// left untouched.
			if(chargingDetails != null){

				logger.info("###### SendDailyChargingThread run() chargingDetails is not Null");
				// Missing fields fall back to failure values: code 420, not charged, and a generic
				// message.
				String responseCode = chargingDetails.get("responseCode") ==null ? "420" :  chargingDetails.get("responseCode").toString();
				String isCharged = chargingDetails.get("IS_SUCCESS_CHARGE")==null ? "N" :  chargingDetails.get("IS_SUCCESS_CHARGE").toString();
				String message = chargingDetails.get("message")==null ? "Charging Failed!" : chargingDetails.get("message").toString();
				// A message with no code, or a failed lookup, gives null, stored as a null code.
				String codeAgainstMessage = getCodeAgainstMessage(message);

				// Any code other than 100, compared after trimming and ignoring case, is a failure
				// that gives status -100. A stored code that isn't numeric makes Integer.valueOf
				// throw, which ends in the catch below.
				if( ! (responseCode.trim().equalsIgnoreCase("100") ))
				{
					logger.info("cellno:"+ msisdn + ", " + message);
					updateChargeAttempt(msisdn, codeAgainstMessage == null ? null : Integer.valueOf(codeAgainstMessage), message, amount, -100);
					// Runs after updateChargeAttempt so the copied rows carry the response just
					// written.
					insertSMRecord(msisdn);			
				}

				// Success needs code 100 and IS_SUCCESS_CHARGE present and not exactly "N". For
				// example, {"responseCode":"100","IS_SUCCESS_CHARGE":"Y"} takes this branch, while
				// code 100 with the flag missing or "N" matches neither branch and writes nothing.
				if(responseCode.trim().equalsIgnoreCase("100") && !isCharged.equals("N") )
				{
					logger.info("cellno:"+ msisdn + ", " + chargingDetails.get("message"));
					updateResponse(100, responseCode, msisdn, conn, service, message );
					updateChargeAttempt(msisdn, codeAgainstMessage == null ? null : Integer.valueOf(codeAgainstMessage), message, amount, 100);
					insertSMRecord(msisdn);
					// sendSMS swallows its own errors, so a lost SMS leaves the charge records as
					// written.
					sendSMS(msisdn,"charging_success_sms");	
				}
			} else {
				updateResponse(-100,"420",msisdn,conn,service,"Charging attempt failed");
			}
		}
		catch(Exception le)
		{
			// Any exception from the steps above is logged with its full stack trace and queued as
			// a 420 failure carrying the exception's message.
			StringBuffer sb = new StringBuffer(500);
			StackTraceElement[] st = le.getStackTrace();
			sb.append(le.getClass().getName() + ": " + le.getMessage() + "\n");
			for(int ile = 0; ile < st.length; ile++)
				sb.append("\t at " + st[ile].toString() + "\n");

			updateResponse(-100,"420",msisdn,conn,service,le.getMessage());
			logger.error("exception : " + sb.toString());

		}
		finally
		{
			// Runs on every path; conn is still null here when chargeUser returned null, because
			// only the lookup and attempt helpers open it.
			Helper.closeConnection(conn);
		}

	}



	/**
	 * Maps a response message to its code by exact text match. This returns null when the message
	 * has no code or the helper throws its DatabaseException. Connection errors are only printed, and the query still runs
	 * on whatever conn holds.
	 */
	private String getCodeAgainstMessage(String message)
	{
		try {
			if (conn == null || conn.isClosed()) {
				conn = DBConnectionManager.getInstance().getConnection();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		String result = null;
		try
		{
			logger.info("message: " + message + ", getting code against message...");
			// Objects.toString with a null default keeps a missing row as null rather than the
			// text "null"; a numeric code 101 comes back as "101".
			result = Objects.toString(DBHelper.getInstance().singleResult(" Select response_code from response_codes_def where response_message = ?", conn, message), null);
			logger.info("message: " + message + ", got code agaisnt message!!!");

		}
		catch( com.agiserver.helper.DatabaseException e)
		{
			logger.info("cellno: "+ message +", Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Writes the outcome onto every charge_attempts row for the number, stamping now() and raising
	 * attempt_no by one per call. status is 100 or -100 from run, and responseCode may be null
	 * when the message had no code. Database errors are logged and swallowed, so run still goes on
	 * to insertSMRecord.
	 */
	private void updateChargeAttempt(String cellno, Integer responseCode, String responseSMS, String amount, int status)
	{
		try {
			logger.info("###### SendDailyChargingThread updateChargeAttempt() ");
			if (conn == null || conn.isClosed()) {
				conn = DBConnectionManager.getInstance().getConnection();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		try
		{
			DBHelper.getInstance().executeDml("UPDATE charge_attempts SET response_dt = now(), response_code = ?, response_msg = ?, status = ?, charge_amount = ?, attempt_no = attempt_no + 1 WHERE cellno = ?",
					conn, responseCode, responseSMS, status, amount, cellno);
			logger.info("cellno: "+ cellno +", charge attempt updated!!!");
			logger.info("###### SendDailyChargingThread updateChargeAttempt()  charge attemp updated");

		}
		catch( com.agiserver.helper.DatabaseException e)
		{
			logger.info("cellno: "+ cellno +", Exception: " + e.getMessage());
			e.printStackTrace();
		}

	}


	/**
	 * Copies the number's charge_attempts rows whose cur_dt is today into sm_charge_attempts,
	 * passing null for id. Each call copies again, so two calls in one day give two copies. Errors
	 * are logged and swallowed.
	 */
	private void insertSMRecord(String cellno)
	{

		try {

			logger.info("###### SendDailyChargingThread insertSMRecord() ");
			if (conn == null || conn.isClosed()) {
				conn = DBConnectionManager.getInstance().getConnection();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		try
		{	
			logger.info("cellno: "+ cellno +", inserting data into sm_charging_attempts...");
			DBHelper.getInstance().executeDml("INSERT INTO sm_charge_attempts (id, cellno, cur_dt, request_dt, service_id, api_url, status, sub_mode, charge_amount, response_dt, response_code, response_msg)  select null, cellno, cur_dt, request_dt, service_id,  api_url, status, sub_mode, charge_amount, response_dt, response_code, response_msg from charge_attempts where cellno=? AND (cur_dt)= CURDATE() ", 
					conn, cellno);
			logger.info("cellno: "+ cellno +", sm_charging_attempts data inserted!!!");

		}
		catch( com.agiserver.helper.DatabaseException e)
		{
			logger.info("cellno: "+ cellno +", Exception: " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Queues, rather than runs, an insert into subscriber_mem. next_charge_dt is today plus the
	 * service's charge interval in days, so an interval of 30 gives CURDATE() + 30 days.
	 * charge_attempt_dt receives param's text form, which is the SQL word null while param is
	 * null.
	 */
	public void updateSubscriber(String msisdn, Service service, Connection conn) {


		try
		{
			logger.info("###### SendDailyChargingThread updateSubscriber() ");
			String strSqlSubscriberUpdate = "INSERT INTO subscriber_mem (cellno,next_charge_dt,last_charge_dt,service_id,charge_attempt_dt) VALUES " +
					"('" + escapeSql(msisdn) + "',DATE_ADD(CURDATE(), INTERVAL " + service.getChargeInterval() + " DAY),now(),"+service.getId()+","+param+");" ;	

			jedis = RedisConnectionManager.getInstance().getConnection();
			
			// Each call borrows a Redis connection and closes it; sadd adds to a set, so a
			// statement with identical text already present is not stored twice.
			jedis.sadd(redis_key, strSqlSubscriberUpdate);
			jedis.close();

		}catch(Exception ex)
		{
			if (jedis != null) jedis.close();
			logger.info("Exception: " + ex.getMessage());

			StringBuffer sb = new StringBuffer(500);
			StackTraceElement[] st = ex.getStackTrace();
			sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");
			for(int ile = 0; ile < st.length; ile++)
				sb.append("\t at " + st[ile].toString() + "\n");

			logger.error("exception : " + sb.toString());			

			ex.printStackTrace();
		}

	}

	public void saveSubscriberState(String cellno, Connection conn)
	{
		int rv = 0;
		logger.info("###### SendDailyChargingThread saveSubscriberState() ");
		try
		{

			
			// Reassigning the parameter affects only this call; the caller's own variable keeps
			// its old connection.
			if (conn == null || conn.isClosed()) {
				conn = DBConnectionManager.getInstance().getConnection();
			}
			
			if (rv > 0)
				logger.info(cellno + ", Subscriber state saved :)");
			else
				logger.info(cellno + ", Subscriber did not saved :(");
		}
		catch(Exception ex)
		{
			StringBuffer sb = new StringBuffer(500);
			StackTraceElement[] st = ex.getStackTrace();
			sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");
			for(int ile = 0; ile < st.length; ile++)
				sb.append("\t at " + st[ile].toString() + "\n");

			logger.error("exception : " + sb.toString());

			logger.info("Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * this method puts the insert query for charge_mem in redis
	 */
	public void updateResponse(int status, String responseCode, String msisdn, Connection conn, Service service, String message) 
	{
		
		try
		{	
			logger.info("###### SendDailyChargingThread updateResponse() ");
			
			// stat receives the 100 or -100 argument while status is fixed at 0, and the amount
			// comes from service. For example, number 123, code 420 and message it's down give
			// ('123', amount, -100, '420', id, now(), 0, 'it''s down').
			String qry = "INSERT INTO charge_mem (cellno,amount,stat,error_code,service_id,updated,status,message) VALUES " +
					"('" + escapeSql(msisdn) + "', " + service.getAmount() + ", " + status + ", '" + escapeSql(responseCode) + "'," + service.getId() +  ",now(),0,'" + escapeSql(message) + "');";

			jedis = RedisConnectionManager.getInstance().getConnection();
			
			jedis.sadd(redis_key, qry);
			jedis.close();
		}
		catch(Exception ex )
		{
			if (jedis != null) jedis.close();
			logger.info("Exception: "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * escapes a value placed inside a quoted SQL string literal
	 */
	private static String escapeSql(String value)
	{
		// Doubles backslashes and single quotes, so it's\ok becomes it''s\\ok. A null input
		// returns null, which the concatenation above then writes as the letters null inside the
		// quotes.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * this method does the actual 'charging' thing
	 */
	public JSONObject chargeUser(String cellno, String access_token, String amount)
	{
		JSONObject chargingDetails = null;
		logger.info("###### SendDailyChargingThread chargeUser() ");
		try
		{
			logger.info("cellno: "+ cellno +", attempting charging...");		
			// Partner and product ids are read from configuration on every call.
			String partnerID = ConfigurationLoader.getProperty("PARTNER_ID");
			String productID = ConfigurationLoader.getProperty("PRODUCT_ID");

			String apiResponse = Helper.makeTPWebServiceRequest("kz_charging?cellno="+cellno+"&token="+access_token+"&amount="+amount+"&partnerID="+partnerID+"&productID="+productID);

			if(apiResponse != null && apiResponse.trim().length()>0)
			{
				logger.info("cellno: "+ cellno +", chargingApi Response: "+apiResponse);
				// A malformed body makes parse throw, and a body that isn't a JSON object makes
				// the cast throw. Both end in the catch and return null, the same as an empty
				// body.
				chargingDetails = (JSONObject) parser.parse(apiResponse);

			}else{
				logger.info("cellno: "+ cellno +", charging failed.");
			}

		}catch(Exception ex)
		{
			StringBuffer sb = new StringBuffer(500);
			StackTraceElement[] st = ex.getStackTrace();
			sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");
			for(int ile = 0; ile < st.length; ile++)
				sb.append("\t at " + st[ile].toString() + "\n");
			logger.error("exception : " + sb.toString());	


			logger.error("cellno:"+ cellno +", threadID:"+Thread.currentThread().getId()+", exception: " + ex.getMessage(), ex);
		}
		return chargingDetails;
	}

	/**
	 * Asks the SMS endpoint to send the message registered under keyword. The response is only
	 * logged, and exceptions are logged and swallowed, so the caller never sees a failure.
	 */
	public void sendSMS(String cellno, String keyword)
	{
		try
		{
			logger.info("###### SendDailyChargingThread sendSMS() ");

			logger.info("cellno: "+ cellno +", sending...");	

			String apiResponse = Helper.makeWebServiceRequest("sendSms?cellno="+cellno+"&smsKeyWord="+keyword);

			if(apiResponse != null && apiResponse.trim().length()>0)
			{
			}else{
				logger.info("cellno: "+ cellno +", send SMS.");
			}
			
			logger.info("cellno: "+ cellno +", chargingApi Response: "+apiResponse);

		}catch(Exception ex)
		{
			StringBuffer sb = new StringBuffer(500);
			StackTraceElement[] st = ex.getStackTrace();
			sb.append(ex.getClass().getName() + ": " + ex.getMessage() + "\n");
			for(int ile = 0; ile < st.length; ile++)
				sb.append("\t at " + st[ile].toString() + "\n");
			logger.error("exception : " + sb.toString());	


			logger.error("cellno:"+ cellno +", threadID:"+Thread.currentThread().getId()+", exception: " + ex.getMessage(), ex);
		}
	}

}
