package edu.cyroza.demographics.person;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no value of its own; the phone lives on the nearest enclosing Person tag.
 */
public class PersonPhone extends DemographicsTagLibTagSupport {
	
    private static final Log log = LogFactory.getLog(PersonPhone.class);

    /**
     * Prints the phone of the enclosing Person.
     */
    public int doStartTag() throws JspException {
         try {
         	// Null when no Person encloses this tag; the dereference then fails and the catch
         	// reports it as a JspTagException.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Nothing is printed while a commit is pending
         	if (!thePerson.commitNeeded)
         		pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePerson.getPhone()));
         }
         catch (Exception e) {
             log.error("Can't find enclosing Person for phone tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for phone tag ");
         }
         return SKIP_BODY;
    }

    /**
	 * Access method for phone.
	 * 
	 * @return the current value of the phone property
	 * @throws JspTagException 
	 */
	public String getPhone() throws JspTagException {
         try {
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Same lookup as doStartTag, so a missing Person becomes a JspTagException instead of
         	// a null.
         	return thePerson.getPhone();
         }
         catch (Exception e) {
             log.error(" Can't find enclosing Person for phone tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for phone tag ");
         }
	}
	
	/**
     * Sets the value of phone
     *
     * @param argPhone Value to assign to this.phone
     * @throws JspTagException 
	 * @jsp.attribute required="true" rtexprvalue="true" description="office phone number for this Person"
     */
    public void setPhone(String argPhone) throws JspTagException {
        try {
         	// The container sets the parent before any attribute, so this setter can write through
         	// to the Person.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	thePerson.setPhone(argPhone);
        }
        catch (Exception e) {
            log.error("Can't find enclosing Person for phone tag ",e);
            throw new JspTagException("Error: Can't find enclosing Person for phone tag ");
        }
    }
}
