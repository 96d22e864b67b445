/*
 * Prints the core id of the nearest enclosing CollegiateCore tag and offers get and set access to
 * that field through the parent. Each method finds the parent with findAncestorWithClass; without
 * one the call fails, and the failure is logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.collegiateCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegiateCoreCoreId extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(CollegiateCoreCoreId.class);

	public int doStartTag()
		throws JspException {

		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			// Prints nothing while the parent has a commit pending; otherwise it writes the
			// number, which is 0 when no core id is known.
			if (!theCollegiateCore.commitNeeded) {
				// Write value to user
				pageContext.getOut().print(theCollegiateCore.getCoreId());
			}
			// The tag's body is never evaluated.
			return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing CollegiateCore for coreId tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for coreId tag ");
		}
	}

	/**
	 * returns the value previously set. 
	 *
	 * @return int
	 */
	public int getCoreId()throws JspTagException {
		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			return theCollegiateCore.getCoreId();
		} catch (Exception e) {
			log.error(" Can't find enclosing CollegiateCore for coreId tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for coreId tag ");
		}
	}

	/**
	 * set the value that will be retrieved.
	 */
	public void setCoreId(int coreId) throws JspTagException {
		try {
			// The parent's lookup and insert have already run, so this value affects only later
			// reads and doEndTag's update.
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			theCollegiateCore.setCoreId(coreId);
		} catch (Exception e) {
			log.error("Can't find enclosing CollegiateCore for coreId tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for coreId tag ");
		} 
	}
}
