/*
 * Prints the acronym of the nearest enclosing CollegiateCore tag and offers get and set access to
 * that field through the parent. Each method finds the parent with findAncestorWithClass; without
 * one the call fails, and the failure is logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.collegiateCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegiateCoreAcronym extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(CollegiateCoreAcronym.class);

	public int doStartTag()
		throws JspException {

		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			// Prints nothing while the parent has a commit pending; a null acronym is written as
			// "null".
			if (!theCollegiateCore.commitNeeded) {
				// Write string to user, even if empty
				pageContext.getOut().print(theCollegiateCore.getAcronym());
			}
			// The tag's body is never evaluated.
			return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing CollegiateCore for acronym tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for acronym tag ");
		}
	}

	/**
	 * returns the value previously set. 
	 *
	 * @return java.lang.String
	 */
	public String getAcronym()throws JspTagException {
		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			return theCollegiateCore.getAcronym();
		} catch (Exception e) {
			log.error(" Can't find enclosing CollegiateCore for acronym tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for acronym tag ");
		}
	}

	/**
	 * set the value that will be retrieved.
	 */
	public void setAcronym(String acronym) throws JspTagException {
		try {
			// The parent's lookup and insert have already run, so this value affects only later
			// reads and doEndTag's update.
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			theCollegiateCore.setAcronym(acronym);
		} catch (Exception e) {
			log.error("Can't find enclosing CollegiateCore for acronym tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for acronym tag ");
		} 
	}
}
