/*
 * Binds one row of demographics.department_delegate to a JSP tag. The tag finds or creates the row
 * when it opens and writes changed fields back when it closes. doStartTag takes dept_id and pid
 * from enclosing Department and Person tags and the row id from an enclosing
 * DepartmentDelegateIterator, then chooses a lookup or an insert by which of these are present.
 * While the body runs, the instance is reachable through a per-thread static slot, used by the
 * static value functions, and through a page attribute. setDeptId and setPid mark the tag dirty so
 * that doEndTag issues an UPDATE, after which all per-use state is reset.
 */
package edu.cyroza.demographics.departmentDelegate;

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

/**
* This class represents the department_delegate attributes in the DB as a JSP tag elt.
*/
public class DepartmentDelegate extends DemographicsTagLibTagSupport {

	/**
	 * Holds the tag that is between doStartTag and doEndTag on this thread. The static value
	 * functions read it, so outside that window get() returns null and they throw.
	 */
	static ThreadLocal<DepartmentDelegate> currentInstance = new ThreadLocal<DepartmentDelegate>();
	/**
	 * Set only by setDeptId and setPid. When true, doEndTag writes dept_id and pid back, and the
	 * nested attribute tags stop printing values.
	 */
	boolean commitNeeded = false;
	boolean newRecord = false;
    private static final Log log = LogFactory.getLog(DepartmentDelegate.class);
	Vector <DemographicsTagLibTagSupport>parentEntities = new Vector<DemographicsTagLibTagSupport>();
    /**
     * Zero means unknown in all three keys: lookups fill only keys still at zero, and insertEntity
     * stores a zero dept_id or pid as SQL NULL.
     */
    int departmentDelegateId=0;
    int deptId=0;
    int pid=0;
    /**
     * Page attribute name under which this tag publishes itself; when it is null,
     * tag_departmentDelegate is used.
     */
    private String var = null;  // initialized by user in tag at run time
	/**
	 * Whatever was under tag_departmentDelegate when this tag opened, put back in doEndTag so an
	 * outer tag of the same kind is visible again after a nested one closes.
	 */
	private DepartmentDelegate cachedDepartmentDelegate = null; // used for nested tags

	/**
	* This method processes the start department_delegate tag.
	*/
	public int doStartTag() throws JspException {
		boolean found = false;
		// Published before any lookup; doEndTag removes it, so the slot is empty again once this
		// tag closes.
		currentInstance.set(this);

        try{
  			// Ancestors supply the foreign keys: a Department gives deptId and a Person gives pid,
  			// replacing any value set through this tag's attributes.
  			Department theDepartment = (Department) findAncestorWithClass(this,Department.class);
			if (theDepartment!=null) { parentEntities.addElement(theDepartment);}
  			Person thePerson = (Person) findAncestorWithClass(this,Person.class);
			if (thePerson!=null) { parentEntities.addElement(thePerson);}

		    if (theDepartment != null) {deptId = theDepartment.getDeptId();}
		    if (thePerson != null) {pid = thePerson.getPid();}

           	// An enclosing iterator fixes the row id. The branches then pick as follows: with
           	// nothing enclosing and id 0, an id is generated and a row inserted; a Department
           	// alone looks up by dept_id; a Person alone looks up by pid; every other case looks up
           	// by department_delegate_id. For example, a tag inside only a Person with pid 12 runs
           	// the pid query.
           	DepartmentDelegateIterator theDepartmentDelegateIterator =  (DepartmentDelegateIterator) findAncestorWithClass(this,DepartmentDelegateIterator.class);
			if (theDepartmentDelegateIterator != null) {
  	           departmentDelegateId = theDepartmentDelegateIterator.getDepartmentDelegateId();}

           /* no department_delegate iterator, no department, no person,
              no department_delegate id, this is a new department_delegate */
			if ((theDepartmentDelegateIterator == null) && (theDepartment == null) &&
			(thePerson == null) && (departmentDelegateId == 0)) {
               // generate new pk value
               departmentDelegateId = Sequence.generateID();

			   // it's a new DepartmentDelegate so commit it
               insertEntity();
			}

			/* no department_delegate iterator, department, no person,
               update/create record for department and department_delegate */
			else if ((theDepartmentDelegateIterator == null) && (theDepartment != null) &&
			(thePerson == null) ) {

               // Each key still at zero takes the first nonzero value in result order, so an id
               // set through the tag attribute is kept.
               PreparedStatement queryStmt = this.getConnection().prepareStatement
                  ("select department_delegate_id,pid from demographics.department_delegate"+
                  " where dept_id = ?");
                  queryStmt.setInt(1,deptId);

				   ResultSet rs = queryStmt.executeQuery();
                   while (rs.next()) {
			          // get the column values
                      if (departmentDelegateId==0) {
                          departmentDelegateId = rs.getInt(1);
                      }
                      if (pid==0) {
                          pid = rs.getInt(2);
                      }
                      found=true;
                   }
			       queryStmt.close();
				   // No row for this department: insertEntity creates one, generating the id if it
				   // is still zero and storing pid as NULL when it is zero.
				   if (!found) {
                   	insertEntity();
                   }
			}
            /* no department_delegate iterator, no department, person tag present,
               update/create record for person */
			else if ((theDepartmentDelegateIterator == null) && (theDepartment == null) &&
			(thePerson != null) ) {

               // Mirrors the department branch, keyed on pid, and fills deptId from the matched
               // row instead.
               PreparedStatement queryStmt = this.getConnection().prepareStatement
                  ("select department_delegate_id,dept_id from demographics.department_delegate"+
                  " where pid = ?");
                  queryStmt.setInt(1,pid);

				   ResultSet rs = queryStmt.executeQuery();
                   while (rs.next()) {
			          // get the column values
                      if (departmentDelegateId==0) {
                          departmentDelegateId = rs.getInt(1);
                      }
                      if (deptId==0) {
                          deptId = rs.getInt(2);
                      }
                      found=true;
                   }
			       queryStmt.close();
				   if (!found) {
                   	insertEntity();
                   }
			}
			else {
               // Reached with an iterator, with both a Department and a Person, or with no parents
               // but a nonzero id from the attribute; keys still at zero are filled from the row
               // with that id.
               PreparedStatement queryStmt = this.getConnection().prepareStatement
                  ("select dept_id,pid from demographics.department_delegate"+
                   " where department_delegate_id = ?");
                   queryStmt.setInt(1,departmentDelegateId);

			       ResultSet rs = queryStmt.executeQuery();
                   while (rs.next()) {
			          // get the column values
                      if (deptId==0) {
                          deptId = rs.getInt(1);
                      }
                      if (pid==0) {
                          pid = rs.getInt(2);
                      }
                      found=true;
                   }
			       queryStmt.close();
				   // If the id matches no row, the insert keeps that id, because insertEntity
				   // generates one only when the id is zero.
				   if (!found) {
                   	insertEntity();
                   }
			}

       } catch (SQLException e) {
	        log.error("JDBC error retrieving departmentDelegateId "+departmentDelegateId,e);
	        throw new JspTagException("Error: JDBC error retrieving departmentDelegateId "+departmentDelegateId);
  	   }
	   finally{
       	   // Releases the connection whether the lookup succeeded or threw.
       	   freeConnection();
       }

	   //scoping stuff
	   DepartmentDelegate currentDepartmentDelegate = (DepartmentDelegate) pageContext.getAttribute("tag_departmentDelegate");
	   // The previous holder is read under the default name even when var is set, and it is cached
	   // only to be restored in doEndTag.
	   if (currentDepartmentDelegate != null) {
		   cachedDepartmentDelegate = currentDepartmentDelegate;
	   }
	   currentDepartmentDelegate = this;
	   pageContext.setAttribute(((var==null)?"tag_departmentDelegate":var),currentDepartmentDelegate);

       // The body is evaluated without buffering, so nested attribute tags can find this instance
       // as their ancestor.
       return EVAL_BODY_INCLUDE;
	}

	/**
	* This method processes the end department_delegate tag
	*/
	@Override
	public int doEndTag() throws JspException{
	   // Cleared first, so the static value functions fail rather than reach a closed tag.
	   currentInstance.remove();

	   //scoping stuff - clean up the attribute here - either back to the outer scope or out of scope
	   if (cachedDepartmentDelegate != null) {
	       // Restores the outer tag of the same kind under the same name; with no outer tag, the
	       // attribute is removed instead.
	       pageContext.setAttribute(((var==null)?"tag_departmentDelegate":var),cachedDepartmentDelegate);
	       cachedDepartmentDelegate = null;
	   } else {
            pageContext.removeAttribute(((var==null)?"tag_departmentDelegate":var));
			cachedDepartmentDelegate = null;
	   }

	   try {

          // required actions
         if (commitNeeded) {

            // Writes the current deptId and pid as plain integers to the row with this id. It runs
            // only when a setter was called during this tag.
            PreparedStatement updateStmt = this.getConnection().prepareStatement
                     ("update demographics.department_delegate set dept_id = ?, pid = ?"+
                      " where department_delegate_id = ?");
			 updateStmt.setInt(1,deptId);
			 updateStmt.setInt(2,pid);
			 updateStmt.setInt(3,departmentDelegateId);
             updateStmt.executeUpdate();
             updateStmt.close();
	         }
		}
       catch (SQLException e) {
		  log.error("Error: IOException while writing to the user",e);
      	  throw new JspTagException("Error: IOException while writing to the user");
        }
    finally {
        // Resets ids, flags, the parent list and var so a reused handler starts its next use with
        // every key at zero, which the next doStartTag treats as unknown.
        clearServiceState();
        freeConnection();
    }
    return super.doEndTag();
	}
    /**
     * Inserts a row from the current keys, generating the id first when it is zero. A failed
     * insert is logged and raised as a JspTagException.
     */
    public void insertEntity() throws JspException {
        try {
			if (departmentDelegateId==0) {
            departmentDelegateId = Sequence.generateID();
			log.debug ("generating new DepartmentDelegate "+departmentDelegateId);
            }
            PreparedStatement insertStmt = this.getConnection().prepareStatement
                     ("insert into demographics.department_delegate"+
                      "(department_delegate_id,dept_id,pid) values (?,?,?)");
            insertStmt.setInt(1,departmentDelegateId);
            // Zero means unknown, so the column gets SQL NULL instead of 0.
            if (deptId==0) {
               insertStmt.setNull(2,java.sql.Types.INTEGER);
            }
            else {
               insertStmt.setInt(2,deptId);
            }
            if (pid==0) {
               insertStmt.setNull(3,java.sql.Types.INTEGER);
            }
            else {
               insertStmt.setInt(3,pid);
            }


            insertStmt.executeUpdate();
            insertStmt.close();

       } catch (SQLException e) {
                   log.error("Error: IOException while writing to the user",e);
                   throw new JspTagException("Error: IOException while writing to the user");
       }
	   finally{
       	   // Runs even when the insert throws.
       	   freeConnection();
       }
 }

    public int getDepartmentDelegateId() {return departmentDelegateId;}
    public void setDepartmentDelegateId(int departmentDelegateId) {this.departmentDelegateId = departmentDelegateId;}
    /**
     * Returns the same field as getDepartmentDelegateId.
     */
    public int getActualDepartmentDelegateId() {return departmentDelegateId;}
    public int getDeptId() {return deptId;}
    public void setDeptId(int deptId) {
		this.deptId = deptId;
        // Marks the tag so that doEndTag issues the UPDATE.
        this.commitNeeded = true;
    }
    public int getActualDeptId() {return deptId;}
    public int getPid() {return pid;}
    public void setPid(int pid) {
		this.pid = pid;
        this.commitNeeded = true;
    }
    public int getActualPid() {return pid;}

    public String getVar() {return var;}
    public void setVar(String var) {this.var = var;}
    public String getActualVar() {return var;}

    /**
     * Reads the id of the tag open on this thread; with none open, the null slot raises an
     * exception that is rethrown as a JspTagException.
     */
    public static Integer departmentDelegateIdValue() throws JspException {
    try
      { return currentInstance.get().getDepartmentDelegateId(); }
    catch (Exception e)
      { throw new JspTagException("Error in tag function departmentDelegateIdValue()"); }
    }
    public static Integer deptIdValue() throws JspException {
    try
      { return currentInstance.get().getDeptId(); }
    catch (Exception e)
      { throw new JspTagException("Error in tag function deptIdValue()"); }
    }
    public static Integer pidValue() throws JspException {
    try
      { return currentInstance.get().getPid(); }
    catch (Exception e)
      { throw new JspTagException("Error in tag function pidValue()"); }
    }
    /**
     * Does not touch cachedDepartmentDelegate; doEndTag has already cleared it before this call.
     */
    private void clearServiceState() {
        departmentDelegateId=0;
        deptId=0;
        pid=0;
        newRecord = false;
		commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;  // initialized by user in tag at run time
    }
}
