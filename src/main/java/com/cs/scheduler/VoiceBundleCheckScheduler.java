/*
 * Runs as a Quartz job that finds voice-bundle subscribers whose next charge date fell on the
 * previous day and unsubscribes each one through the web-service API. execute uses the shared
 * Main.isVoiceBundleRunning flag to skip overlapping runs, opens one connection, loads the
 * subscribers with getNextChargingNumbers and hands each cellno with that connection to
 * unsubscriberUser. A successful API response marks the subscriber's unsubscription records with
 * mode VB.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.main.Main;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class VoiceBundleCheckScheduler implements Job {

	private static final Logger logger = Logger.getLogger(VoiceBundleCheckScheduler.class);
	JSONParser parser = new JSONParser();
	
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		Connection conn = null;
		logger.info("###### VoiceBundleCheckScheduler execute()  ");
		// checked outside the try so an overlapping run does not clear the running flag
		if (Main.isVoiceBundleRunning) {
			logger.info("###### VoiceBundleCheckScheduler execute()  already running ");
			logger.info("VoiceBundleCheckScheduler is already running..");
			return;
		}
		try {
			conn = DBConnectionManager.getInstance().getConnection();
			// Set only after a connection is obtained; the finally block clears it and closes the
			// connection whether processing succeeds or throws.
			Main.isVoiceBundleRunning = true;

			logger.info("going to process opt in sms..");
			List<Map<String, Object>> subscriberChunk = new ArrayList<Map<String, Object>>();
			subscriberChunk = getNextChargingNumbers(conn);
			// getNextChargingNumbers returns null on a query error, so both null and an empty list
			// skip the loop.
			if (subscriberChunk != null && subscriberChunk.size() > 0) {
				logger.info("list for sms sending size: "+subscriberChunk.size());
				for (Map<String, Object> map : subscriberChunk) {
					String cellno = (String) map.get("cellno");
					// Failures for one number are caught and logged inside unsubscriberUser, so
					// the loop goes on with the next number.
					unsubscriberUser(cellno, conn);
				}
			}

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}finally {
			Main.isVoiceBundleRunning = false;
			Helper.closeConnection(conn);
		}
		
	}

	private void unsubscriberUser(String cellno, Connection conn) {
		try {
			logger.info("###### VoiceBundleCheckScheduler unsubscriberUser()  ");
			logger.info("cellno: "+ cellno +" ,calling api to send sms...");
			String apiResponse = Helper.makeWebServiceRequest("unSubscribe?cellno=" + cellno + "&unSubMode=IVR");

			if (apiResponse == null) {
				logger.info("###### VoiceBundleCheckScheduler unsubscriberUser() unsub failed ");
				logger.info("cellno: "+ cellno +", unsub failed.");
				return;
			}

			logger.info("cellno: "+ cellno +", unSubscribeApi Response: " + apiResponse);
			JSONObject unsubDetail = (JSONObject) parser.parse(apiResponse);

			int responseCode = getInteger(unsubDetail.get("responseCode").toString());
			String isUnSub = getString(unsubDetail.get("IS_UN_SUB").toString());

			// Records are updated only when the API reports code 100 and IS_UN_SUB is anything but
			// N; for example code 100 with Y updates both tables, while code 100 with N only logs
			// the message.
			if (responseCode == 100 && !isUnSub.equals("N")) {
				logger.info("###### VoiceBundleCheckScheduler unsubscriberUser() unsub update Db ");
				logger.info("cellno:"+ cellno +", " + unsubDetail.get("message"));
				DBHelper.getInstance().executeDml("UPDATE subscriber_unsub set unsub_mode =? WHERE cellno = ?", conn,
						"VB", cellno);
				// ORDER BY unsub_dt DESC LIMIT 1 limits the change to the newest history row for
				// the number, leaving older unsubscription rows as they were.
				DBHelper.getInstance().executeDml(
						"UPDATE subscriber_unsub_history set unsub_mode =? WHERE cellno = ?  ORDER BY unsub_dt DESC LIMIT 1", conn,
						"VB", cellno);
			} else {
				logger.info("cellno:"+ cellno +", " + unsubDetail.get("message"));
			}

		} catch (Exception e) {
			logger.error("cellno:"+ cellno +", threadID:"+ Thread.currentThread().getId() +", exception: "+e.getMessage(), e);
		}
	}
	
	private List<Map<String, Object>> getNextChargingNumbers(Connection conn) {
		logger.info("###### VoiceBundleCheckScheduler getNextChargingNumbers()  ");
		try {
			// Compares calendar dates only, so a run at any time on one day matches subscribers
			// whose next_charge_dt falls anywhere on the day before.
			String query = "Select * from subscriber where sub_mode='VB' and date(date_sub(now(), INTERVAL 1 DAY))=date(next_charge_dt)";
			logger.info("next call query: "+query);
			return DBHelper.getInstance().query(query, conn);
		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Trims before parsing, so " 100 " gives 100, while null, blank or non-numeric text gives
	 * null.
	 */
	public static Integer getInteger(String number) {
		logger.info("###### VoiceBundleCheckScheduler getInteger()  ");
		if (number == null || number.trim().isEmpty())
			return null;
		Integer intNum;
		try {
			intNum = Integer.parseInt(number.trim());
			return intNum;
		} catch (NumberFormatException e) {
			logger.info("Not a valid Number:" + number);
		}
		return null;
	}
	
	public static String getString(String value)
	{
		if(isEmpty(value))
			return null;
		else
			return value;
	}
	public static boolean isEmpty(String value){
		
		if(isNull(value)) return true;
		if(value.trim().isEmpty()) return true;
		return false;
	}
	/**
	 * Treats the literal text null, in any case and with surrounding spaces, as missing, so
	 * getString returns null for it just as for blank text.
	 */
	public static boolean isNull(String value){
		if(value==null) return true;
		if(value.trim().equalsIgnoreCase("null")) return true;		
		return false;
	}
}
