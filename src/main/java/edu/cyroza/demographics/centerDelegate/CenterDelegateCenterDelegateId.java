/*
 * Tag that reads or writes the centerDelegateId of the nearest enclosing CenterDelegate tag,
 * holding no state itself. At start it prints the id unless the CenterDelegate has pending changes
 * from setPid or setCenterId. The getter and setter forward to the same ancestor, and every
 * failure is logged and rethrown as JspTagException.
 */
package edu.cyroza.demographics.centerDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterDelegateCenterDelegateId extends DemographicsTagLibTagSupport {

  private static final Log log = LogFactory.getLog(CenterDelegateCenterDelegateId.class);

  public int doStartTag() throws JspException {
    try {
      CenterDelegate theCenterDelegate = (CenterDelegate)findAncestorWithClass(this, CenterDelegate.class);
      // commitNeeded is raised only by setPid and setCenterId on the CenterDelegate, so setting
      // the id through this tag does not suppress printing.
      if (theCenterDelegate.commitNeeded) {
      } else {
        pageContext.getOut().print(theCenterDelegate.getCenterDelegateId());
      }
    } catch (Exception e) {
      // Also catches the NullPointerException from a null lookup when no CenterDelegate encloses
      // this tag.
      log.error("Can't find enclosing CenterDelegate for centerDelegateId tag ",e);
      throw new JspTagException("Error: Can't find enclosing CenterDelegate for centerDelegateId tag ");
    }
    return SKIP_BODY;
  }

  public int getCenterDelegateId()  throws JspTagException {
    try {
      CenterDelegate theCenterDelegate = (CenterDelegate)findAncestorWithClass(this, CenterDelegate.class);
      return theCenterDelegate.getCenterDelegateId();
    } catch (Exception e) {
      log.error(" Can't find enclosing CenterDelegate for centerDelegateId tag ",e);
      throw new JspTagException("Error: Can't find enclosing CenterDelegate for centerDelegateId tag ");
    }
  }
  
  public void setCenterDelegateId(int centerDelegateId)  throws JspTagException {
    try {
      CenterDelegate theCenterDelegate = (CenterDelegate)findAncestorWithClass(this, CenterDelegate.class);
      theCenterDelegate.setCenterDelegateId(centerDelegateId);
      return;
    } catch (Exception e) {
      log.error("Can't find enclosing CenterDelegate for centerDelegateId tag ",e);
      throw new JspTagException("Error: Can't find enclosing CenterDelegate for centerDelegateId tag ");
    }
  }

}
