package edu.cyroza.demographics.person;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no value of its own; the hawkid lives on the nearest enclosing Person tag.
 */
public class PersonHawkid extends DemographicsTagLibTagSupport {
	
    private static final Log log = LogFactory.getLog(PersonHawkid.class);

    /**
     * Prints the hawkid of the enclosing Person.
     */
    public int doStartTag() throws JspException {
         try {
         	// Null when no Person encloses this tag; the dereference then fails and the catch
         	// reports it as a JspTagException.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Nothing is printed while a commit is pending
         	if (!thePerson.commitNeeded)
         		pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePerson.getHawkid()));
         }
         catch (Exception e) {
             log.error("Can't find enclosing Person for hawkid tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for hawkid tag ");
         }
         return SKIP_BODY;
    }

    /**
	 * Access method for hawkid.
	 * 
	 * @return the current value of the hawkid property
	 * @throws JspTagException 
	 */
	public String getHawkid() throws JspTagException {
         try {
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	// Same lookup as doStartTag, so a missing Person becomes a JspTagException instead of
         	// a null.
         	return thePerson.getHawkid();
         }
         catch (Exception e) {
             log.error(" Can't find enclosing Person for hawkid tag ",e);
             throw new JspTagException("Error: Can't find enclosing Person for hawkid tag ");
         }
	}
	
	/**
     * Sets the value of hawkid
     *
     * @param argHawkid Value to assign to this.hawkid
     * @throws JspTagException 
	 * @jsp.attribute required="true" rtexprvalue="true" description="hawkid for this Person"
     */
    public void setHawkid(String argHawkid) throws JspTagException {
        try {
         	// The container sets the parent before any attribute, so this setter can write through
         	// to the Person.
         	Person thePerson = (Person)findAncestorWithClass(this,Person.class);
         	thePerson.setHawkid(argHawkid);
        }
        catch (Exception e) {
            log.error("Can't find enclosing Person for hawkid tag ",e);
            throw new JspTagException("Error: Can't find enclosing Person for hawkid tag ");
        }
    }
}
