/*
 * Deletes department_delegate rows when the tag opens, filtering on whichever keys are known, and
 * skips its body. dept_id and pid come from enclosing Department and Person tags, and the row id
 * comes from the departmentDelegateId attribute. Each nonzero key adds one condition, and the
 * placeholders are bound in the same order the conditions were appended. State is cleared in
 * doEndTag, and also on a JDBC failure before the exception is raised.
 */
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
* This class represents the department_delegate attributes in the DB as a JSP tag elt.
*/
public class DepartmentDelegateDeleter extends DemographicsTagLibBodyTagSupport {
    int departmentDelegateId=0;
    int deptId=0;
    int pid=0;
	Vector <DemographicsTagLibTagSupport>parentEntities = new Vector<DemographicsTagLibTagSupport>();
    private static final Log log = LogFactory.getLog(DepartmentDelegateDeleter.class);
	ResultSet rs = null;
   	String var = null;                      // tag variable name (JSTL EL)
	int rsCount=0;

    public int doStartTag() throws JspException {
		// An enclosing Department or Person replaces a zero key with its own value, narrowing the
		// delete to that parent.
		Department theDepartment = (Department) findAncestorWithClass(this,Department.class);
		if (theDepartment!=null) {parentEntities.addElement(theDepartment);}
		Person thePerson = (Person) findAncestorWithClass(this,Person.class);
		if (thePerson!=null) {parentEntities.addElement(thePerson);}

		if (theDepartment != null) {deptId = theDepartment.getDeptId();}
		if (thePerson != null) {pid = thePerson.getPid();}

        /* execute the delete statement   */
        try (PreparedStatement stat=this.getConnection().prepareStatement("DELETE from "+
                    "demographics.department_delegate where 1=1"+(departmentDelegateId==0?"":
                    " and department_delegate_id = ? ")+(deptId==0?"":" and dept_id = ? ")+(pid==0?"":" and pid = ? ")
					)) {
            // The parameter index advances only for keys that were added to the SQL. For example,
            // id 0, deptId 4 and pid 9 give 1=1 and dept_id = ? and pid = ?, bound as positions 1
            // and 2.
            int webapp_keySeq = 1;
            if (departmentDelegateId!=0) {
	            stat.setInt(webapp_keySeq++,departmentDelegateId);
            }
            if (deptId!=0) {
	            stat.setInt(webapp_keySeq++,deptId);
            }
            if (pid!=0) {
	            stat.setInt(webapp_keySeq++,pid);
            }
				// With all three keys at zero only 1=1 remains, which matches every row of the
				// table.
				stat.execute();
            webapp_keySeq=1;
        }
        catch (SQLException e) {
            log.error("JDBC error generating DepartmentDelegate deleter",e);
            // Cleared here as well, so the handler does not keep its keys after a failed delete.
            clearServiceState();
            throw new JspTagException("Error: JDBC error generating DepartmentDelegate deleter");
        }
    	finally{
       	   	freeConnection();
	   	}
		// The body is never evaluated; the delete has already run.
		return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        clearServiceState();
        return super.doEndTag();
    }

    /**
     * Resets the keys and var to their initial values, so a reused handler starts with no filters.
     */
    private void clearServiceState() {
        departmentDelegateId=0;
        deptId=0;
        pid=0;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs=null;
   	    var=null;                      // tag variable name (JSTL EL)
	    rsCount=0;
    }
   	public String getVar() {return var;}
   	public void setVar(String var) {this.var = var;}
   	public int getDepartmentDelegateId() {return departmentDelegateId;}
   	public void setDepartmentDelegateId(int departmentDelegateId) {this.departmentDelegateId = departmentDelegateId;}
    public int getActualDepartmentDelegateId() {return departmentDelegateId;}
}
