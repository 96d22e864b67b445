/*
 * Custom JSP tag that binds a page to one row of demographics.delegate, keyed by department id and
 * delegate id. doStartTag takes the keys from an enclosing Department, Person or DelegateIterator
 * tag, looks the row up, and inserts it when it is absent. It then publishes itself in page scope
 * and in a thread-local, so nested tags and the static EL functions can read the keys. doEndTag
 * undoes that publication, resets every per-use field and frees the connection, so each start must
 * be matched by an end before the instance is used again.
 */
package edu.cyroza.demographics.delegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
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

public class Delegate extends DemographicsTagLibTagSupport
{ 
	/**
	 * Holds the tag between doStartTag and doEndTag on the current thread; deptIdValue and
	 * delegateIdValue read it, so they only work while a Delegate body is being evaluated.
	 */
	static ThreadLocal<Delegate> currentInstance = new ThreadLocal<Delegate>();
    boolean commitNeeded = false;
    boolean newRecord = false;
	private static final Log log = LogFactory.getLog(Delegate.class);
	Vector parentEntities = new Vector();
    int deptId = 0; // service-managed attribute
    int delegateId = 0; // service-managed attribute
    private String var = null;
    /**
     * Value that was already stored under the page-scope name, kept so doEndTag can put it back
     * when Delegate tags are nested.
     */
    private Delegate cachedDelegate = null;

	public int doStartTag() throws JspException
	{
		currentInstance.set(this);
		try {
            // Key sources are checked in order: department, then person, then iterator, and an
            // enclosing iterator's keys overwrite any taken from a department or person.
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
            DelegateIterator theDelegateIterator = (DelegateIterator)findAncestorWithClass(this,DelegateIterator.class); 
            if (theDelegateIterator != null) {
                deptId = theDelegateIterator.getDeptId();
                delegateId = theDelegateIterator.getDelegateId();
			}
            // The branch is chosen by which ancestors exist. Example: with no ancestors and a
            // delegateId of 7 set as an attribute, this branch and the two lookups below are
            // skipped, and the final branch checks the pair (0, 7) and inserts it if missing.
            if (theDelegateIterator == null && theDepartment == null && thePerson == null && delegateId == 0) {
                // no parents provided, add a new record
				delegateId = Sequence.generateID();
				insertEntity();
			}
			else if (theDelegateIterator == null && theDepartment != null && thePerson == null) {
				// department provided without person or iterator, look up an existing delegate of the department
				boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select delegate_id from demographics.delegate where dept_id = ?");
				stmt.setInt(1,deptId);
				ResultSet rs  = stmt.executeQuery();
                while (rs.next())
                {
					// A delegateId already set as an attribute is kept; otherwise the first
					// matching row supplies it.
					if (delegateId == 0) delegateId = rs.getInt(1);
					found = true;
				}
				stmt.close();
				if (!found)
					insertEntity();
			}
			else if (theDelegateIterator == null && theDepartment == null && thePerson != null) {
				// person provided without department or iterator, look up an existing delegate record
				boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select dept_id,delegate_id from demographics.delegate where delegate_id = ?");
				stmt.setInt(1,delegateId);
				ResultSet rs  = stmt.executeQuery();
                while (rs.next())
                {
					// Keys that are still zero are filled from the first matching row.
					if (deptId == 0) deptId = rs.getInt(1);
					if (delegateId == 0) delegateId = rs.getInt(2);
					found = true;
				}
				stmt.close();
				if (!found)
					insertEntity();
			}
			else { // both keys known, add the record if not already present
				boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select 1 from demographics.delegate where dept_id = ? and delegate_id = ?");
                   stmt.setInt(1,deptId);
                   stmt.setInt(2,delegateId);
                ResultSet rs  = stmt.executeQuery();
                while (rs.next())
                {
					found = true;
				}
				stmt.close();
				if (!found)
                    insertEntity();
			}
		} catch (SQLException e)
  		{
			log.error("JDBC error retrieving delegateId " + delegateId, e);
			throw new JspTagException ("Error: JDBC error retrieving delegateId " + delegateId );
		}
		finally
		{
			// Runs even after insertEntity, which also frees the connection on its own.
			freeConnection();
		}

        // store previous in this page scope for recall by doEndTag

        Delegate currentDelegate = (Delegate)pageContext.getAttribute("tag_delegate");
        if (currentDelegate != null)
        {
            // Saving the earlier value lets an inner Delegate tag shadow an outer one for the
            // length of its body.
            cachedDelegate = currentDelegate;
        }

        // put new delegate object into current scope, under name "tag_delegate" unless overridden with var

        currentDelegate = this;
        pageContext.setAttribute(var == null ? "tag_delegate" : var,currentDelegate);

		return EVAL_BODY_INCLUDE;
	}
		
	public int doEndTag()
		throws JspException
	{ 
		currentInstance.remove();
        // restore previous delegate object in current page scope, or else remove it

        if (cachedDelegate != null)
        {
            // Restoration reads var before clearServiceState resets it below, so the name set in
            // doStartTag is the one restored or removed.
            pageContext.setAttribute(var == null ? "tag_delegate" : var, cachedDelegate);
            cachedDelegate = null;
        }
        else
        {
            pageContext.removeAttribute(var == null ? "tag_delegate" : var);
            cachedDelegate = null;
        }

		try
		{
            if (commitNeeded) {
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.delegate set where dept_id = ? and delegate_id = ?");
                stmt.setInt(1,deptId);
                stmt.setInt(2,delegateId);
                stmt.executeUpdate();
                stmt.close(); 
            }
		} catch (SQLException e)
  		{
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		}
		finally
		{				
			// Resets keys, flags and var, so a reused instance starts with zeros and the default
			// page-scope name.
			clearServiceState();
			freeConnection();
		}
		return super.doEndTag();
	}
	
	/**
	 * Inserts the current (deptId, delegateId) pair, first drawing a delegate id from Sequence
	 * when it is still zero. SQL errors are logged and rethrown as JspTagException, and the
	 * connection is freed before the method returns.
	 */
	public void insertEntity() throws JspException {
		try
		{
			// generate new key

			if (delegateId == 0) {
				delegateId = Sequence.generateID();
				log.debug("generating new Delegate " + delegateId);
			}
			PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.delegate(dept_id,delegate_id) values (?,?)");
			stmt.setInt(1,deptId);
			stmt.setInt(2,delegateId);
            stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e)
  		{
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		}
		finally
		{
			freeConnection();
		}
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

    public String getVar()
    {
        return var;
    }

    public void setVar( String newValue)
    {
        var = newValue;
    }

    public String getActualVar()
    {
        return var;
    }

	/**
	 * EL function that returns the department id of the Delegate tag open on this thread; when
	 * none is open, the null thread-local value raises an exception that is reported as
	 * JspTagException.
	 */
	public static Integer deptIdValue()
		throws JspException
	{
		try
		{
			return currentInstance.get().getDeptId();
		}
		catch (Exception e)
		{
			throw new JspTagException("Error in tag function deptIdValue()");
		}
	}
	/**
	 * Same as deptIdValue, but returns the delegate id.
	 */
	public static Integer delegateIdValue()
		throws JspException
	{
		try
		{
			return currentInstance.get().getDelegateId();
		}
		catch (Exception e)
		{
			throw new JspTagException("Error in tag function delegateIdValue()");
		}
	}

	private void clearServiceState()
	{
		deptId = 0;
		delegateId = 0;
        newRecord = false;
		commitNeeded = false;
		parentEntities = new Vector();
		var = null;
	}
}
