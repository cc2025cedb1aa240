/*
 * Runs as a timer task that drains SQL statements queued in the Redis set 'query' into the
 * database, then copies in-memory subscriber and charge state into the main tables. One connection
 * from DBConnectionManager serves the batch and all four updates, while a Redis pool is built from
 * REDIS_IP on each run and closed once the set is empty. Each status flip to 100 comes after the
 * copies that read status 0.
 */
package com.cs.common;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;

import java.sql.Connection;
import java.sql.Statement;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class ChargingQueryScheduler2 extends TimerTask {
	private static final Logger logger = Logger.getLogger(ChargingQueryScheduler2.class);
	private JedisPool pool = null;
	private Jedis jedis = null;
	private Connection conn;
	private Statement stmt = null;
	
	@Override
	public void run() {
		logger.info("###### ChargingQueryScheduler2 run() ");
		logger.info("Going to start Query Execution from Redis Set 'query' !");
		try {
			conn = DBConnectionManager.getInstance().getConnection();
			pool = new JedisPool(new JedisPoolConfig() ,ConfigurationLoader.getProperty("REDIS_IP"));
			jedis = pool.getResource();
			String value = null;
			int i = 0;
			stmt = conn.createStatement();
			// SPOP removes a random member, so statements run in no fixed order, and identical
			// statements were stored once by the set. With 1,234 statements, batches go at 500 and
			// 1,000 and the final executeBatch sends the last 234.
			while ((value = jedis.spop("query")) != null) {
				stmt.addBatch(value);
				System.out.println(value);
				i ++;
				if(i % 500 == 0)
				{
					stmt.executeBatch();
				}
				if(i % 100000 == 0){
				}
			}
			stmt.executeBatch();
			pool.close();
			pool.destroy();
			// Copies rows still at status 0 in subscriber_mem into subscriber, matched by a_party.
			String sql_query = "UPDATE subscriber as sub_ib "
					+ "INNER JOIN subscriber_mem as sub_mem USING (a_party) "
					+ "SET sub_ib.next_renewal_date = sub_mem.next_renewal_date, "
					+ "sub_ib.updated=sub_mem.updated, sub_ib.last_success_charge=sub_mem.last_success_charge "
					+ "where sub_mem.status=0;";
			DBHelper.getInstance().executeDml(sql_query , conn);
			// Each copied charge row also has its retry_count raised by one.
			sql_query ="UPDATE charge_process as cp_ib "
			+" INNER JOIN charge_mem as cp_mem USING (a_party) "
			+" SET cp_ib.stat = cp_mem.stat,cp_ib.updated=cp_mem.updated, cp_ib.retry_count=cp_ib.retry_count+1 "
			+" where cp_mem.status=0;";
			DBHelper.getInstance().executeDml(sql_query,conn);
			// Marking must follow both copies: flipped first, the status=0 filters above would
			// match nothing. Every row with a matching a_party is marked, whatever its status.
			sql_query = "UPDATE charge_mem as cp_mem INNER JOIN charge_process as cp_ib USING"
					+" (a_party) SET cp_mem.status=100;";
			DBHelper.getInstance().executeDml(sql_query , conn);
			sql_query= "UPDATE subscriber_mem as sub_mem INNER JOIN subscriber as sub_ib "
					+" USING (a_party) SET sub_mem.status=100;";
			DBHelper.getInstance().executeDml(sql_query , conn);
			conn.close();	
		} catch (Exception ex) {

			// Any failure skips the remaining steps; statements already popped from Redis are not
			// put back.
			logger.info("Exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// closing the connection also closes its statement
			if (jedis != null) jedis.close();
			if (pool != null) pool.close();
			Helper.closeConnection(conn);
		}
		
	}

}
