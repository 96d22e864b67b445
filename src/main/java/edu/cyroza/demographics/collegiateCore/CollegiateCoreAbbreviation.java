/*
 * Prints the abbreviation of the nearest enclosing CollegiateCore tag and offers get and set
 * access to that same field through the parent. Each method finds the parent with
 * findAncestorWithClass; without one the lookup yields null, the call fails, and the failure is
 * logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.collegiateCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegiateCoreAbbreviation extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(CollegiateCoreAbbreviation.class);

	public int doStartTag()
		throws JspException {

		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			// Prints nothing while the parent has a commit pending; a null abbreviation is written
			// by the JSP writer as "null".
			if (!theCollegiateCore.commitNeeded) {
				// Write string to user, even if empty
				pageContext.getOut().print(theCollegiateCore.getAbbreviation());
			}
			// The tag's body is never evaluated.
			return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing CollegiateCore for abbreviation tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for abbreviation tag ");
		}
	}

	/**
	 * returns the value previously set. 
	 *
	 * @return java.lang.String
	 */
	public String getAbbreviation()throws JspTagException {
		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			return theCollegiateCore.getAbbreviation();
		} catch (Exception e) {
			log.error(" Can't find enclosing CollegiateCore for abbreviation tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for abbreviation tag ");
		}
	}

	/**
	 * set the value that will be retrieved.
	 */
	public void setAbbreviation(String abbreviation) throws JspTagException {
		// Writes into the parent's field after the parent's doStartTag lookup and insert have
		// already run, so the new value affects only later reads and doEndTag's update.
		try {
			CollegiateCore theCollegiateCore = (CollegiateCore) findAncestorWithClass(this, CollegiateCore.class );
			theCollegiateCore.setAbbreviation(abbreviation);
		} catch (Exception e) {
			log.error("Can't find enclosing CollegiateCore for abbreviation tag ", e);
			throw new JspTagException("Error: Can't find enclosing CollegiateCore for abbreviation tag ");
		} 
	}
}
