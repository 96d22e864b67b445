/*
 * Tag that reads or writes the int centerId of the nearest enclosing Center tag, and it keeps no
 * state of its own. At start it prints the id unless the Center has pending changes. getCenterId
 * and setCenterId forward to the same ancestor, and every failure is logged and rethrown as
 * JspTagException.
 */
package edu.cyroza.demographics.center;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterCenterId extends DemographicsTagLibTagSupport {

  private static final Log log = LogFactory.getLog(CenterCenterId.class);

  public int doStartTag() throws JspException {
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      // There is no output while the Center's commitNeeded flag is set.
      if (theCenter.commitNeeded) {
      } else {
        pageContext.getOut().print(theCenter.getCenterId());
      }
    } catch (Exception e) {
      // Covers the NullPointerException thrown when findAncestorWithClass finds no Center and
      // returns null.
      log.error("Can't find enclosing Center for centerId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Center for centerId tag ");
    }
    return SKIP_BODY;
  }

  public int getCenterId()  throws JspTagException {
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      return theCenter.getCenterId();
    } catch (Exception e) {
      log.error(" Can't find enclosing Center for centerId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Center for centerId tag ");
    }
  }
  
  public void setCenterId(int centerId)  throws JspTagException {
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      theCenter.setCenterId(centerId);
      return;
    } catch (Exception e) {
      log.error("Can't find enclosing Center for centerId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Center for centerId tag ");
    }
  }

}
