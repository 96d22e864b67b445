/*
 * Nested tag that reads and writes the row id of the nearest enclosing DepartmentDelegate. Every
 * method looks that ancestor up afresh. When there is none, the resulting NullPointerException is
 * caught and reported as a JspTagException.
 */
package edu.cyroza.demographics.departmentDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This class represents the department_delegate ID nested attribute in the DB (department_delegate_id).
*/
public class DepartmentDelegateDepartmentDelegateId extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(DepartmentDelegateDepartmentDelegateId.class);

    public int doStartTag() throws JspException {
		try {
			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate) findAncestorWithClass(this,DepartmentDelegate.class);
            // Prints the id only while the parent has no pending update; for example, after the
            // parent's deptId or pid setter has run, nothing is printed.
            if (!theDepartmentDelegate.commitNeeded) {
				pageContext.getOut().print(theDepartmentDelegate.getDepartmentDelegateId());
            }
		return SKIP_BODY;
		}
		catch (Exception e) {
		    log.error("Can't find enclosing DepartmentDelegate for departmentDelegateId tag ", e);
		    throw new JspTagException("Error: Can't find enclosing DepartmentDelegate for departmentDelegateId tag ");
		}
    }

    public int getDepartmentDelegateId() throws JspTagException {
		try{
  			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate) findAncestorWithClass(this,DepartmentDelegate.class);
			return theDepartmentDelegate.getDepartmentDelegateId();
		}
		catch (Exception e) {
		    log.error(" Can't find enclosing DepartmentDelegate for departmentDelegateId tag ", e);
		    throw new JspTagException("Error: Can't find enclosing DepartmentDelegate for departmentDelegateId tag ");
		}
    }

    public void setDepartmentDelegateId(int departmentDelegateId) throws JspTagException {
		try{
  			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate) findAncestorWithClass(this,DepartmentDelegate.class);
			// The parent's setter does not mark it for update, so this change alone triggers no
			// UPDATE; it only selects the row that a later UPDATE targets.
			theDepartmentDelegate.setDepartmentDelegateId(departmentDelegateId);
		}
		catch (Exception e) {
		    log.error("Can't find enclosing DepartmentDelegate for departmentDelegateId tag ", e);
		    throw new JspTagException("Error: Can't find enclosing DepartmentDelegate for departmentDelegateId tag ");
		}
    }
}
