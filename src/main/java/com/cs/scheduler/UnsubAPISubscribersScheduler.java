/*
 * Unsubscribes API-mode subscribers whose next_charge_dt is today or earlier. execute passes each
 * cellno to MainService.sendUnsubscriptionRequest with the reason "API". main runs the job once by
 * hand with a null context, which execute never reads.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.service.MainService;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UnsubAPISubscribersScheduler implements Job{
	private static final Logger logger = Logger.getLogger(UnsubAPISubscribersScheduler.class);

	public void execute(JobExecutionContext context) throws JobExecutionException {
		Connection conn = null;
		logger.info("###### UnsubAPISubscribersScheduler execute()  ");
		try{
			conn=DBConnectionManager.getInstance().getConnection();
			logger.info("running unsub job !");
			String query = "SELECT * FROM subscriber WHERE date(next_charge_dt)<=curdate() AND sub_mode='API'";
			List<Map<String, Object>> result=DBHelper.getInstance().query(query, conn);

			if(result==null || result.size()<=0)
			{
				logger.info("no records found to be unsubscribed. Exiting.");
				logger.info("###### UnsubAPISubscribersScheduler execute() no records found  ");
				return;
			}
			logger.info("total number of records: "+result.size());
			String msisdn=null;
			MainService mainService = new MainService();
			for(Map<String, Object> map:result) {
				msisdn=(String) map.get("cellno");
				// An exception from one request goes to the outer catch and ends the loop. Later
				// rows wait for the next run, and the count log below is skipped.
				mainService.sendUnsubscriptionRequest(msisdn,"API");
			}
			logger.info(result.size()+" records unsubscribed.");
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
		}
		finally{
			Helper.closeConnection(conn);
		}

	}
	public static void main(String[] args) throws JobExecutionException {
		logger.info("###### UnsubAPISubscribersScheduler main()  ");
		UnsubAPISubscribersScheduler obj = new UnsubAPISubscribersScheduler();
		obj.execute(null);
	}

}
