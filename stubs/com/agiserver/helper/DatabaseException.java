/*
 * Stand-in for the helper library's DatabaseException, which no registry serves. A checked
 * exception; unrelated to SQLException and com.cs.common.DatabaseException.
 */
package com.agiserver.helper;

public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(Exception e, int errorCode) {
		this(e, errorCode, e.getMessage());
	}

	public DatabaseException(Exception e, int errorCode, String action) {
		super(action, e);
	}
}
