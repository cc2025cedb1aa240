/*
 * Starts the process by loading response codes from response_codes_def into a static map. It then
 * registers eleven Quartz jobs, each on a cron expression read from its own configuration
 * property. The jobs fire on their own schedules after main returns. The static flags and
 * getResponseCodeMap are public static state that other classes can reach. executeCpCron
 * reschedules jobC at run time under the same job and trigger keys main used.
 */
package com.cs.main;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.scheduler.AccessTokenScheduler;
import com.cs.scheduler.ChargeProcessorSchedulerTimer;
import com.cs.scheduler.ChargingPurgingNotificationScheduler;
import com.cs.scheduler.ChargingPurgingScheduler;
import com.cs.scheduler.ChargingQueryScheduler;
import com.cs.scheduler.ChargingScheduler;
import com.cs.scheduler.OptoutSMSScheduler;
import com.cs.scheduler.UnsubAPISubscribersScheduler;
import com.cs.scheduler.UsagePurgingNotificationScheduler;
import com.cs.scheduler.UsagePurgingScheduler;
import com.cs.scheduler.VoiceBundleCheckScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class Main {
	private static final Logger logger = Logger.getLogger(Main.class);
	public static boolean isChargingQueryRunning = false;
	public static boolean isDailyResetRunning = false;
	public static boolean isChargingProcessRunning = false;
	public static boolean isAccessTokenRunning = false;
	public static boolean isOptinSMSRunning = false;
	public static boolean isVoiceBundleRunning = false;
	
	/**
	 * Maps the hashCode of a trimmed, lowercased response message to its numeric code; it stays
	 * null until main creates it.
	 */
	private static HashMap<Integer, Integer> responseCodesMap = null;
	
	public static void main(String args[]) {
		try {
			logger.info("Starting Main Class");
			// Must be created before initResponseCodeMaps, which puts into it without a null
			// check.
			responseCodesMap = new HashMap<>();
			
			logger.info("###### Block main Before DB Query");
			// Any exception here, such as a failed connection or a row with a null message, jumps
			// to the catch below, so no job is scheduled.
			initResponseCodeMaps();
			logger.info("###### Block main After DB Query");
			
			// Job names must be distinct within group1, because scheduleJob rejects a job whose
			// key already exists.
			JobKey jobKeyA = new JobKey("jobA", "group1");
			JobDetail jobA = JobBuilder.newJob(ChargingQueryScheduler.class).withIdentity(jobKeyA).build();
			logger.info("###### Block main - JobDetailA  "+jobA.getDescription());
			JobKey jobKeyB = new JobKey("jobB", "group1");
			JobDetail jobB = JobBuilder.newJob(ChargingScheduler.class).withIdentity(jobKeyB).build();
			logger.info("###### Block main - JobDetailB  "+jobB.getDescription());
			JobKey jobKeyC = new JobKey("jobC", "group1");
			JobDetail jobC = JobBuilder.newJob(ChargeProcessorSchedulerTimer.class).withIdentity(jobKeyC).build();
			logger.info("###### Block main - JobDetailC  "+jobC.getDescription());
			JobKey jobKeyD = new JobKey("jobD", "group1");
			JobDetail jobD = JobBuilder.newJob(AccessTokenScheduler.class).withIdentity(jobKeyD).build();
			logger.info("###### Block main - JobDetailD  "+jobD.getDescription());
			JobKey jobKeyE = new JobKey("jobE", "group1");
			JobDetail jobE = JobBuilder.newJob(OptoutSMSScheduler.class).withIdentity(jobKeyE).build();
			logger.info("###### Block main - JobDetailE  "+jobE.getDescription());
			JobKey jobKeyF = new JobKey("jobF", "group1");
			JobDetail jobF = JobBuilder.newJob(UnsubAPISubscribersScheduler.class).withIdentity(jobKeyF).build();
			logger.info("###### Block main - JobDetailF  "+jobF.getDescription());
			JobKey jobKeyG = new JobKey("jobG", "group1");
			JobDetail jobG = JobBuilder.newJob(ChargingPurgingNotificationScheduler.class).withIdentity(jobKeyG).build();
			logger.info("###### Block main - JobDetailG  "+jobG.getDescription());
			JobKey jobKeyH = new JobKey("jobH", "group1");
			JobDetail jobH = JobBuilder.newJob(ChargingPurgingScheduler.class).withIdentity(jobKeyH).build();
			logger.info("###### Block main - JobDetailH  "+jobH.getDescription());
			JobKey jobKeyI = new JobKey("jobI", "group1");
			JobDetail jobI = JobBuilder.newJob(UsagePurgingNotificationScheduler.class).withIdentity(jobKeyI).build();
			logger.info("###### Block main - JobDetailI  "+jobI.getDescription());
			JobKey jobKeyJ = new JobKey("jobJ", "group1");
			JobDetail jobJ = JobBuilder.newJob(UsagePurgingScheduler.class).withIdentity(jobKeyJ).build();
			logger.info("###### Block main - JobDetailJ  "+jobJ.getDescription());
			JobKey jobKeyK = new JobKey("jobK", "group1");
			JobDetail jobK = JobBuilder.newJob(VoiceBundleCheckScheduler.class).withIdentity(jobKeyK).build();
			logger.info("###### Block main - JobDetailK  "+jobK.getDescription());

			// Triggers are built before the scheduler exists, so a missing or invalid cron
			// property throws here and nothing gets scheduled. Jobs and triggers are paired only
			// by the scheduleJob calls below: trigger1 fires jobA from CRON_CQ, trigger2 fires
			// jobB from CRON_DR, and so on up to trigger11 firing jobK from CRON_VB.
			Trigger trigger1 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName1", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_CQ"))).build();
			logger.info("###### Block main  jobA - trigger1 = "+trigger1.getStartTime());
			
			Trigger trigger2 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName2", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_DR"))).build();
			logger.info("###### Block main  jobB - trigger2 = "+trigger2.getStartTime());
			
			Trigger trigger3 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName3", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_CP"))).build();
			logger.info("###### Block main  jobC - trigger3 = "+trigger3.getStartTime());
			
			Trigger trigger4 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName4", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_AT"))).build();
			logger.info("###### Block main  jobD - trigger4 = "+trigger4.getStartTime());
			
			Trigger trigger5 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName5", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_OS"))).build();
			logger.info("###### Block main  jobE - trigger5 = "+trigger5.getStartTime());
			
			Trigger trigger6 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName6", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_US"))).build();
			logger.info("###### Block main  jobF - trigger6 = "+trigger6.getStartTime());
			
			Trigger trigger7 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName7", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_CHR_PUR_NT"))).build();
			logger.info("###### Block main  jobG - trigger7 = "+trigger7.getStartTime());
			
			Trigger trigger8 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName8", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_CHR_PUR"))).build();
			logger.info("###### Block main  jobH - trigger8 = "+trigger8.getStartTime());
			
			Trigger trigger9 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName9", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_USG_PUR_NT"))).build();
			logger.info("###### Block main  jobI - trigger9 = "+trigger9.getStartTime());
			
			Trigger trigger10 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName10", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_USG_PUR"))).build();
			logger.info("###### Block main  jobJ - trigger10 = "+trigger10.getStartTime());
			
			Trigger trigger11 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName11", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(ConfigurationLoader.getProperty("CRON_VB"))).build();
			logger.info("###### Block main  jobK - trigger11 = "+trigger11.getStartTime());
			
			// The default factory returns the same named scheduler instance on later calls, and
			// executeCpCron obtains that same instance.
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();
			logger.info("###### Block main - scheduler is going ready to start");
			scheduler.start();
			logger.info("###### Block main scheduler has been Started");
			
			// Jobs added after start fire at their next cron time. If one scheduleJob throws, the
			// jobs before it stay scheduled and the rest are skipped.
			scheduler.scheduleJob(jobA,trigger1);
			scheduler.scheduleJob(jobB,trigger2);
			scheduler.scheduleJob(jobC,trigger3);
			scheduler.scheduleJob(jobD,trigger4);
			scheduler.scheduleJob(jobE,trigger5);
			scheduler.scheduleJob(jobF,trigger6);
			scheduler.scheduleJob(jobG,trigger7);
			scheduler.scheduleJob(jobH,trigger8);
			scheduler.scheduleJob(jobI,trigger9);
			scheduler.scheduleJob(jobJ,trigger10);
			scheduler.scheduleJob(jobK,trigger11);
			
		} catch (Exception ex) {
			
			logger.error("Exception in main method: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Loads every response_codes_def row into the map. A row with response_msg " Low Balance " and
	 * code 101 is stored as "low balance".hashCode() mapped to 101, so a lookup must trim and
	 * lowercase the same way. Rows with the same normalized message, or messages sharing a hash
	 * code, overwrite earlier ones. A null message or a non-numeric code throws and stops the load
	 * partway.
	 */
	public static void initResponseCodeMaps() throws Exception {
		String query = "SELECT * FROM response_codes_def";
		Integer responseCode = null;
		String responseMessage = null;
		Integer key = null;
		List<Map<String, Object>> list	=	DBHelper.getInstance().query(query, DBConnectionManager.getInstance().getConnection());
		// A null or empty result leaves the map empty, and the log below reports 0.
		if(list != null && ! list.isEmpty()) {
			for(Map<String, Object> response: list) {
				responseCode = Integer.parseInt(response.get("response_code").toString());
				responseMessage = (String) response.get("response_msg");
				key = responseMessage.trim().toLowerCase().hashCode();
				responseCodesMap.put(key, responseCode);
			}
		}
		logger.info("###### Block initResponseCodeMaps response_codes_def = List is: = "+(list == null ? 0 : list.size()));
	}
	
	/**
	 * Returns the live map, not a copy; it is null until main has created it.
	 */
	public static HashMap<Integer, Integer> getResponseCodeMap() {
		return responseCodesMap;
	}
	
	/**
	 * Re-registers jobC with a new cron expression under the job and trigger names main used.
	 * deleteJob also removes the job's triggers, which frees dummyTriggerName3 for reuse; without
	 * that delete, scheduleJob would fail on the existing job key. An invalid cpCron throws an
	 * unchecked exception from cronSchedule before anything is deleted, and the SchedulerException
	 * handler does not catch it.
	 */
	public static void executeCpCron(String cpCron)
	{
		try
		{
			logger.info("Next CP Time: "+cpCron);
			JobKey jobKeyC = new JobKey("jobC","group1");
			JobDetail jobC = JobBuilder.newJob(ChargeProcessorSchedulerTimer.class).withIdentity(jobKeyC).build(); 
			
			Trigger trigger3 = TriggerBuilder.newTrigger().withIdentity("dummyTriggerName3","group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(cpCron)).build();
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();
			scheduler.start();
			scheduler.deleteJob(jobKeyC);
			
			if(scheduler.checkExists(jobC.getKey()))
				scheduler.deleteJob(jobC.getKey());
			
			scheduler.scheduleJob(jobC,trigger3);
		}
		catch(SchedulerException ex)
		{
			logger.error("Exception in updateCpCron method: " + ex.getMessage(), ex);
		}
	}

}
