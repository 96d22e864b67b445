/*
 * Lazily opens a JDBC connection through DemographicsTagLibTagSupport and keeps it for this tag
 * instance, so repeated getConnection calls share one connection until freeConnection closes it.
 */
package edu.cyroza.demographics;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class DemographicsTagLibBodyTagSupport extends BodyTagSupport {

	private Connection theConnection = null;

	public Connection getConnection() throws SQLException {
		if (theConnection == null || theConnection.isClosed()) {
			theConnection = DemographicsTagLibTagSupport.openConnection();
		}
		return theConnection;
	}

	public void freeConnection() {
		// The result of closeConnection replaces the field, so a later getConnection reopens only
		// if that value is null or closed.
		theConnection = DemographicsTagLibTagSupport.closeConnection(theConnection);
	}

}
