/*
 * Tag that reads or writes the name of the nearest enclosing Center tag, with no state of its own.
 * At start it prints the name unless the Center has pending changes. The getter and setter forward
 * to the same ancestor, and failures are logged and rethrown as JspTagException.
 */
package edu.cyroza.demographics.center;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterName extends DemographicsTagLibTagSupport {

  private static final Log log = LogFactory.getLog(CenterName.class);

  public int doStartTag() throws JspException {
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      // Printing is skipped while the Center is marked commitNeeded.
      if (theCenter.commitNeeded) {
      } else {
        pageContext.getOut().print(theCenter.getName());
      }
    } catch (Exception e) {
      // A missing Center ancestor makes findAncestorWithClass return null, and the
      // NullPointerException is turned into a JspTagException here.
      log.error("Can't find enclosing Center for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Center for name tag ");
    }
    return SKIP_BODY;
  }

  public String getName()  throws JspTagException {
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      return theCenter.getName();
    } catch (Exception e) {
      log.error(" Can't find enclosing Center for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Center for name tag ");
    }
  }
  
  public void setName(String name)  throws JspTagException {
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      theCenter.setName(name);
      return;
    } catch (Exception e) {
      log.error("Can't find enclosing Center for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Center for name tag ");
    }
  }

}
