/*
 * Custom JSP tag that reads or writes the acronym of the nearest enclosing Institution tag. On
 * start it prints that acronym to the page unless the enclosing tag has commitNeeded set, and it
 * never renders a body. Its getter and setter hold no value of their own and forward to the same
 * enclosing tag, so they work only while nested inside one. If no Institution ancestor exists,
 * findAncestorWithClass returns null and the call on it throws. That failure, like any other, is
 * logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.institution;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstitutionAcronym extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(InstitutionAcronym.class);

    public InstitutionAcronym() { }

    public int doStartTag() throws JspException {
        try {
            Institution theInstitution = (Institution)findAncestorWithClass(this, Institution.class);

            // While the enclosing Institution has a pending commit, the tag outputs nothing rather
            // than a value that may be about to change.
            if(!theInstitution.commitNeeded) {
                pageContext.getOut().print(theInstitution.getAcronym());
            }
            return SKIP_BODY;
        } catch (Exception e) {
            log.error("Can't find enclosing Institution for acronym tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing Institution for acronym tag ");
        }
    }

    /**
     * The acronym is looked up on each call, so it reflects whatever the enclosing Institution
     * holds at that moment.
     */
    public String getAcronym()
            throws JspTagException
    {
        Institution theInstitution = null;

        try {
            theInstitution = (Institution)findAncestorWithClass(this, Institution.class);
            return theInstitution.getAcronym();
        } catch (Exception e) {
            log.error(" Can't find enclosing Institution for acronym tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing Institution for acronym tag ");
        }
    }

    /**
     * Writing through here changes the enclosing Institution's own acronym, as seen by every other
     * tag nested in it.
     */
    public void setAcronym(String acronym)
            throws JspTagException
    {
        Institution theInstitution = null;

        try {
            theInstitution = (Institution)findAncestorWithClass(this, Institution.class);
            theInstitution.setAcronym(acronym);
        } catch (Exception e) {
            log.error("Can't find enclosing Institution for acronym tag ", e);
            throw new JspTagException("Error: Can't find enclosing Institution for acronym tag ");
        }
    }
}
