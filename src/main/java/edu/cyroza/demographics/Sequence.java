/*
 * Takes the next value of the database sequence demographics.seqnum on a connection opened just
 * for this call, and closes that connection once the value is read or the query fails.
 */
package edu.cyroza.demographics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sequence {

	private static final Log log = LogFactory.getLog(Sequence.class);

	public static int generateID() throws JspTagException {
		Connection theConnection = null;
		try {
			theConnection = DemographicsTagLibTagSupport.openConnection();
			ResultSet rs = theConnection.createStatement().executeQuery("select nextval('demographics.seqnum')");
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			log.error("JDBC error generating a new ID", e);
			throw new JspTagException("Error: JDBC error generating a new ID");
		} finally {
			// Runs after the return value is read and also on failure; theConnection is still null
			// here if openConnection itself threw.
			DemographicsTagLibTagSupport.closeConnection(theConnection);
		}
	}

}
