package edu.cyroza.demographics.person;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no value of its own; every read and write goes to the nearest enclosing Person tag.
 */
public class PersonEmail extends DemographicsTagLibTagSupport {
	
    private static final Log log = LogFactory.getLog(PersonEmail.class);

    /**
     * Prints the email of the enclosing Person.
     */
    public int doStartTag() throws JspException {
         try {
         	// Null when no Person encloses this tag; the dereference below then fails and the
         	// catch reports it as a JspTagException.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Nothing is printed while a commit is pending
         	if (!thePerson.commitNeeded)
         		pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePerson.getEmail()));
         }
         catch (Exception e) {
             log.error("Can't find enclosing Person for email tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for email tag ");
         }
         return SKIP_BODY;
    }

    /**
	 * Access method for email.
	 * 
	 * @return the current value of the email property
	 * @throws JspTagException 
	 */
	public String getEmail() throws JspTagException {
         try {
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Same lookup as doStartTag, so a missing Person surfaces as a JspTagException rather
         	// than a null.
         	return thePerson.getEmail();
         }
         catch (Exception e) {
             log.error(" Can't find enclosing Person for email tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for email tag ");
         }
	}
	
	/**
     * Sets the value of email
     *
     * @param argEmail Value to assign to this.email
     * @throws JspTagException 
	 * @jsp.attribute required="true" rtexprvalue="true" description="email address for this Person"
     */
    public void setEmail(String argEmail) throws JspTagException {
        try {
         	// The container sets the parent before any attribute, so the enclosing Person can be
         	// found from this setter.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	thePerson.setEmail(argEmail);
        }
        catch (Exception e) {
            log.error("Can't find enclosing Person for email tag ",e);
            throw new JspTagException("Error: Can't find enclosing Person for email tag ");
        }
    }
}
