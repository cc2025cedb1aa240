/*
 * Moves SQL statements queued in a Redis set into MySQL, then merges the staging tables
 * (subscriber_mem, charge_mem, daily_charge_attempts_mem) into subscriber, charge_process and
 * daily_charge_attempts. execute holds Main.isChargingQueryRunning and checks the Redis link. It
 * pops each statement into a JDBC batch and calls executeQueries both during and after the loop.
 * executeQueries reads the conn field that execute opened. If Redis does not answer, every number
 * in CHARGIN_FAILURE_NUMBERS gets an alert through sendSMS and the JVM is stopped. The jedis, conn
 * and stmt fields carry one run's resources between execute and executeQueries.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.common.RedisConnectionManager;
import com.cs.main.Main;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class ChargingQueryScheduler implements Job{

	private static final Logger logger = Logger.getLogger(ChargingQueryScheduler.class);
	private  Jedis jedis=null;
	private  Connection conn;
	private  Statement stmt=null;
	/**
	 * Read once when the job object is created; names the Redis set whose members are SQL
	 * statements added directly to the batch.
	 */
	String redis_key = ConfigurationLoader.getProperty("REDIS_KEY");

	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("going to start query execution from redis set '"+redis_key+"' !");
		logger.info("###### Block ChargingQueryScheduler[execute]");

			// checked outside the try so an overlapping run does not clear the running flag
			if(Main.isChargingQueryRunning)
			{
				logger.info("ChargingQueryScheduler is already running.");
				logger.info("###### Block ChargingQueryScheduler[isChargingQueryRunning]");
				return;
			}
		try{
			// The flag is set inside the try, so finally clears it on every exit, including the
			// early return on an empty set. The only exception is System.exit.
			Main.isChargingQueryRunning = true;
			jedis = RedisConnectionManager.getInstance().getConnection();
			logger.info("checking jedis status jedis.ping: "+jedis.ping()+", jedis.isConnected: "+jedis.isConnected());
			if(!jedis.ping().equalsIgnoreCase("PONG"))
			{
				logger.info("###### checking jedis status jedis.ping:");
				String smsFailTextNumbers = ConfigurationLoader.getProperty("CHARGIN_FAILURE_NUMBERS");
				String smsText =ConfigurationLoader.getProperty("CHARGIN_FAILURE_SMS");
				String[] numbers=smsFailTextNumbers.split(",");
				for (String number:numbers) {
					sendSMS(number,smsText);
				}
				// System.exit does not return, so the finally block never runs and the return
				// below is never reached. Every other job in the process stops with it.
				System.exit(0);
				return;
			}
			if(!jedis.isConnected())
			{
				logger.info("###### checking jedis status isNotConnected");
				String smsFailTextNumbers = ConfigurationLoader.getProperty("CHARGIN_FAILURE_NUMBERS");
				String smsText =ConfigurationLoader.getProperty("CHARGIN_FAILURE_SMS");
				String[] numbers=smsFailTextNumbers.split(",");
				for (String number:numbers) {
					sendSMS(number,smsText);
				}
				System.exit(0);
				return;
			}

			String value=null;
			int i=0;
			// An empty or missing set ends the run before any database connection is taken.
			if(jedis.scard(redis_key)<=0)
			{
				logger.info("no query found in redis!");
				logger.info("###### no query found");
				return;
			}
			conn= DBConnectionManager.getInstance().getConnection();
			stmt = conn.createStatement();
			// spop removes each member as it is read, so each statement reaches the batch once.
			// The loop ends only when the set is empty, so members added while it runs are taken
			// in this same run.
			while((value=jedis.spop(redis_key))!=null) {
				stmt.addBatch(value);
				logger.info("######  ChargingQueryShedular stmt.addBatch(value);");

				i++;
				// Every 500 statements the batch is sent. A failing batch is only logged; its
				// statements have already left Redis, and the loop goes on.
				if(i%500==0) {
					try {
						logger.info("executing batch, batch size: "+i);
						stmt.executeBatch();
					}catch(Exception e) {
						logger.error(e);
					}
				}
				// 20000 is a multiple of 500, so the batch has just been sent when this fires. For
				// example, at i=20000 the 40th batch runs, and then executeQueries merges and
				// empties the staging tables, so the merge sees every statement popped so far.
				if(i%20000==0) {
					logger.info("going to process memory tables for iteration size: "+i);
					executeQueries();	
					logger.info("queries from redis to mysql done");
				}
			}
			// Sends the remainder that did not fill a batch. With 1234 statements, batches ran at
			// 500 and 1000, and the last 234 are sent here.
			stmt.executeBatch();
			jedis.close();

			executeQueries();	
			logger.info("tables charge_process and subscriber has been updated. tables charge_mem and subscriber_mem truncated successfully.");

		}catch (JedisConnectionException jex) {
			logger.info("######  ChargingQueryShedular JedisConnectionException Block");
			logger.info("Jedis Is not running. Stop Charging....");
			logger.error(jex.getMessage(),jex);

			String smsFailTextNumbers = ConfigurationLoader.getProperty("CHARGIN_FAILURE_NUMBERS");
			String smsText =ConfigurationLoader.getProperty("CHARGIN_FAILURE_SMS");
			String[] numbers=smsFailTextNumbers.split(",");
			for (String number:numbers) {
				sendSMS(number,smsText);
			}
			System.exit(0);
			return;
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
		}
		finally{
			Main.isChargingQueryRunning=false;
			if(jedis!=null) jedis.close();
			Helper.closeConnection(conn);
		}
	}


	
	/**
	 * Reopens conn only when it is null or closed. The two updates and the insert read the staging
	 * tables, so the three TRUNCATEs must come after them, or staged rows would be dropped before
	 * being applied.
	 */
	private void executeQueries() throws Exception {
		logger.info("######  ChargingQueryShedular executeQueries");
		if(conn==null || conn.isClosed()) {
			conn=DBConnectionManager.getInstance().getConnection();//make sure that you are using updated connection after jedis' execution
		}
		
		// For joined rows, grace_expire_dt is set as follows. If it is null, it becomes now plus
		// GRACE_INTERVAL_FIRST_CHARGED days. If now is within GRACE_GRANT_INERVAL days after the
		// old value, it becomes now plus GRACE_INTERVAL_RENEW_CHARGED days. Otherwise it gets the
		// first-charge interval again. With a grant of 3, an old value 2 days back gets the renew
		// interval, and one 5 days back gets the first-charge interval. These properties are
		// pasted in as SQL text and must be integers.
		String sql_query="UPDATE subscriber as sub_ib "
				+ "INNER JOIN subscriber_mem as sub_mem USING (cellno) "
				+ "SET sub_ib.next_charge_dt = sub_mem.next_charge_dt, "
				+ "sub_ib.charge_attempt_dt=sub_mem.charge_attempt_dt, "
				+ "sub_ib.last_charge_dt=sub_mem.last_charge_dt, "
				+ "sub_ib.grace_expire_dt=IF(sub_ib.grace_expire_dt is null, "
				+ "date_add(now(),INTERVAL "+ConfigurationLoader.getProperty("GRACE_INTERVAL_FIRST_CHARGED")+" DAY),"
				+ "IF(now()<=date_add(sub_ib.grace_expire_dt,INTERVAL "+ConfigurationLoader.getProperty("GRACE_GRANT_INERVAL")+" DAY),"
				+ "date_add(now(),INTERVAL "+ConfigurationLoader.getProperty("GRACE_INTERVAL_RENEW_CHARGED")+" DAY),"
				+ "date_add(now(),INTERVAL "+ConfigurationLoader.getProperty("GRACE_INTERVAL_FIRST_CHARGED")+" DAY))) ";

		logger.info(sql_query);
		DBHelper.getInstance().executeDml("BEGIN WORK", conn);
		logger.info("subscriber table updated, going to update charge_process...");
		DBHelper.getInstance().executeDml(sql_query, conn);

		sql_query="UPDATE charge_process as cp_ib "
				+ "INNER JOIN charge_mem as cp_mem USING (cellno) "
				+ "SET cp_ib.stat = cp_mem.stat,"
				+ "cp_ib.updated=cp_mem.updated, "
				+ "cp_ib.error_code=cp_mem.error_code, "
				+ "cp_ib.message=cp_mem.message, "
				+ "cp_ib.retry_count=cp_ib.retry_count+1";
		DBHelper.getInstance().executeDml(sql_query, conn);

		logger.info("charge_process table updated, going to insert data into daily_charge_attempts from daily_charge_attempts_mem...");
		// Staged attempt rows are appended rather than matched, so daily_charge_attempts_mem must
		// be emptied afterwards or the same rows would be inserted again at the next merge.
		sql_query="INSERT INTO daily_charge_attempts (cell_no,cur_dt,request_dt,service_id,api_url,status,charge_amount,response_dt,response_code,response_msg,attempt_no,execute_dt) "
				+ "SELECT cell_no,cur_dt,request_dt,service_id,api_url,status,charge_amount,response_dt,response_code,response_msg,attempt_no,execute_dt "
				+ "FROM daily_charge_attempts_mem";
		DBHelper.getInstance().executeDml(sql_query, conn);


		logger.info("data inserted into daily_charge_attempts table , truncating charge_mem...");
		sql_query="TRUNCATE TABLE charge_mem ";
		DBHelper.getInstance().executeDml(sql_query, conn);
		logger.info("charge_mem table truncated, truncating subscriber_mem...");
		sql_query="TRUNCATE TABLE subscriber_mem ";
		DBHelper.getInstance().executeDml(sql_query, conn);
		logger.info("subscriber_mem table truncated, truncating daily_charge_attempts_mem...");
		sql_query="TRUNCATE TABLE daily_charge_attempts_mem ";
		DBHelper.getInstance().executeDml(sql_query, conn);

		DBHelper.getInstance().executeDml("COMMIT", conn);	
		logger.info("######  ChargingQueryShedular executeQueries Done");
	}

	
	/**
	 * Sends one request per number to a relative sendSms path, with keyword placed in smsKeyWord.
	 * A null or blank reply is logged as a failure. Exceptions are logged and swallowed, so one
	 * bad number does not stop the alerts to the rest.
	 */
	private void sendSMS(String cellno,String keyword) {
		try {
			logger.info("######  ChargingQueryShedular sendSMS");
			String apiResponse;
			logger.info("cellno: "+cellno+", sending...");	

			apiResponse=Helper.makeWebServiceRequest("sendSms?cellno="+cellno+"&smsKeyWord="+keyword);
			if(apiResponse!=null && apiResponse.trim().length()>0) {
			}else {
				logger.info("cellno: "+cellno+" ,sms sending failed");
			}
			logger.info("for cellno: "+cellno+", chargingApi response: "+apiResponse);
		}catch (Exception e) {
			logger.error("cellno:"+cellno+", threadID:"+Thread.currentThread().getId()+", exception: "+e.getMessage(),e);
		}
	}
}
