package edu.cyroza.demographics.departmentDelegate;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.department.Department;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Body tag that walks department_delegate ids. It is narrowed by any enclosing Department and/or
 * Person tag. It exposes the 1-based row index under var and the matching row count under var +
 * "Total".
 */
public class DepartmentDelegateIterator extends DemographicsTagLibBodyTagSupport {

	/** After the start tag, the current DepartmentDelegate */
	int departmentDelegateId = 0;
	/** After the start tag, the ancestor Department bean */
	int deptId = 0;
	/** After the start tag, the ancestor Person bean */
	int pid = 0;
	/** Any enclosing entity classes */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	/** Log handle */
	private static final Log log = LogFactory.getLog(DepartmentDelegateIterator.class);
	/** Statement currently being processed */
	PreparedStatement stat = null;
	/** Result set currently being processed */
	ResultSet rs = null;
	/** Attribute (if any) to use as sort criteria */
	String sortCriteria = null;
	/** Limit to impose on related entities (if any) */
	int limitCriteria = 0;
	/** Variable to use as index across related entities (if any) */
	String var = null;
	/** Number of departmentDelegates returned in this page */
	int rsCount = 0;
	/** If department entities should be used to restrict the selection */
	boolean useDepartment = false;
	/** If person entities should be used to restrict the selection */
	boolean usePerson = false;

	/**
	 * Counts delegate rows for one department and returns the count as text, "0" when there are
	 * none. A non-numeric deptId makes Integer.parseInt throw NumberFormatException, which is not
	 * caught here.
	 */
	public static String departmentDelegateCountByDepartment(String deptId) throws JspTagException {
		int count = 0;
		DepartmentDelegateIterator theIterator = new DepartmentDelegateIterator();
		try {
			// A throwaway instance is created only to get a connection, and the finally block
			// hands that connection back.
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.department_delegate where 1=1 and dept_id = ?");
			stat.setInt(1,Integer.parseInt(deptId));
			ResultSet crs = stat.executeQuery ();
			if (crs.next ()) {
				count = crs.getInt(1);
			}
			stat.close ();
		} catch (SQLException e) {
			log.error("JDBC error generating DepartmentDelegate iterator", e);
			throw new JspTagException ("Error: JDBC error generating DepartmentDelegate iterator");
		} finally {
			theIterator.freeConnection();
		}
		return ""+count;
	}

	/**
	 * True for any count text other than "0".
	 */
	public static Boolean departmentHasDepartmentDelegate(String deptId) throws JspTagException {
		return !departmentDelegateCountByDepartment(deptId).equals("0");
	}

	public static String departmentDelegateCountByPerson(String pid) throws JspTagException {
		int count = 0;
		DepartmentDelegateIterator theIterator = new DepartmentDelegateIterator();
		try {
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.department_delegate where 1=1 and pid = ?");
			stat.setInt(1,Integer.parseInt(pid));
			ResultSet crs = stat.executeQuery ();
			if (crs.next ()) {
				count = crs.getInt(1);
			}
			stat.close ();
		} catch (SQLException e) {
			log.error("JDBC error generating DepartmentDelegate iterator", e);
			throw new JspTagException ("Error: JDBC error generating DepartmentDelegate iterator");
		} finally {
			theIterator.freeConnection();
		}
		return ""+count;
	}

	public static Boolean personHasDepartmentDelegate(String pid) throws JspTagException {
		return !departmentDelegateCountByPerson(pid).equals("0");
	}

	/**
	 * Looks up by department_delegate_id, so the result is true when at least one row has that id.
	 */
	public static Boolean departmentDelegateExists(String departmentDelegateId) throws JspTagException {
		int count = 0;
		DepartmentDelegateIterator theIterator = new DepartmentDelegateIterator();
		try {
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.department_delegate where 1=1 and department_delegate_id = ?");
			stat.setInt(1,Integer.parseInt(departmentDelegateId));
			ResultSet crs = stat.executeQuery ();
			if (crs.next ()) {
				count = crs.getInt(1);
			}
			stat.close ();
		} catch (SQLException e) {
			log.error("JDBC error generating DepartmentDelegate iterator", e);
			throw new JspTagException ("Error: JDBC error generating DepartmentDelegate iterator");
		} finally {
			theIterator.freeConnection();
		}
		return count > 0;
	}
	/**
	 * Both dept_id and pid must match on the same row for this to be true.
	 */
	public static Boolean departmentPersonExists(String deptId, String pid) throws JspTagException {
		int count = 0;
		DepartmentDelegateIterator theIterator = new DepartmentDelegateIterator();
		try {
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.department_delegate where 1=1 and dept_id = ? and pid = ?");
			stat.setInt(1,Integer.parseInt(deptId));
			stat.setInt(2,Integer.parseInt(pid));
			ResultSet crs = stat.executeQuery ();
			if (crs.next ()) {
				count = crs.getInt(1);
			}
			stat.close ();
		} catch (SQLException e) {
			log.error("JDBC error generating DepartmentDelegate iterator", e);
			throw new JspTagException ("Error: JDBC error generating DepartmentDelegate iterator");
		} finally {
			theIterator.freeConnection();
		}
		return count > 0;
	}

	public int doStartTag() throws JspException {
		// Get the parent relations
		Department theDepartment =(Department)findAncestorWithClass(this,Department.class);
		if (theDepartment != null) {
			parentEntities.addElement(theDepartment);
		}
		Person thePerson =(Person)findAncestorWithClass(this,Person.class);
		if (thePerson != null) {
			parentEntities.addElement(thePerson);
		}
		// An id stays 0 when there is no matching ancestor. A 0 id adds no condition to the query,
		// so that side is not restricted.
		if (theDepartment != null) {
			deptId = theDepartment.getDeptId();
		}
		if (thePerson != null) {
			pid = thePerson.getPid();
		}

		// Create and execute our DB query
		try {
			// Placeholders are numbered in the order they are appended: dept_id first, then pid.
			// With both set, dept_id binds to 1 and pid to 2. With only pid set, pid binds to 1.
			int webapp_keySeq = 1;
		stat =
					getConnection().prepareStatement("SELECT count(*) from "
                                + generateFromClause()
                               + " where 1=1"
                                + generateJoinCriteria()
                        + ((deptId == 0) ? "" : " and department_delegate.dept_id = ?")
                        + ((pid == 0) ? "" : " and department_delegate.pid = ?")
 + generateLimitCriteria());
			// Construct the enclosing query parameters
			if (deptId != 0) {
				stat.setInt(webapp_keySeq++,deptId);
			}
			if (pid != 0) {
				stat.setInt(webapp_keySeq++,pid);
			}
			rs = stat.executeQuery();
			if (rs.next()) {
				// Stored only when the count query returns a row.
				pageContext.setAttribute((var + "Total"), rs.getInt(1));
			}
			stat.close();
			// Reset so the second statement binds its placeholders from 1 again.
			webapp_keySeq = 1;

		// sortCriteria goes into ORDER BY as literal text, not as a bound parameter. When it is
		// null, department_delegate_id is used.
		stat =
					getConnection().prepareStatement("SELECT demographics.department_delegate.department_delegate_id from "
                                + generateFromClause()
                               + " where 1=1"
                                + generateJoinCriteria()
                        + ((deptId == 0) ? "" : " and department_delegate.dept_id = ?")
                        + ((pid == 0) ? "" : " and department_delegate.pid = ?")
 + " order by " + generateSortCriteria() + generateLimitCriteria());

			// Construct the enclosing query parameters
			if (deptId != 0) {
				stat.setInt(webapp_keySeq++,deptId);
			}
			if (pid != 0) {
				stat.setInt(webapp_keySeq++,pid);
			}

			// Execute this query
			rs = stat.executeQuery();
			// Move to the first row
			if (rs.next()) {
				// The first row is loaded before the body runs, so the body sees the first id with
				// var set to 1.
				departmentDelegateId = rs.getInt(1);
				pageContext.setAttribute(var, ++rsCount);
				return EVAL_BODY_INCLUDE;
			} else
				return SKIP_BODY;
		} catch (SQLException e) {
			// State is cleared and the connection freed here, because the exception means doEndTag
			// cannot be relied on to do it.
			log.error("JDBC error generating DepartmentDelegate iterator: "+stat, e);
			clearServiceState();
			freeConnection();
			throw new JspTagException("Error: JDBC error generating DepartmentDelegate iterator: "+stat);
		}
    }
	/**
	* This method is used to construct the from clause of the query
	*  based on the presence of parents
	*/
	private String generateFromClause() {
		StringBuffer theBuffer = new StringBuffer("demographics.department_delegate");
		// Each table added here needs its matching condition in generateJoinCriteria. Without it
		// the extra table is joined with no condition.
		if (useDepartment) {
			theBuffer.append(", demographics.department");
		}
		if (usePerson) {
			theBuffer.append(", demographics.person");
		}
		return theBuffer.toString();
	}
	/**
	* This method is used to construct the join criteria of the query
	*  based on the presence of parents
	*/
	private String generateJoinCriteria() {
		StringBuffer theBuffer = new StringBuffer();
		if (useDepartment) {
			theBuffer.append(" and department.dept_id = department_delegate.dept_id");
		}
		if (usePerson) {
			theBuffer.append(" and person.pid = department_delegate.pid");
		}
		return theBuffer.toString();
	}
	/**
	* This method is used to construct the order by clause of the query
	*  based on the sortCriteria attribute
	*/
	private String generateSortCriteria() {
		if (sortCriteria != null) {
			return sortCriteria;
		} else {
			return "department_delegate_id";
		}
	}
	/**
	* This method is used to construct the limit clause of the query
	*  based on the limitCriteria attribute
	*/
	private String generateLimitCriteria() {
		// A limit of 0 or less adds no LIMIT clause.
		if (limitCriteria > 0) {
			return (" limit "+limitCriteria);
		} else {
			return "";
		}
	}

	/**
	 * Advances the cursor opened in doStartTag. The result set stays open between body passes and
	 * is closed in doEndTag.
	 */
	public int doAfterBody() throws JspTagException {
		try {
			// Move to the next row
			if (rs.next()) {
				departmentDelegateId = rs.getInt(1);
				pageContext.setAttribute(var, ++rsCount);
				return EVAL_BODY_AGAIN;
			} else {
				return SKIP_BODY;
			}
		} catch (SQLException e) {
			log.error("JDBC error iterating across DepartmentDelegate", e);
			clearServiceState();
			freeConnection();
			throw new JspTagException("Error: JDBC error iterating across DepartmentDelegate");
		}
    }
	public int doEndTag() throws JspTagException, JspException {
		try {
			// Close this query
			rs.close();
			stat.close();
		} catch (SQLException e) {
			log.error("JDBC error ending DepartmentDelegate iterator", e);
			throw new JspTagException ("Error: JDBC error ending DepartmentDelegate iterator");
		} finally {
			// Runs even when closing fails, so a reused handler does not carry ids, cursor or
			// connection into its next use.
			clearServiceState();
			freeConnection();
		}
		return super.doEndTag();
	}
	/** Internal routine to clear any data retrieved from the database */
	private void clearServiceState() {
		// limitCriteria, useDepartment and usePerson are not reset here. They keep whatever the
		// tag attributes last set.
		departmentDelegateId = 0;
		deptId = 0;
		pid = 0;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		stat = null;
		sortCriteria = null;
		var = null;
		rsCount = 0;
	}
	/** getter for attribute stored in .tag file */
	public String getSortCriteria() {
		return this.sortCriteria;
	}
	/** setter for attribute stored in .tag file */
	public void setSortCriteria(String val) {
		sortCriteria = val;
	}
	/** getter for attribute stored in .tag file */
	public int getLimitCriteria() {
		return this.limitCriteria;
	}
	/** setter for attribute stored in .tag file */
	public void setLimitCriteria(int val) {
		limitCriteria = val;
	}
	/** getter for attribute stored in .tag file */
	public String getVar() {
		return this.var;
	}
	/** setter for attribute stored in .tag file */
	public void setVar(String val) {
		var = val;
	}
	/** Getter for flag stored in .tag file */
	public boolean getUseDepartment() {
		return this.useDepartment;
	}

	/** Flag setter stored in .tag file */
	public void setUseDepartment(boolean v) {
		this.useDepartment = v;
	}
	/** Getter for flag stored in .tag file */
	public boolean getUsePerson() {
		return this.usePerson;
	}

	/** Flag setter stored in .tag file */
	public void setUsePerson(boolean v) {
		this.usePerson = v;
	}
	public int getDepartmentDelegateId() {
		return departmentDelegateId;
	}
	public void setDepartmentDelegateId(int departmentDelegateId) {
		this.departmentDelegateId = departmentDelegateId;
	}
	public int getActualDepartmentDelegateId() {
		return departmentDelegateId;
	}
}
