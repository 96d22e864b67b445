/*
 * JSP tag that deletes rows from demographics.delegate when it starts, filtered by the department
 * and person ids of enclosing Department and Person tags. It never evaluates its body, and
 * doEndTag resets its fields for reuse.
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

public class DelegateDeleter extends DemographicsTagLibBodyTagSupport
{ 
	int deptId = 0;
	int delegateId = 0;
	Vector parentEntities = new Vector();
	private static final Log log = LogFactory.getLog(DelegateDeleter.class);
		ResultSet rs = null;
	String var = null;
	int rsCount = 0;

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
		// Each key is added as a predicate only when it is nonzero; with both keys zero, the
		// statement keeps only 1=1 and so covers every row of the table. Try-with-resources closes
		// the statement on every path.
		try (PreparedStatement stat = getConnection().prepareStatement("DELETE from demographics.delegate where 1=1" +
			(deptId == 0 ? "" : " and dept_id = ? ") +
			(delegateId == 0 ? "" : " and delegate_id = ? ")
			))
		{
            // Parameter indexes follow the predicates that were added: with deptId 0 and
            // delegateId 7, only the delegate_id placeholder exists, and 7 is bound at index 1.
            int webapp_keySeq = 1;
			if (deptId != 0)  stat.setInt(webapp_keySeq++,deptId);
			if (delegateId != 0)  stat.setInt(webapp_keySeq++,delegateId);
			stat.execute();
            webapp_keySeq = 1;
            
		} 
		catch (SQLException e)
		{
			log.error("JDBC error generating Delegate deleter", e);
			// State is reset here because doEndTag is not reached once this exception propagates.
			clearServiceState();
			throw new JspTagException ("Error: JDBC error generating Delegate deleter");
		}
		finally
		{
			freeConnection();
		}
		return SKIP_BODY;
	}
	
	public int doEndTag() throws JspException
	{ 
		clearServiceState();
		return super.doEndTag();
	}
	
	private void clearServiceState()
	{
		deptId = 0;
		delegateId = 0;
		parentEntities = new Vector();
		rs = null;
		var = null;
		rsCount = 0;
	}

	public String getVar()
	{
		return var;
	}

	public void setVar( String newValue)
	{
		var = newValue;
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
