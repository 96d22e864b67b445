/*
 * JSP tag that prints the pid of the nearest enclosing CenterPerson tag and offers get and set
 * access to that same value. The ancestor is looked up again on every call.
 */
package edu.cyroza.demographics.centerPerson;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterPersonPid extends DemographicsTagLibTagSupport {

    private static final Log log = LogFactory.getLog(CenterPersonPid.class);

    /**
     * view start tag method
     *
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {

        // find CenterPerson
        // write field value

        try {


            CenterPerson theCenterPerson =
                    (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
            // Prints only while the parent's commitNeeded flag is false; a missing parent makes
            // this line throw, and the catch reports it as a JspTagException.
            if (theCenterPerson.commitNeeded == false) {
                pageContext.getOut().print(theCenterPerson.getPid());
            }

            return SKIP_BODY;

        } catch (Exception e) {
            log.error("Can't find enclosing CenterPerson for pid tag ", e);
            throw new JspTagException("Error: Can't find enclosing CenterPerson for pid tag ");
        }

    }

    /*
     * Child tag access get/set methods
     */
    public int getPid() throws JspTagException {

        try {
            // Returns the parent's value at the time of the call, so it reflects any earlier
            // setPid.
            CenterPerson theCenterPerson = (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
            return theCenterPerson.getPid();
        } catch (Exception e) {
            log.error(" Can't find enclosing CenterPerson for pid tag ", e);
            throw new JspTagException("Error: Can't find enclosing CenterPerson for pid tag ");
        }
    }

    public void setPid(int pid) throws JspTagException {
        try {
            CenterPerson theCenterPerson =
                    (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
            // Changes the key held by the enclosing CenterPerson, which its pidValue function and
            // sibling tags then report.
            theCenterPerson.setPid(pid);

        } catch (Exception e) {
            log.error("Can't find enclosing CenterPerson for pid tag ", e);
            throw new JspTagException("Error: Can't find enclosing CenterPerson for pid tag ");
        }
    }
}
