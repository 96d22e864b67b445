/*
 * Nested tag that reads, prints or writes the dept_id of the nearest enclosing DepartmentDelegate.
 * Each method looks that ancestor up afresh, and a missing ancestor surfaces as a JspTagException.
 */
package edu.cyroza.demographics.departmentDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This class represents the department_delegate deptId nested attribute in the DB (dept_id).
*/
public class DepartmentDelegateDeptId extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(DepartmentDelegateDeptId.class);

    public int doStartTag() throws JspException {
		try {
			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate) findAncestorWithClass(this,DepartmentDelegate.class);
            // If the container set a deptId attribute on this tag before doStartTag, the parent is
            // already dirty and nothing is printed; otherwise the parent's current value is
            // printed.
            if (!theDepartmentDelegate.commitNeeded) {
				pageContext.getOut().print(theDepartmentDelegate.getDeptId());
            }
		return SKIP_BODY;
		}
		catch (Exception e) {
		    log.error("Can't find enclosing DepartmentDelegate for deptId tag ", e);
		    throw new JspTagException("Error: Can't find enclosing DepartmentDelegate for deptId tag ");
		}
    }

    public int getDeptId() throws JspTagException {
		try{
  			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate) findAncestorWithClass(this,DepartmentDelegate.class);
			return theDepartmentDelegate.getDeptId();
		}
		catch (Exception e) {
		    log.error(" Can't find enclosing DepartmentDelegate for deptId tag ", e);
		    throw new JspTagException("Error: Can't find enclosing DepartmentDelegate for deptId tag ");
		}
    }

    public void setDeptId(int deptId) throws JspTagException {
		try{
  			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate) findAncestorWithClass(this,DepartmentDelegate.class);
			// Marks the parent for update, so the parent's doEndTag writes this value to dept_id.
			theDepartmentDelegate.setDeptId(deptId);
		}
		catch (Exception e) {
		    log.error("Can't find enclosing DepartmentDelegate for deptId tag ", e);
		    throw new JspTagException("Error: Can't find enclosing DepartmentDelegate for deptId tag ");
		}
    }
}
