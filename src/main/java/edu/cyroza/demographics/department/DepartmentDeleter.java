/*
 * Backs a JSP tag that deletes department rows when it starts and never evaluates its body. The
 * rows are matched on any of deptId, abbreviation and acronym that are set, with abbreviation and
 * acronym taken from an enclosing College tag. doEndTag resets the fields so a reused handler
 * starts empty.
 */
package edu.cyroza.demographics.department;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.college.College;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DepartmentDeleter extends DemographicsTagLibBodyTagSupport {

	int deptId = 0;
	String name = null;
	String abbreviation = null;
	String acronym = null;
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	private static final Log log = LogFactory
			.getLog(DepartmentDeleter.class);
	ResultSet rs = null;
	String var = null;
	int rsCount = 0;

	public int doStartTag() throws JspException {
		College theCollege = (College) findAncestorWithClass(this,
				College.class);
		if (theCollege != null) {
			parentEntities.addElement(theCollege);
		}

                // Only an enclosing College sets abbreviation and acronym, so without one those
                // conditions are left out.
                if (theCollege != null) {
                	abbreviation = theCollege.getAbbreviation();
                	acronym = theCollege.getAcronym();}
		try {
			int webapp_keySeq = 1;
			// Each criterion adds its clause only when set; deptId 42 with no College gives "where
			// 1=1 and dept_id = ?". With deptId 0 and no College, only 1=1 remains and every row
			// matches.
			PreparedStatement stat = getConnection()
			.prepareStatement("DELETE from demographics.department where 1=1" + (deptId == 0 ? "" : " and dept_id = ? ")
					+ (abbreviation == null ? "" : " and abbreviation = ? ") + (acronym == null ? "" : " and acronym = ? "));
			// The placeholder index advances only for criteria actually added, keeping bindings
			// aligned with the clauses; without deptId, the abbreviation binds at 1.
			if (deptId != 0) {
				stat.setInt(webapp_keySeq++,deptId);
			}
			if (abbreviation != null) {
				stat.setString(webapp_keySeq++, abbreviation);
			}
			if (acronym != null) {
				stat.setString(webapp_keySeq++, acronym);
			}

			stat.execute();
			webapp_keySeq = 1;
		} catch (SQLException e) {
			log.error(
					"JDBC error generating Department deleter", e);
			clearServiceState();
			throw new JspTagException(
					"Error: JDBC error generating Department deleter");
		} finally {
			freeConnection();
		}

		// The delete has already run, so the body is never evaluated.
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		clearServiceState();
		return super.doEndTag();
	}

	/**
	 * name is not reset here; it is never used by this tag.
	 */
	private void clearServiceState() {
		abbreviation = null;
		acronym = null;
		deptId = 0;parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		var = null;
		rsCount = 0;

	}

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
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

}
