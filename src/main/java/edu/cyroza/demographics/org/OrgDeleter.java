/*
 * Implements a JSP tag that deletes rows from demographics.org as soon as it starts and never
 * evaluates its body; doEndTag then resets the fields for the next use.
 */
package edu.cyroza.demographics.org;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Entity deleter to delete any org.
 */
public  class OrgDeleter extends DemographicsTagLibBodyTagSupport {

	/**
	 * Selects the row to delete; left at 0, no org_code condition is added.
	 */
	int orgCode = 0;
	String name = null;

	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	private static final Log log = LogFactory.getLog(OrgDeleter.class);
	ResultSet rs = null;

	String var = null;
	int rsCount = 0;

	public   int doStartTag() throws JspException {

		try {	
			int webapp_keySeq = 1;
			// With orgCode 0 the statement is only "DELETE from demographics.org where 1=1", which
			// removes every row of the table.
			PreparedStatement stat = this.getConnection()
					.prepareStatement("DELETE from demographics.org where 1=1" 
											+ ((orgCode == 0) ? "" : " and org_code = ? "));
			if(orgCode != 0) {
				stat.setInt(webapp_keySeq++,orgCode);
			}
			stat.execute();
			webapp_keySeq = 1;
		}
		catch (SQLException e) {
			log.error("JDBC error generating Org deleter", e);
			// The connection is still freed by finally after the state is cleared.
			clearServiceState();
			throw new JspTagException("Error: JDBC error generating Org deleter");
		}
		finally {
			freeConnection();
		}

		return SKIP_BODY; 
	}

	@Override
	public int doEndTag() throws JspException {
		clearServiceState();
		return super.doEndTag(); 
	}

	private void clearServiceState() {	
		orgCode = 0;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		var = null;
		rsCount = 0;
	}

	public String getVar() {
		return (var);
	}
	public void setVar(String var) {
		this.var = var;
	}
	public int getOrgCode() {
		return (orgCode);
	}
	public void setOrgCode(int orgCode) {
		this.orgCode = orgCode;
	}
	public int getActualOrgCode() {
		return (orgCode);
	}

}
