package edu.cyroza.demographics.department;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Child tag that prints, reads or sets the acronym of the nearest enclosing Department. Without
 * one, each method fails with JspTagException because the ancestor lookup returns null.
 */
public class DepartmentAcronym extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(DepartmentAcronym.class);

	public int doStartTag() throws JspException {
		// if Department is already committed to the database grab the value
		// from the
		// Department object and print it to the output, otherwise it was
		// initialized through
		// a setter and we want to defer this until committed to the database

		try {
			Department theDepartment = (Department) findAncestorWithClass(this,
					Department.class);
			if (!theDepartment.commitNeeded) {
				pageContext.getOut().print(theDepartment.getAcronym());
			}
		} catch (Exception e) {
			log.error("Can't find enclosing Department for acronym tag ", e);
			throw new JspTagException("Error: Can't find enclosing Department for acronym tag ");
		}
		return SKIP_BODY;
	}

	public String getAcronym() throws JspTagException {
		try {
			Department theDepartment = (Department) findAncestorWithClass(this,
					Department.class);
			return theDepartment.getAcronym();
		} catch (Exception e) {
			log.error(" Can't find enclosing Department for acronym tag ", e);
			throw new JspTagException("Error: Can't find enclosing Department for acronym tag ");
		}
	}

	/**
	 * Setting here marks the enclosing Department for an update at its end tag.
	 */
	public void setAcronym(String acronym) throws JspTagException {
		try {
			Department theDepartment = (Department) findAncestorWithClass(this,
					Department.class);
			theDepartment.setAcronym(acronym);
		} catch (Exception e) {
			log.error("Can't find enclosing Department for acronym tag ", e);
			throw new JspTagException("Error: Can't find enclosing Department for acronym tag ");
		}
	}

}
