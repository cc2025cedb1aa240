/*
 * Hands out Redis clients through a lazily built singleton; each getConnection call creates a new
 * Jedis client for the REDIS_IP host, with no pooling, and nothing here closes or reuses it.
 */
package com.cs.common;

import com.agiserver.helper.common.ConfigurationLoader;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class RedisConnectionManager {
	
	private static final Logger logger = Logger.getLogger(RedisConnectionManager.class);
	
	private static RedisConnectionManager redisMngr = null;

	public static RedisConnectionManager getInstance() throws DatabaseException {
		if (redisMngr == null) {
			redisMngr = new RedisConnectionManager();
		}
		return redisMngr;
	}
	public synchronized Jedis getConnection() throws Exception {
		Jedis jedis = null;
		
		try {
		jedis = new Jedis(ConfigurationLoader.getProperty("REDIS_IP"));
		
	     
		} catch (Exception e) {
			// Writes the exception and each stack frame, one per line, to the error log, then logs
			// the message again at info.
			StringBuffer   sb   =   new   StringBuffer(500); 
			StackTraceElement[]   st   =   e.getStackTrace(); 
			sb.append(e.getClass().getName()+": "+e.getMessage()+"\n");   
			for(int   ile   =   0;   ile <   st.length   ;   ile++) 
			{ 
				sb.append("\t at "+st[ile].toString()+"\n"); 
			} 
			logger.error("exception while creating burst: " + sb.toString());
			logger.info("Exception: " + e.getMessage());
			// If creation failed, the error is logged and thrown on to the caller.
			throw e;
		}  
		return jedis;
	}  
}
