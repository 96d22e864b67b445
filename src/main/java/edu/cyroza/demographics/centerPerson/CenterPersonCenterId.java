/*
 * JSP tag that prints the centerId of the nearest enclosing CenterPerson tag and lets other code
 * read or set that value through the same ancestor. Each method looks the ancestor up again on
 * every call instead of keeping a reference.
 */
package edu.cyroza.demographics.centerPerson;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterPersonCenterId extends DemographicsTagLibTagSupport {

    private static final Log log = LogFactory.getLog(CenterPersonCenterId.class);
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
            // With no enclosing CenterPerson the lookup yields null and the field access below
            // throws, which the catch turns into a JspTagException. The value is printed only
            // while the parent's commitNeeded flag is false.
            CenterPerson theCenterPerson =
                    (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
            if (theCenterPerson.commitNeeded == false) {
                pageContext.getOut().print(theCenterPerson.getCenterId());
            }

            // The tag writes only the value and never evaluates a body.
            return SKIP_BODY;

        } catch (Exception e) {
            log.error("Can't find enclosing CenterPerson for centerId tag ", e);
            throw new JspTagException("Error: Can't find enclosing CenterPerson for centerId tag ");
        }

    }
    /*
     * Child tag access get/set methods
     */

    public int getCenterId() throws JspTagException {

        try {
            CenterPerson theCenterPerson = (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
            return theCenterPerson.getCenterId();
        } catch (Exception e) {
            log.error(" Can't find enclosing CenterPerson for centerId tag ", e);
            throw new JspTagException("Error: Can't find enclosing CenterPerson for centerId tag ");
        }
    }

    /**
     * Writes through to the enclosing CenterPerson, so later reads of that tag, including by
     * sibling tags and its EL function, see the new value.
     */
    public void setCenterId(int centerId) throws JspTagException {
        try {
            CenterPerson theCenterPerson =
                    (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
            theCenterPerson.setCenterId(centerId);
        } catch (Exception e) {
            log.error("Can't find enclosing CenterPerson for centerId tag ", e);
            throw new JspTagException("Error: Can't find enclosing CenterPerson for centerId tag ");
        }
    }
}
