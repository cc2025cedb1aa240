/*
 * Sends OPT_OUT_SMS to each subscriber whose next_charge_dt falls on tomorrow's date. execute
 * takes a connection and holds Main.isOptinSMSRunning while it works. It reads the list through
 * getNextChargingNumbers and calls sendSMS once per row.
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
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class OptoutSMSScheduler implements Job {

	private static final Logger logger = Logger.getLogger(OptoutSMSScheduler.class);

	public void execute(JobExecutionContext context) throws JobExecutionException {
		Connection conn = null;
		logger.info("###### OptoutSMSScheduler getNextChargingNumbers()  ");
			logger.info("###### OptoutSMSScheduler execute()  ");
			// This job sets and clears isOptinSMSRunning, so it shares that flag with anything
			// else that reads it. It is checked outside the try, so a run that finds it set leaves
			// it to the run that set it.
			if(Main.isOptinSMSRunning)
			{
				logger.info("OptoutSMSScheduler is already running..");
				logger.info("###### OptoutSMSScheduler is already running  ");

				return;
			}
		try {
			conn=DBConnectionManager.getInstance().getConnection();
			// The connection is taken before the flag is set. If getConnection throws, finally
			// still clears the flag.
			Main.isOptinSMSRunning=true;
			logger.info("going to process opt in sms..");
			logger.info("###### OptoutSMSScheduler going to process opt in sms  ");

			List<Map<String,Object>> subscriberChunk = new ArrayList<>();
			subscriberChunk=getNextChargingNumbers(conn);

			if(subscriberChunk!=null && subscriberChunk.size()>0) {

				logger.info("list for sms sending size: "+subscriberChunk.size());
				for(Map<String, Object> map:subscriberChunk) {
					// A cellno that is not a String throws ClassCastException. The catch below
					// handles it, which ends the loop and skips the rest of the list.
					String cellno = (String) map.get("cellno");
					sendSMS(cellno, "OPT_OUT_SMS");					
				}
			}
		}
		catch(Exception ex)  
		{
			logger.error(ex.getMessage(),ex);
		}
		finally{
			Main.isOptinSMSRunning=false;
			Helper.closeConnection(conn);
		}

	}

	/**
	 * A null or blank reply is only logged, and exceptions are swallowed, so each row is tried
	 * whatever happened to earlier rows.
	 */
	private void sendSMS(String cellno,String keyword) {
		try {
			logger.info("###### OptoutSMSSchedulersendSMS()  ");
			String apiResponse;
			logger.info("cellno: "+cellno+" ,calling api to send sms...");	

			apiResponse = Helper.makeWebServiceRequest("sendSms?cellno="+cellno+"&smsKeyWord="+keyword);
			if(apiResponse!=null && apiResponse.trim().length()>0) {
			}else {
				logger.info("cellno: "+cellno+" ,sms sending failed");
			}
			logger.info("cellno: "+cellno+" ,send sms response: "+apiResponse);
		}catch (Exception e) {
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+e.getMessage(),e);
		}
	}

	private List<Map<String, Object>> getNextChargingNumbers(Connection conn) {
		try {
			logger.info("###### OptoutSMSScheduler getNextChargingNumbers()  ");
			// Only dates are compared: a run on the 10th at any hour matches every next_charge_dt
			// on the 11th. A DatabaseException returns null, which execute treats like an empty
			// list.
			String query = "Select * from subscriber where date(date_add(now(), INTERVAL 1 DAY))=date(next_charge_dt)";
			logger.info("next call query: "+query);
			return DBHelper.getInstance().query(query, conn);
		} catch (DatabaseException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
}
