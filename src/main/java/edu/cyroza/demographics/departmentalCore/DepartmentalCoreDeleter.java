package edu.cyroza.demographics.departmentalCore;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.department.Department;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag that deletes departmental_core rows matching the ids of an enclosing Department and/or Core.
 * All work happens in doStartTag and the body is never evaluated.
 */
public class DepartmentalCoreDeleter extends DemographicsTagLibBodyTagSupport {

	/** After the start tag, the ancestor Department bean */
	int deptId = 0;
	/** After the start tag, the ancestor Core bean */
	int coreId = 0;
	/** Any enclosing entity classes */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	/** Log handle */
	private static final Log log = LogFactory.getLog(DepartmentalCoreDeleter.class);
	/** Result set currently being processed */
	ResultSet rs = null;
	/** Variable to use as index across related entities (if any) */
	String var = null;
	/** Number of departmentalCores returned in this page */
	int rsCount = 0;

	public int doStartTag() throws JspException {
		// Get the parent relations
		Department theDepartment =(Department)findAncestorWithClass(this,Department.class);
		if (theDepartment != null) {
			parentEntities.addElement(theDepartment);
		}
		Core theCore =(Core)findAncestorWithClass(this,Core.class);
		if (theCore != null) {
			parentEntities.addElement(theCore);
		}
		if (theDepartment != null) {
			deptId = theDepartment.getDeptId();
		}
		if (theCore != null) {
			coreId = theCore.getCoreId();
		}

		// Create and execute our DB query
		try {
			int webapp_keySeq = 1;
			// A 0 id leaves out its condition. With neither ancestor present, the WHERE clause is
			// only 1=1 and matches every row in the table.
			PreparedStatement stat =
				getConnection().prepareStatement("DELETE from demographics.departmental_core"
                                + " where 1=1"
                        + ((deptId == 0) ? "" : " and dept_id = ? ")
                        + ((coreId == 0) ? "" : " and core_id = ? "));
			// Construct the enclosing query parameters
			if (deptId != 0) {
				stat.setInt(webapp_keySeq++,deptId);
			}
			if (coreId != 0) {
				stat.setInt(webapp_keySeq++,coreId);
			}

			// Execute this query
			stat.execute();
			webapp_keySeq = 1;

		} catch (SQLException e) {
			log.error("JDBC error generating DepartmentalCore deleter", e);
			// Cleared here because the exception means doEndTag cannot be relied on to reset
			// state.
			clearServiceState();
			throw new JspTagException("Error: JDBC error generating DepartmentalCore deleter");
		} finally {
			freeConnection();
		}
		return SKIP_BODY;
    }

	public int doEndTag() throws JspException {
		// Resets ids so a reused handler does not delete with stale values.
		clearServiceState();
		return super.doEndTag();
	}

	/** Internal routine to clear any data retrieved from the database */
	private void clearServiceState() {
		deptId = 0;
		coreId = 0;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		var = null;
		rsCount = 0;
	}
	/** getter for attribute stored in .tag file */
	public String getVar() {
		return this.var;
	}

	/** setter for attribute stored in .tag file */
	public void setVar(String val) {
		var = val;
	}

	public int getDeptId() {
		return deptId;
	}
	public void setDeptId(int deptId) {
		this.deptId = deptId;
	}
	public int getActualDeptId() {
		return deptId;
	}
	public int getCoreId() {
		return coreId;
	}
	public void setCoreId(int coreId) {
		this.coreId = coreId;
	}
	public int getActualCoreId() {
		return coreId;
	}
}
