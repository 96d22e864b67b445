/*
 * JSP body tag that loops over rows of demographics.delegate, optionally joined to department and
 * person; it also supplies static EL functions that count or test for delegate rows by key.
 * doStartTag takes the filter from enclosing Department and Person tags, stores the match count
 * under var plus "Total", runs the row query and loads the first row. doAfterBody advances one row
 * per body pass, and doEndTag closes the JDBC objects and frees the connection. While the body
 * runs, deptId and delegateId hold the current row, which a nested Delegate tag reads as its keys.
 */
package edu.cyroza.demographics.delegate;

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

public class DelegateIterator extends DemographicsTagLibBodyTagSupport
{ 
	int deptId = 0;
	int delegateId = 0;
	Vector parentEntities = new Vector();
	private static final Log log = LogFactory.getLog(DelegateIterator.class);
	/**
	 * Statement and result set stay open from doStartTag through doEndTag, so doAfterBody can keep
	 * reading rows.
	 */
	PreparedStatement stat = null;
	ResultSet rs = null;
    String sortCriteria = null;
    int limitCriteria = 0;
	String var = null;
	/**
	 * 1-based position of the current row, published under var on each pass.
	 */
	int rsCount = 0;
	boolean useDepartment = false;
	boolean usePerson = false;

    /**
     * Counts rows for one department id given as text and returns the count as a string. A
     * throwaway instance is created only to borrow and free a connection. The argument goes
     * through Integer.parseInt, so non-numeric text raises NumberFormatException, which this
     * method does not catch.
     */
    public static String delegateCountByDepartment(String in_deptId)
		throws JspTagException
	{
		int count = 0;
		DelegateIterator theIterator = new DelegateIterator();
		try
		{
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegate where 1=1 and dept_id = ?");
			stat.setInt(1,Integer.parseInt(in_deptId));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) count = crs.getInt(1);
			stat.close();
		} 
		catch (SQLException e)
		{
			log.error("JDBC error generating Delegate iterator", e);
			throw new JspTagException ("Error: JDBC error generating Delegate iterator");
		}
		finally
		{
			theIterator.freeConnection();
		}
		return ""+count;
	}

	public static Boolean departmentHasDelegate(String in_deptId)
		throws JspTagException
	{
		// True when the count text is anything other than "0".
		return !delegateCountByDepartment(in_deptId).equals("0");
	}
    		/**
    		 * Same as delegateCountByDepartment, but matches delegate_id against a person id.
    		 */
    		public static String delegateCountByPerson(String in_pid)
		throws JspTagException
	{
		int count = 0;
		DelegateIterator theIterator = new DelegateIterator();
		try
		{
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegate where 1=1 and delegate_id = ?");
			stat.setInt(1,Integer.parseInt(in_pid));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) count = crs.getInt(1);
			stat.close();
		} 
		catch (SQLException e)
		{
			log.error("JDBC error generating Delegate iterator", e);
			throw new JspTagException ("Error: JDBC error generating Delegate iterator");
		}
		finally
		{
			theIterator.freeConnection();
		}
		return ""+count;
	}

	public static Boolean personHasDelegate(String in_pid)
		throws JspTagException
	{
		return !delegateCountByPerson(in_pid).equals("0");
	}
		
	/**
	 * Returns whether the exact (department, delegate) key pair has a row.
	 */
	public static Boolean delegateExists(String in_deptId,String in_delegateId)
		throws JspTagException
	{
		// checks whether specified keys exist  
		int count = 0;
		DelegateIterator theIterator = new DelegateIterator();
		try
		{
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegate where 1=1 and dept_id = ? and delegate_id = ?");
			stat.setInt(1,Integer.parseInt(in_deptId));
			stat.setInt(2,Integer.parseInt(in_delegateId));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) count = crs.getInt(1);
			stat.close();
		} 
		catch (SQLException e)
		{
	        log.error("JDBC error generating Delegate iterator", e);
		    throw new JspTagException ("Error: JDBC error generating Delegate iterator");
		}
		finally
		{
			theIterator.freeConnection();
		}
		return count > 0;
	}

	/**
	 * Runs the same query as delegateExists, with the person id used as the delegate id.
	 */
	public static Boolean departmentPersonExists(String in_deptId,String in_pid)
		throws JspTagException
	{
		// checks whether specified associative keys exist  
		int count = 0;
		DelegateIterator theIterator = new DelegateIterator();
		try
		{
			PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegate where 1=1 and dept_id = ? and delegate_id = ?");
			stat.setInt(1,Integer.parseInt(in_deptId));
			stat.setInt(2,Integer.parseInt(in_pid));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) count = crs.getInt(1);
			stat.close();
		} 
		catch (SQLException e)
		{
	        log.error("JDBC error generating Delegate iterator", e);
		    throw new JspTagException ("Error: JDBC error generating Delegate iterator");
		}
		finally
		{
			theIterator.freeConnection();
		}
		return count > 0;
	}



	public int doStartTag() throws JspException
	{
        Department theDepartment = (Department)findAncestorWithClass(this,Department.class);
        if (theDepartment != null) {
			parentEntities.addElement(theDepartment);
		}
        Person thePerson = (Person)findAncestorWithClass(this,Person.class);
        if (thePerson != null) {
			parentEntities.addElement(thePerson);
		}
		if (theDepartment != null) {
			deptId = theDepartment.getDeptId();
		}
		if (thePerson != null) {
			delegateId = thePerson.getPid();
		}
		try
		{
            int webapp_keySeq = 1;
			// Only nonzero keys become predicates, and the bind index tracks that: with deptId 3
			// and delegateId 0, one placeholder exists and 3 goes to index 1.
			stat = getConnection().prepareStatement("SELECT count(*) from " + generateFromClause() + " where 1=1" + 
            generateJoinCriteria() +
            (deptId == 0 ? "" : " and delegate.dept_id = ?") +
            (delegateId == 0 ? "" : " and delegate.delegate_id = ?")
            + generateLimitCriteria());
			if (deptId != 0) stat.setInt(webapp_keySeq++,deptId);
			if (delegateId != 0) stat.setInt(webapp_keySeq++,delegateId);
			rs = stat.executeQuery();
			// The total is stored before any row is read, so it is available even when no row
			// matches.
			if (rs.next())
				  pageContext.setAttribute(var + "Total",rs.getInt(1));
			stat.close();

            // The counter is reset because the second query binds its placeholders from index 1
            // again.
            webapp_keySeq = 1; 
			stat = getConnection().prepareStatement("SELECT demographics.delegate.dept_id, demographics.delegate.delegate_id from " + generateFromClause() + " where 1=1" + 
            generateJoinCriteria() +
            (deptId == 0 ? "" : " and delegate.dept_id = ?") +
            (delegateId == 0 ? "" : " and delegate.delegate_id = ?")
			+ " order by " + generateSortCriteria() + generateLimitCriteria());
			if (deptId != 0) stat.setInt(webapp_keySeq++,deptId);
			if (delegateId != 0) stat.setInt(webapp_keySeq++,delegateId);
			rs = stat.executeQuery();
			// With no rows the body is skipped; rs and stat stay set, so doEndTag can still close
			// them.
			if (!rs.next())
				return SKIP_BODY;
			// The filter keys are overwritten with the first row's values, which nested tags read
			// during the first pass.
			deptId = rs.getInt(1);
			delegateId = rs.getInt(2);
			pageContext.setAttribute(var,++rsCount);
		 
			return EVAL_BODY_INCLUDE;
		} 
		catch (SQLException e)
		{
			log.error("JDBC error generating Delegate iterator: " + stat, e);
			clearServiceState();
			freeConnection();
			throw new JspTagException ("Error: JDBC error generating Delegate iterator: " + stat);
		}
	}


	/**
	 * Adds the department and person tables only when the matching use flag is set;
	 * generateJoinCriteria adds the join predicates for the same flags.
	 */
	private String generateFromClause()
	{
        StringBuffer theBuffer = new StringBuffer("demographics.delegate");
		if (useDepartment)
		    theBuffer.append(", demographics.department");
		if (usePerson)
		    theBuffer.append(", demographics.person");
		return theBuffer.toString();
	}

	private String generateJoinCriteria()
	{
        StringBuffer theBuffer = new StringBuffer();
		if (useDepartment)
		    theBuffer.append( " and department.dept_id = delegate.dept_id"); 
		if (usePerson)
		    theBuffer.append( " and person.pid = delegate.delegate_id"); 
		return theBuffer.toString();
	}

    /**
     * A caller-supplied sort string is placed after order by as given; otherwise rows come in key
     * order.
     */
    private String generateSortCriteria() {
        if (sortCriteria != null)
		  return sortCriteria;
		else
          return "dept_id,delegate_id";
	}

	/**
	 * Example: a limitCriteria of 25 gives " limit 25", while zero or a negative value adds
	 * nothing.
	 */
	private String generateLimitCriteria() {
        if (limitCriteria > 0)
		  return " limit " + limitCriteria;
		else
          return "";
	}

	/**
	 * Called after each body pass: it loads the next row into the key fields and repeats the body,
	 * or stops when the rows run out.
	 */
	public int doAfterBody() throws JspTagException {
		try
		{
			if (!(rs.next() ))
				return SKIP_BODY;
			deptId = rs.getInt(1);
			delegateId = rs.getInt(2);
			pageContext.setAttribute(var,++rsCount);
			return EVAL_BODY_AGAIN;
		} catch (SQLException e) {
			log.error("JDBC error iterating across Delegate", e);
			clearServiceState();
			freeConnection();
			throw new JspTagException ("Error: JDBC error iterating across Delegate");
		}
	}
	
	/**
	 * Closes the result set and statement left open by doStartTag, then resets state and frees the
	 * connection even if closing fails.
	 */
	public int doEndTag() throws JspTagException, JspException
	{
		try
		{
			rs.close();
			stat.close();
		} catch (SQLException e)
		{
			log.error("JDBC error ending Delegate iterator", e);
			throw new JspTagException ("Error: JDBC error ending Delegate iterator");
		}
		finally
		{
			clearServiceState();
			freeConnection();
		}
		return super.doEndTag();
	}
	
	
	/**
	 * limitCriteria, useDepartment and usePerson are not reset here, so they carry over to the
	 * next use of the instance unless they are set again.
	 */
	private void clearServiceState()
	{
		deptId = 0;
		delegateId = 0;
		parentEntities = new Vector();
		rs = null;
		stat = null;
		sortCriteria = null;
		var = null;
		rsCount = 0;
	}

	public String getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria( String newValue)
	{
		sortCriteria = newValue;
	}

	public int getLimitCriteria()
	{
		return limitCriteria;
	}

	public void setLimitCriteria( int newValue)
	{
		limitCriteria = newValue;
	}

	public String getVar()
	{
		return var;
	}

	public void setVar( String newValue)
	{
		var = newValue;
	}

	public boolean getUseDepartment()
	{
		return useDepartment;
	}

	public void setUseDepartment( boolean newValue)
	{
		useDepartment = newValue;
	}
	public boolean getUsePerson()
	{
		return usePerson;
	}

	public void setUsePerson( boolean newValue)
	{
		usePerson = newValue;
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

	public int getDelegateId() {
		return delegateId;
	}		

	public void setDelegateId(int delegateId) {
		this.delegateId = delegateId;
	}	
	
	public int getActualDelegateId() {
		return delegateId;
	}		

}
