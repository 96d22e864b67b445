/*
 * Custom JSP tag that shows or changes the core id of the nearest enclosing InstitutionalCore tag.
 * At start it prints the id unless the parent has a pending commit, and it never evaluates its
 * body. The getter and setter keep no state and forward each call to that ancestor. With no
 * InstitutionalCore ancestor, findAncestorWithClass returns null and the following call throws.
 * The exception is logged and reported as a JspTagException.
 */
package edu.cyroza.demographics.institutionalCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstitutionalCoreCoreId extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(InstitutionalCoreCoreId.class);

    public InstitutionalCoreCoreId() { }

    public int doStartTag() throws JspException {
        try {
            InstitutionalCore theInstitutionalCore = (InstitutionalCore)findAncestorWithClass(this, InstitutionalCore.class);

            // Nothing is written while the parent has commitNeeded set. Otherwise the int is
            // printed, which can be 0 when no core id was resolved.
            if(!theInstitutionalCore.commitNeeded) {
                pageContext.getOut().print(theInstitutionalCore.getCoreId());
            }
            return SKIP_BODY;
        } catch (Exception e) {
            log.error("Can't find enclosing InstitutionalCore for coreId tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing InstitutionalCore for coreId tag ");
        }
    }

    /**
     * Reads the parent's value each time and does not cache it.
     */
    public int getCoreId()
            throws JspTagException
    {
        InstitutionalCore theInstitutionalCore = null;

        try {
            theInstitutionalCore = (InstitutionalCore)findAncestorWithClass(this, InstitutionalCore.class);
            return theInstitutionalCore.getCoreId();
        } catch (Exception e) {
            log.error(" Can't find enclosing InstitutionalCore for coreId tag ", e);
            throw new JspTagException("Error: "+"Can't find enclosing InstitutionalCore for coreId tag ");
        }
    }

    /**
     * Updates the enclosing tag's coreId, which its later update statement uses as part of its
     * key.
     */
    public void setCoreId(int coreId)
            throws JspTagException
    {
        InstitutionalCore theInstitutionalCore = null;

        try {
            theInstitutionalCore = (InstitutionalCore)findAncestorWithClass(this, InstitutionalCore.class);
            theInstitutionalCore.setCoreId(coreId);
        } catch (Exception e) {
            log.error("Can't find enclosing InstitutionalCore for coreId tag ", e);
            throw new JspTagException("Error: Can't find enclosing InstitutionalCore for coreId tag ");
        }
    }


}
