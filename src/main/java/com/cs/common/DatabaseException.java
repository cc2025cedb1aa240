/*
 * Checked exception for database failures whose message is looked up from a numeric code in
 * ERRORS_MAP, optionally wrapping a cause and appending an action line.
 */
package com.cs.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseException  extends Exception{

	private static final long serialVersionUID = -3284805967606706202L;
	
		
	public static final int DB_DRIVER_LOAD_FAILED = 5;
	public static final int DB_INFO_FIND_FAILED = 7;
	public static final int DB_CONNECTION_FAILED = 10;
	public static final int QUERY_FAILED = 10;
	public static final int DML_FAILED = 20;
	public static final int USER_NOT_FOUND = 30;
	


	/**
	 * Created with no entries and wrapped read-only, so each lookup gives null: the message is
	 * null, or 'null' plus a newline and the action.
	 */
	private static final Map<Integer, String> ERRORS_MAP = 
		Collections.unmodifiableMap(new HashMap<Integer, String>() {
			private static final long serialVersionUID = 3955188657739976283L;
		});

	

		public DatabaseException(int errorCode) {
			super(ERRORS_MAP.get(errorCode));
		}

		public DatabaseException(Exception e, int errorCode) {
			super(ERRORS_MAP.get(errorCode), e);
		}


		public DatabaseException(Exception e, int errorCode, String action) {
			super(ERRORS_MAP.get(errorCode) + (action != null ? "\n" + action : ""), e);
		}
		
}
