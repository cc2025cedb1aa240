/*
 * Rolls the charging queue over once a day. It archives charge_process into a per-month table,
 * empties it, and refills it with subscribers due today. execute runs the archive and refill only
 * after charging has stopped, so the queue is not rebuilt while charging uses it. A lookup for
 * today's rows with stat 100 or -100 ends a repeat run before anything is touched. getMonth names
 * the archive table; checkWhitelist is a separate lookup in user_details.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.main.Main;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ChargingScheduler implements Job{

	private static final Logger logger = Logger.getLogger(ChargingScheduler.class);
	

	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("######  ChargingScheduler execute");
		// Skips when another reset holds the flag. It otherwise takes the flag and waits, polling
		// once per second, until charging is no longer running.
		if(Main.isDailyResetRunning)
		{
			logger.info("######  ChargingScheduler DailyReset running");
				
			logger.info("DailyReset job already running.");
			logger.info("###### Block execute"); 
			return;
		}

		Connection conn = null;
		try{
			Main.isDailyResetRunning=true;
			while(Main.isChargingProcessRunning) {
				logger.info("###### Block execute isChargingProcessRunning Loop ");
				logger.info("charging is in process..");
				Thread.sleep(1000);
			}
			conn= DBConnectionManager.getInstance().getConnection();
			logger.info("checking daily Reset !");
			logger.info("###### ChargingScheduler daily  Reset");
			
			// Any row created today with stat 100 or -100 is taken as proof that the reset already
			// ran today. This stops a second trigger on the same day from archiving and truncating
			// the current queue.
			String query = "SELECT * FROM charge_process WHERE date(created)=curdate() and (stat=100 or stat=-100)";
			List<Map<String, Object>> rows=DBHelper.getInstance().query(query, conn);
			if(rows!=null && rows.size()>0)
			{
				logger.info("###### Block checkWhitelist");
				logger.info("daily reset already done exiting!");
				return;
			}
			// The archive table follows the month at run time, e.g. charge_03 in March.
			String strMonth = getMonth();

			logger.info("month idetified as: "+strMonth+", dumping yesterday's charge process to table: charge_"+strMonth+" ...");
			int rs = DBHelper.getInstance().executeDml("INSERT INTO charge_"+strMonth+" (cellno,amount,stat,charge_type,created,updated,sub_type,error_code,message,service_id,processed) SELECT cellno,amount,stat,charge_type,created,updated,sub_type,error_code,message,service_id,processed from charge_process", conn);
			logger.info("count of records dumped in charge_"+strMonth+": "+rs+", truncating charge_process...");
			// The truncate runs only after the copy returns. If the insert throws, the catch below
			// skips it and charge_process is left unchanged.
			DBHelper.getInstance().executeDml("TRUNCATE TABLE charge_process", conn);
			DBHelper.getInstance().executeDml("COMMIT", conn);

		logger.info("charge_process truncated, populating charge_process for today...");
	
				// When is_db_config is "1", the insert is read from the service_config row
				// daily_reset. That query must bind the same five parameters in the same order. If
				// it cannot be read, the run stops after the alert, leaving charge_process empty.
				if(ConfigurationLoader.getProperty("is_db_config").equals("1")){
					try (Connection configConn = DBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("db_url_config"), ConfigurationLoader.getProperty("db.user"), ConfigurationLoader.getProperty("db.password"))) {
					query=(String)DBHelper.getInstance().singleResult("select db_query from service_config where parameter_name = ?", configConn, "daily_reset");
					logger.info("Query From DB : "+query);
					}catch(DatabaseException | SQLException | com.cs.common.DatabaseException e) {
						logger.info("Issue with DB Query");
						logger.info(e.getMessage());
						ChargeProcessorSchedulerTimer.sendSMS("There is an issue with your daily_reset Query, Khushaal Aamdani");
						return;
					}
				}
				else {
					query = "insert into charge_process (`id`,`cellno`,`amount`,`stat`,`charge_type`,`created`,`updated`,`retry_count`,`sub_type`,`ref_id`,`error_code`,`service_id`) select null, sub.cellno,ser.amount,?,?,now(),now(),?,?,null,null,service_id from subscriber sub inner join service ser on sub.service_id=ser.id \r\n" + 
							"where IF(next_charge_dt is null,true,date(next_charge_dt)<=curdate()) and sub.op=? and sub.status=100 and sub_mode!='API' and sub_mode!='VB' order by last_charge_dt desc on duplicate key update charge_process.id=charge_process.id;";
				}
				// The five values bind in order as stat 0, charge_type 1, retry_count 0, sub_type
				// 1 and op = OPERATOR_NAME. The built-in query takes active (status 100)
				// subscribers of that operator whose next_charge_dt is null or not after today,
				// excluding sub_mode API and VB. On a duplicate key, the existing row is kept.
				rs = DBHelper.getInstance().executeDml(query, conn, 0,1,0,1,ConfigurationLoader.getProperty("OPERATOR_NAME")); 
				DBHelper.getInstance().executeDml("COMMIT", conn);
				logger.info(rs+" records added to charge process.");
			

		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
		}
		finally{
			logger.info("###### ChargingScheduler finally");
			Main.isDailyResetRunning=false;
			Helper.closeConnection(conn);
		}

	}

	/**
	 * Returns true when user_details has a row for cellno, otherwise false. Query errors propagate
	 * to the caller.
	 */
	public boolean checkWhitelist(String cellno,Connection conn) throws Exception
	{
		logger.info("cellno: "+cellno+" ,checking whitelist");
		logger.info("###### ChargingScheduler checkWhitelist");
		String query = "SELECT * FROM user_details where cellno=?";
		Map<String, Object> row=DBHelper.getInstance().firstRow(query, conn, cellno);
		if(row!=null && row.size()>0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Builds the two-digit month of the current date in the default time zone: March yields "03",
	 * November "11".
	 */
	private String getMonth() {
		Date date = new Date(); 
		Calendar cal = Calendar.getInstance(); 
		cal.setTime(date); 
		int month = cal.get(Calendar.MONTH); 
		month++;//because month starts from 0 to 11, that means jan will be 0
		String strMonth=""+month;

		if(month<10)
		{
			strMonth="0"+month;

		}
		return strMonth;
	}

}
