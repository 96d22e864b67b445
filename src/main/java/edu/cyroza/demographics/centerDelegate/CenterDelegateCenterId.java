/*
 * Tag that reads or writes the centerId of the nearest enclosing CenterDelegate tag, with no state
 * of its own. At start it prints the id unless the CenterDelegate has pending changes. The getter
 * and setter forward to the same ancestor, and failures are logged and rethrown as
 * JspTagException.
 */
package edu.cyroza.demographics.centerDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterDelegateCenterId extends DemographicsTagLibTagSupport {

  private static final Log log = LogFactory.getLog(CenterDelegateCenterId.class);

  public int doStartTag() throws JspException {
    try {
      CenterDelegate theCenterDelegate = (CenterDelegate)findAncestorWithClass(this, CenterDelegate.class);
      // Calling setCenterId through this tag raises commitNeeded on the CenterDelegate. After
      // that, this tag and the other field tags in the same body print nothing until the
      // CenterDelegate ends.
      if (theCenterDelegate.commitNeeded) {
      } else {
        pageContext.getOut().print(theCenterDelegate.getCenterId());
      }
    } catch (Exception e) {
      // No CenterDelegate ancestor yields null and a NullPointerException, which is reported here
      // as a JspTagException.
      log.error("Can't find enclosing CenterDelegate for centerId tag ",e);
      throw new JspTagException("Error: Can't find enclosing CenterDelegate for centerId tag ");
    }
    return SKIP_BODY;
  }

  public int getCenterId()  throws JspTagException {
    try {
      CenterDelegate theCenterDelegate = (CenterDelegate)findAncestorWithClass(this, CenterDelegate.class);
      return theCenterDelegate.getCenterId();
    } catch (Exception e) {
      log.error(" Can't find enclosing CenterDelegate for centerId tag ",e);
      throw new JspTagException("Error: Can't find enclosing CenterDelegate for centerId tag ");
    }
  }
  
  public void setCenterId(int centerId)  throws JspTagException {
    try {
      CenterDelegate theCenterDelegate = (CenterDelegate)findAncestorWithClass(this, CenterDelegate.class);
      theCenterDelegate.setCenterId(centerId);
      return;
    } catch (Exception e) {
      log.error("Can't find enclosing CenterDelegate for centerId tag ",e);
      throw new JspTagException("Error: Can't find enclosing CenterDelegate for centerId tag ");
    }
  }

}
