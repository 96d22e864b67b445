/*
 * Gives each tag handler one lazily opened JDBC connection from the container's JNDI data source.
 * getConnection opens a connection on first use or after the previous one was closed, and reuses
 * it otherwise. freeConnection closes the connection and clears the field, so the next
 * getConnection opens a fresh one.
 */
package edu.cyroza.demographics;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DemographicsTagLibTagSupport extends TagSupport {

	private static final Log log = LogFactory.getLog(DemographicsTagLibTagSupport.class);
	static final String DATA_SOURCE = "java:comp/env/jdbc/DemographicsTagLib";

	/**
	 * Belongs to this handler instance; it is null until the first getConnection and again after
	 * each freeConnection.
	 */
	private Connection theConnection = null;

	public Connection getConnection() throws SQLException {
		if (theConnection == null || theConnection.isClosed()) {
			theConnection = openConnection();
		}
		return theConnection;
	}

	public void freeConnection() {
		theConnection = closeConnection(theConnection);
	}

	/**
	 * A JNDI lookup failure is logged and rethrown as SQLException, so callers only have to handle
	 * one exception type.
	 */
	static Connection openConnection() throws SQLException {
		try {
			return ((DataSource) new InitialContext().lookup(DATA_SOURCE)).getConnection();
		} catch (NamingException e) {
			log.error("Error looking up " + DATA_SOURCE, e);
			throw new SQLException("Error looking up " + DATA_SOURCE, e);
		}
	}

	/**
	 * An SQLException on close is logged and swallowed, and the method always returns null so
	 * callers can assign the result straight back to their field.
	 */
	protected static Connection closeConnection(Connection theConnection) {
		try {
			if (theConnection != null) {
				theConnection.close();
			}
		} catch (SQLException e) {
			log.error("Error closing connection", e);
		}
		return null;
	}

}
