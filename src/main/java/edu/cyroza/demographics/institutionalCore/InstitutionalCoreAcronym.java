/*
 * Custom JSP tag that shows or changes the acronym of the nearest enclosing InstitutionalCore tag.
 * At start it prints that acronym unless a commit is pending on the parent, and it skips its own
 * body. The getter and setter store nothing here and forward every call to the ancestor. Used
 * outside an InstitutionalCore, findAncestorWithClass yields null and the call on it throws. That
 * error is logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.institutionalCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstitutionalCoreAcronym extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(InstitutionalCoreAcronym.class);

    public InstitutionalCoreAcronym() { }

    public int doStartTag() throws JspException {
        try {
            InstitutionalCore theInstitutionalCore = (InstitutionalCore)findAncestorWithClass(this, InstitutionalCore.class);

            // Printing is suppressed while commitNeeded is set. The parent's getAcronym would
            // return an empty string in that state anyway.
            if(!theInstitutionalCore.commitNeeded) {
                pageContext.getOut().print(theInstitutionalCore.getAcronym());
            }
            return SKIP_BODY;
        } catch (Exception e) {
            log.error("Can't find enclosing InstitutionalCore for acronym tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing InstitutionalCore for acronym tag ");
        }
    }

    /**
     * Returns the parent's getAcronym, so it yields an empty string when the parent has a pending
     * commit.
     */
    public String getAcronym()
            throws JspTagException
    {
        InstitutionalCore theInstitutionalCore = null;

        try {
            theInstitutionalCore = (InstitutionalCore)findAncestorWithClass(this, InstitutionalCore.class);
            return theInstitutionalCore.getAcronym();
        } catch (Exception e) {
            log.error(" Can't find enclosing InstitutionalCore for acronym tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing InstitutionalCore for acronym tag ");
        }
    }

    /**
     * Setting here changes the acronym the enclosing tag uses for its later update and clear
     * steps.
     */
    public void setAcronym(String acronym)
            throws JspTagException
    {
        InstitutionalCore theInstitutionalCore = null;

        try {
            theInstitutionalCore = (InstitutionalCore)findAncestorWithClass(this, InstitutionalCore.class);
            theInstitutionalCore.setAcronym(acronym);
        } catch (Exception e) {
            log.error("Can't find enclosing InstitutionalCore for acronym tag ", e);
            throw new JspTagException("Error: Can't find enclosing InstitutionalCore for acronym tag ");
        }
    }


}
