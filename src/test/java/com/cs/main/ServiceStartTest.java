/*
 * Starts the service through Main.main on an emptied Quartz scheduler. It checks the response-code
 * map Main loads and the eleven group1 jobs it schedules, each with exactly one trigger. The
 * scheduler is cleared before and after, so none of these jobs fires during other tests.
 */
package com.cs.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

class ServiceStartTest {

	@Test
	void mainLoadsResponseCodesAndSchedulesElevenJobs() throws Exception {
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		scheduler.clear();

		Main.main(new String[0]);

		// keyed by the hash of the trimmed, lower-cased message, as SendChargingThread looks it up
		assertEquals(101, Main.getResponseCodeMap().get("insufficient balance".hashCode()));
		Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.jobGroupEquals("group1"));
		assertEquals(11, jobs.size());
		for (JobKey job : jobs) {
			assertEquals(1, scheduler.getTriggersOfJob(job).size(), job.getName());
		}
		assertEquals(true, scheduler.isStarted());
		scheduler.clear();
	}
}
