/*
 * Reads or writes the pid of the enclosing CenterDelegate tag. doStartTag prints it into the page
 * unless the ancestor's commitNeeded flag is set, and getPid and setPid pass straight through to
 * the ancestor. When there is no enclosing CenterDelegate, findAncestorWithClass returns null, and
 * the resulting NullPointerException is logged and rethrown as JspTagException.
 */
package edu.cyroza.demographics.centerDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterDelegatePid extends DemographicsTagLibTagSupport  {
private static final Log log = LogFactory.getLog(CenterDelegatePid.class);
public int doStartTag() throws JspException {
try {
CenterDelegate theCenterDelegate = (CenterDelegate) findAncestorWithClass(this, CenterDelegate.class);
// Nothing is printed while commitNeeded is true, and the body is skipped either way.
if (!(theCenterDelegate.commitNeeded)) { pageContext.getOut().print(theCenterDelegate.getPid()); }
} catch (Exception e) {
log.error("Can't find enclosing CenterDelegate for pid tag " , e);
throw new JspTagException("Error: Can't find enclosing CenterDelegate for pid tag ");
}
return SKIP_BODY;
}
public int getPid()
throws JspTagException {
try {
CenterDelegate theCenterDelegate = (CenterDelegate) findAncestorWithClass(this, CenterDelegate.class);
return theCenterDelegate.getPid();
} catch (Exception e) {
log.error(" Can't find enclosing CenterDelegate for pid tag ", e);
throw new JspTagException("Error: Can't find enclosing CenterDelegate for pid tag ");
}
}
/**
 * Changes the ancestor's pid rather than any state on this tag, so it works only inside a
 * CenterDelegate tag.
 */
public void setPid(int pid)
throws JspTagException {
try {
CenterDelegate theCenterDelegate = (CenterDelegate) findAncestorWithClass(this, CenterDelegate.class);
theCenterDelegate.setPid(pid);
} catch (Exception e) {
log.error("Can't find enclosing CenterDelegate for pid tag ", e);
throw new JspTagException("Error: Can't find enclosing CenterDelegate for pid tag ");
}
}
}
