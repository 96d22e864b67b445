/*
 * Backs a JSP iterator tag over department ids, with static helpers that count departments for
 * page expressions. doStartTag first stores the total matching count under var + "Total". It then
 * runs an ordered id query, loads the first id and evaluates the body once per row. doAfterBody
 * advances the result set and publishes a 1-based counter under var. Nested Department tags read
 * the current id through getDeptId. doEndTag closes the statement and result set, clears state and
 * frees the connection, so the two fields stat and rs span the whole tag life.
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

public class DepartmentIterator extends DemographicsTagLibBodyTagSupport {

	int deptId = 0;
	String name = null;
	String abbreviation = null;
	String acronym = null;
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	private static final Log log = LogFactory
	.getLog(DepartmentIterator.class);
	/**
	 * Kept open from doStartTag through the last doAfterBody, and closed only in doEndTag.
	 */
	PreparedStatement stat = null;
	ResultSet rs = null;
	String sortCriteria = null;
	int limitCriteria = 0;
	String var = null;
	int rsCount = 0; 

	/**
	 * Creates a throwaway iterator only to borrow a connection. It returns the count as a String,
	 * for example "3", and the finally releases the connection even on error.
	 */
	public static String departmentCountByCollege(String abbreviation,String acronym)
	throws JspTagException {
		int count = 0;
		DepartmentIterator theIterator = new DepartmentIterator();
		try {
			PreparedStatement stat = theIterator.getConnection()
			.prepareStatement("SELECT count(*) from demographics.department where 1=1 "+"and abbreviation = ? and acronym = ?");
			stat.setString(1, abbreviation);
			stat.setString(2, acronym);
			ResultSet crs = stat.executeQuery();
			if (crs.next()) {
				count = crs.getInt(1);
			}
			stat.close();
		} catch (SQLException e) {
			log.error(
					"JDBC error generating Department iterator", e);
			throw new JspTagException(
					"Error: JDBC error generating Department iterator");
		} finally {
			theIterator.freeConnection();
		}
		return "" + count;

	}

/**
 * True unless the count string is exactly "0"; a SQL error propagates as JspTagException.
 */
public static Boolean collegeHasDepartment(String abbreviation,String acronym) throws JspTagException {
                return !departmentCountByCollege(abbreviation,acronym).equals("0");
        }

public static Boolean departmentExists(String deptId) throws JspTagException {
        int count = 0;
        DepartmentIterator theIterator = new DepartmentIterator();
        try {
                PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.department where 1=1 and dept_id = ?");
                // A non-numeric deptId throws NumberFormatException out of this method, since only
                // SQLException is caught.
                stat.setInt(1, Integer.parseInt(deptId));
                ResultSet crs = stat.executeQuery();
                if (crs.next()) {
                        count = crs.getInt(1);
                }
                stat.close();
        } catch(SQLException e) {
                log.error("JDBC error generating Department iterator", e);
                throw new JspTagException("Error: JDBC error generating Department iterator");
        } finally {
                theIterator.freeConnection();
        }
        return count > 0;
}


	public int doStartTag() throws JspException {
		College theCollege = (College) findAncestorWithClass(this,
				College.class);
		if (theCollege != null) {
			parentEntities.addElement(theCollege);
		}

                // With an enclosing College, iteration is restricted to departments carrying its
                // abbreviation and acronym; without one, all departments are listed.
                if (theCollege != null) {
                	abbreviation = theCollege.getAbbreviation();
                	acronym = theCollege.getAcronym();}
		try {

			// build up the criteria:
			// if the parent entity is not null, then its key is retrieved
			// and criteria added
			//
			// setting JDBC sequence performed on basis of non-nulls

			// first we get the total count of the iterated entity for the
			// current criteria, as a special TAG attribute
			int webapp_keySeq = 1;
			// The count uses the same criteria as the id query below, so the Total attribute
			// matches the number of rows iterated.
			stat = getConnection()
			.prepareStatement("SELECT count(*) from " + generateFromClause()
					+ " where 1=1" + generateJoinCriteria()+ (abbreviation == null ? "" : " and abbreviation = ?") + (acronym == null ? "" : " and acronym = ?") + generateLimitCriteria());
			if (abbreviation!= null) {
				stat.setString(webapp_keySeq++, abbreviation);
			}
			if (acronym!= null) {
				stat.setString(webapp_keySeq++, acronym);
			}

			rs = stat.executeQuery();
			if (rs.next()) {
				// With var "d", the total is available as dTotal before the body first runs.
				pageContext.setAttribute(var + "Total", rs.getInt(1));
			}
			stat.close();
			// Reset so the second statement's placeholders bind from 1 again.
			webapp_keySeq = 1;

			// sortCriteria is inserted as written into the order by clause; with none set, ids
			// come back in dept_id order.
			stat = getConnection()
			.prepareStatement("SELECT demographics.department.dept_id from " + generateFromClause()
					+ " where 1=1" + generateJoinCriteria() + (abbreviation == null ? "" : " and abbreviation = ?")+ (acronym == null ? "" : " and acronym = ?")
									+ " order by " + generateSortCriteria() +  generateLimitCriteria());
			if (abbreviation != null) {
				stat.setString(webapp_keySeq++, abbreviation);
			}
			if (acronym != null) {
				stat.setString(webapp_keySeq++, acronym);
			}
			rs = stat.executeQuery();
			// An empty result skips the body entirely, but stat and rs stay open until doEndTag
			// closes them.
			if (!rs.next()) {
				return SKIP_BODY;
			} else {

				deptId = rs.getInt(1);
				// The counter is pre-incremented, so the first row publishes 1.
				pageContext.setAttribute(var, ++rsCount);
				return EVAL_BODY_INCLUDE;
			}

		} catch (SQLException e) {
			log.error(
					"JDBC error generating Department iterator: "
					+ stat, e);
			clearServiceState();
			freeConnection();
			throw new JspTagException(
					"Error: JDBC error generating Department iterator: "
					+ stat);
		}
	}

	/**
	 * Always the single department table; together with the empty join criteria, the where clause
	 * carries only the College conditions.
	 */
	private String generateFromClause() {
		StringBuffer theBuffer = new StringBuffer(
		"demographics.department");

		return theBuffer.toString();
	}

	private String generateJoinCriteria() {

		StringBuffer theBuffer = new StringBuffer();

		return theBuffer.toString();
	}

	private String generateSortCriteria() {
		if (sortCriteria != null) {
			return sortCriteria;
		} else {
			return "dept_id";
		}
	}

	/**
	 * Only positive values add a clause; limitCriteria 5 yields " limit 5", while 0 or negative
	 * means no limit.
	 */
	private String generateLimitCriteria() {
		if (limitCriteria > 0) {
			return " limit " + limitCriteria;
		} else {
			return "";
		}
	}

	public int doAfterBody() throws JspTagException {
		try {

			// Each call moves to the next row and reloads deptId before the body repeats; the
			// first row was consumed in doStartTag.
			if (!rs.next()) {
				return SKIP_BODY;
			} else {

				deptId = rs.getInt(1);
				pageContext.setAttribute(var, ++rsCount);
				return EVAL_BODY_AGAIN;
			}

		} catch (SQLException e) {
			log.error("JDBC error iterating across Department",e);
			clearServiceState();
			freeConnection();
			throw new JspTagException(
					"Error: JDBC error iterating across Department");
		}
	}

	@Override
	public int doEndTag() throws JspTagException, JspException {

		try {

			// Relies on doStartTag having opened both; they are closed after iteration, not after
			// each row.
			rs.close();

			stat.close();
		} catch (SQLException e) {
			log.error("JDBC error ending Department iterator", e);
			throw new JspTagException("Error: JDBC error ending Department iterator");
		} finally {
			clearServiceState();
			freeConnection();
		}

		return super.doEndTag();
	}

	/**
	 * Resets per-use fields and drops the references to the closed statement and result set.
	 */
	private void clearServiceState() {
		deptId = 0;
		abbreviation = null;
		acronym = null;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		stat = null;
		sortCriteria = null;
		var = null;
		rsCount = 0;
	}

	public String getSortCriteria() {
		return sortCriteria;
	}

	public void setSortCriteria(String sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public int getLimitCriteria() {
		return limitCriteria;
	}

	public void setLimitCriteria(int limitCriteria) {
		this.limitCriteria = limitCriteria;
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
