/*
 * Reads or writes the pid of the nearest enclosing DepartmentDelegate tag. doStartTag prints the
 * value into the page, and getPid and setPid forward to that ancestor, so this tag keeps no state
 * of its own.
 */
package edu.cyroza.demographics.departmentDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DepartmentDelegatePid extends DemographicsTagLibTagSupport {

	/** Log handle */
	private static final Log log = LogFactory.getLog(DepartmentDelegatePid.class);

	/** The pid Nested tag can return a value if required */
	public int doStartTag() throws JspException {
		try {
			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate)findAncestorWithClass(this,DepartmentDelegate.class);
			// Nothing is printed while the ancestor's commitNeeded flag is set. Either way the
			// tag's body is skipped.
			if (!theDepartmentDelegate.commitNeeded)
				pageContext.getOut().print(theDepartmentDelegate.getPid());
			return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing DepartmentDelegate for pid tag ", e);
			throw new JspTagException ("Error: Can't find enclosing DepartmentDelegate for pid tag ");
		}
	}
	/** Getter */
	public int getPid() throws JspTagException {
		try {
			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate)findAncestorWithClass(this,DepartmentDelegate.class);
			return theDepartmentDelegate.getPid();
		} catch (Exception e) {
			log.error(" Can't find enclosing DepartmentDelegate for pid tag ", e);
			throw new JspTagException ("Error: Can't find enclosing DepartmentDelegate for pid tag ");
		}
	}
	/** Give the value to set as a property of our enclosing DepartmentDelegate object. */
	public void setPid(int data) throws JspTagException {
		try {
			DepartmentDelegate theDepartmentDelegate = (DepartmentDelegate)findAncestorWithClass(this,DepartmentDelegate.class);
			theDepartmentDelegate.setPid(data);
		} catch (Exception e) {
			log.error("Can't find enclosing DepartmentDelegate for pid tag ", e);
			throw new JspTagException ("Error: Can't find enclosing DepartmentDelegate for pid tag ");
		}
	}
}
