/*
 * Reads or writes the coreId of the nearest enclosing DepartmentalCore tag. doStartTag prints the
 * value into the page, and getCoreId and setCoreId forward to that ancestor, so this tag keeps no
 * state of its own.
 */
package edu.cyroza.demographics.departmentalCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DepartmentalCoreCoreId extends DemographicsTagLibTagSupport {

	/** Log handle */
	private static final Log log = LogFactory.getLog(DepartmentalCoreCoreId.class);

	/** The coreId Nested tag can return a value if required */
	public int doStartTag() throws JspException {
		try {
			DepartmentalCore theDepartmentalCore = (DepartmentalCore)findAncestorWithClass(this,DepartmentalCore.class);
			// The printed value is whatever the ancestor's doStartTag settled on, for example from
			// an enclosing Core or iterator, or the first core_id found for its department. Output
			// is suppressed only while commitNeeded is true.
			if (!theDepartmentalCore.commitNeeded)
				pageContext.getOut().print(theDepartmentalCore.getCoreId());
			return SKIP_BODY;
		} catch (Exception e) {
			// A missing ancestor gives null from findAncestorWithClass, so the dereference above
			// fails. That failure and any output error are wrapped here.
			log.error("Can't find enclosing DepartmentalCore for coreId tag ", e);
			throw new JspTagException ("Error: Can't find enclosing DepartmentalCore for coreId tag ");
		}
	}
	/** Getter */
	public int getCoreId() throws JspTagException {
		try {
			DepartmentalCore theDepartmentalCore = (DepartmentalCore)findAncestorWithClass(this,DepartmentalCore.class);
			return theDepartmentalCore.getCoreId();
		} catch (Exception e) {
			log.error(" Can't find enclosing DepartmentalCore for coreId tag ", e);
			throw new JspTagException ("Error: Can't find enclosing DepartmentalCore for coreId tag ");
		}
	}
	/** Give the value to set as a property of our enclosing DepartmentalCore object. */
	public void setCoreId(int data) throws JspTagException {
		try {
			DepartmentalCore theDepartmentalCore = (DepartmentalCore)findAncestorWithClass(this,DepartmentalCore.class);
			// The ancestor's setCoreId only assigns its field and leaves commitNeeded unchanged.
			theDepartmentalCore.setCoreId(data);
		} catch (Exception e) {
			log.error("Can't find enclosing DepartmentalCore for coreId tag ", e);
			throw new JspTagException ("Error: Can't find enclosing DepartmentalCore for coreId tag ");
		}
	}
}
