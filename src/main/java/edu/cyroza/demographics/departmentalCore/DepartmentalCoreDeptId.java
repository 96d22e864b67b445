/*
 * Reads and writes the department id held by the nearest enclosing DepartmentalCore tag. Each
 * method looks that ancestor up again on every call rather than keeping a reference. Any failure
 * in the lookup or in the delegated call is logged and rethrown as a JspTagException with one
 * shared message.
 */
package edu.cyroza.demographics.departmentalCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DepartmentalCoreDeptId extends DemographicsTagLibTagSupport {
    private static final Log log = LogFactory.getLog(DepartmentalCoreDeptId.class);

    /**
     * Writes the ancestor's dept id to the page only while its commitNeeded flag is false, and
     * always returns SKIP_BODY, so any body of this tag is never evaluated.
     */
    public int doStartTag() throws JspException {
        try {
            DepartmentalCore theDepartmentalCore = (DepartmentalCore)findAncestorWithClass(this, edu.cyroza.demographics.departmentalCore.DepartmentalCore.class);
            if (! theDepartmentalCore.commitNeeded) {
                pageContext.getOut().print(theDepartmentalCore.getDeptId());
            }
        } catch (Exception e) {
            log.error("Can't find enclosing DepartmentalCore for deptId tag ", e);
            throw new JspTagException("Error: Can't find enclosing DepartmentalCore for deptId tag ");
        }

        return SKIP_BODY;
    }
    public int getDeptId() throws JspTagException {
        try {
            DepartmentalCore theDepartmentalCore = (DepartmentalCore)findAncestorWithClass(this, edu.cyroza.demographics.departmentalCore.DepartmentalCore.class);
            return theDepartmentalCore.getDeptId();
        } catch (Exception e) {
            log.error(" Can't find enclosing DepartmentalCore for deptId tag ", e);
            throw new JspTagException("Error: Can't find enclosing DepartmentalCore for deptId tag ");
        }

    }
    /**
     * Passes the attribute value straight to the ancestor, so the enclosing DepartmentalCore must
     * already be on the tag stack when this setter runs.
     */
    public void setDeptId(int inputValue) throws JspTagException  {
        try {
            DepartmentalCore theDepartmentalCore = (DepartmentalCore)findAncestorWithClass(this, edu.cyroza.demographics.departmentalCore.DepartmentalCore.class);
            theDepartmentalCore.setDeptId(inputValue);
        } catch (Exception e) {
            log.error("Can't find enclosing DepartmentalCore for deptId tag ", e);
            throw new JspTagException("Error: Can't find enclosing DepartmentalCore for deptId tag ");
        }
    }
}
