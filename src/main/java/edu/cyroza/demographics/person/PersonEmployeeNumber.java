package edu.cyroza.demographics.person;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no value of its own; the employee number is read from and written to the nearest enclosing
 * Person tag.
 */
public class PersonEmployeeNumber extends DemographicsTagLibTagSupport {
	
    private static final Log log = LogFactory.getLog(PersonEmployeeNumber.class);

    /**
     * Prints the employee number of the enclosing Person.
     */
    public int doStartTag() throws JspException {
         try {
         	// Null when no Person encloses this tag, and the catch then turns the failure into a
         	// JspTagException. The int is printed without HTML escaping.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Nothing is printed while a commit is pending
         	if (!thePerson.commitNeeded)
         		pageContext.getOut().print(thePerson.getEmployeeNumber());
         }
         catch (Exception e) {
             log.error("Can't find enclosing Person for employeeNumber tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for employeeNumber tag ");
         }
         return SKIP_BODY;
    }

    /**
	 * Access method for employeeNumber.
	 * 
	 * @return the current value of the employeeNumber property
	 * @throws JspTagException 
	 */
	public int getEmployeeNumber() throws JspTagException {
         try {
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Same lookup as doStartTag, so a missing Person surfaces as a JspTagException.
         	return thePerson.getEmployeeNumber();
         }
         catch (Exception e) {
             log.error(" Can't find enclosing Person for employeeNumber tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for employeeNumber tag ");
         }
	}
	
	/**
     * Sets the value of employeeNumber
     *
     * @param argEmployeeNumber Value to assign to this.employeeNumber
     * @throws JspTagException 
	 * @jsp.attribute required="true" rtexprvalue="true" description="employee number for this Person"
     */
    public void setEmployeeNumber(int argEmployeeNumber) throws JspTagException {
        try {
         	// The parent is set before attributes, so the enclosing Person is reachable here and
         	// takes the value at once.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	thePerson.setEmployeeNumber(argEmployeeNumber);
        }
        catch (Exception e) {
            log.error("Can't find enclosing Person for employeeNumber tag ",e);
            throw new JspTagException("Error: Can't find enclosing Person for employeeNumber tag ");
        }
    }
}
