package com.cs.common;

/**
 * The named thread group that the charging cycle's thread is created in.
 */
public class ThreadGrouper extends ThreadGroup {

	public ThreadGrouper(String name) {
		super(name);
	}
}
