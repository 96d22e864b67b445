/*
 * Custom JSP tag that reads or writes the name of the nearest enclosing Institution tag. At start
 * it prints that name unless the enclosing tag has commitNeeded set, and it skips its body. The
 * getter and setter keep no state and delegate to the same ancestor. A missing ancestor makes
 * findAncestorWithClass return null, and the call on it fails. Any exception on these paths is
 * logged and turned into a JspTagException.
 */
package edu.cyroza.demographics.institution;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstitutionName extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(InstitutionName.class);

    public InstitutionName() { }

    public int doStartTag() throws JspException {
        try {
            Institution theInstitution = (Institution)findAncestorWithClass(this, Institution.class);

            // When a commit is pending on the enclosing Institution, nothing is printed.
            if(!theInstitution.commitNeeded) {
                pageContext.getOut().print(theInstitution.getName());
            }
            return SKIP_BODY;
        } catch (Exception e) {
            log.error("Can't find enclosing Institution for name tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing Institution for name tag ");
        }
    }

    /**
     * Reads the name from the ancestor on every call; there is no local copy.
     */
    public String getName()
            throws JspTagException
    {
        Institution theInstitution = null;

        try {
            theInstitution = (Institution)findAncestorWithClass(this, Institution.class);
            return theInstitution.getName();
        } catch (Exception e) {
            log.error(" Can't find enclosing Institution for name tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing Institution for name tag ");
        }
    }

    /**
     * Changes the enclosing Institution's name directly, so later reads through any nested tag see
     * the new value.
     */
    public void setName(String name)
            throws JspTagException
    {
        Institution theInstitution = null;

        try {
            theInstitution = (Institution)findAncestorWithClass(this, Institution.class);
            theInstitution.setName(name);
        } catch (Exception e) {
            log.error("Can't find enclosing Institution for name tag ", e);
            throw new JspTagException("Error: Can't find enclosing Institution for name tag ");
        }
    }
}
