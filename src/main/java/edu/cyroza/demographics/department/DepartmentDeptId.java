package edu.cyroza.demographics.department;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Child tag that prints, reads or sets the deptId of the nearest enclosing Department. Without
 * one, each method fails with JspTagException.
 */
public class DepartmentDeptId extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(DepartmentDeptId.class);

	public int doStartTag() throws JspException {
		// if Department is already committed to the database grab the value
		// from the Department object and print it to the output, otherwise it was
		// initialized through a setter and we want to defer this until committed to the database
		try {
			Department theDepartment = (Department) findAncestorWithClass(this,
					Department.class);
			// Prints nothing while the department has pending setter changes, even though
			// getDeptId itself is never blanked.
			if (!theDepartment.commitNeeded) {
				pageContext.getOut().print(theDepartment.getDeptId());
			}
		} catch (Exception e) {
			log.error("Can't find enclosing Department for deptId tag ",e);
			throw new JspTagException("Error: Can't find enclosing Department for deptId tag ");
		}
		return SKIP_BODY;
	}

	public int getDeptId() throws JspTagException {
		try {
			Department theDepartment = (Department) findAncestorWithClass(this,
					Department.class);
			return theDepartment.getDeptId();
		} catch (Exception e) {
			log.error(" Can't find enclosing Department for deptId tag ",e);
			throw new JspTagException("Error: Can't find enclosing Department for deptId tag ");
		}
	}

	/**
	 * This does not mark the department for update. If another setter does, the update in doEndTag
	 * targets this new id.
	 */
	public void setDeptId(int deptId) throws JspTagException {
		try {
			Department theDepartment = (Department) findAncestorWithClass(this,
					Department.class);
			theDepartment.setDeptId(deptId);
		} catch (Exception e) {
			log.error("Can't find enclosing Department for deptId tag ",e);
			throw new JspTagException("Error: Can't find enclosing Department for deptId tag ");
		}
	}

}
