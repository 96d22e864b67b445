/*
 * Tag that reads or writes the pid of the nearest enclosing Administrator tag. At start it prints
 * that pid to the page output unless the Administrator has commitNeeded set, then skips its body.
 * getPid and setPid forward to the same enclosing tag, so setting a pid here changes the key the
 * Administrator uses afterwards.
 */
package edu.cyroza.demographics.administrator;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdministratorPid extends DemographicsTagLibTagSupport {
  private static final Log log = LogFactory.getLog(AdministratorPid.class);

  public int doStartTag() throws JspException {
    try {
      Administrator theAdministrator = (Administrator) findAncestorWithClass(
          this, Administrator.class);
      if (!theAdministrator.commitNeeded) {
        pageContext.getOut().print(theAdministrator.getPid());
      }
      return SKIP_BODY;
    } catch (Exception e) {
      // A missing enclosing Administrator makes findAncestorWithClass return null and the field
      // access above throw; that, or a failed print, is logged here and rethrown as a
      // JspTagException.
      log.error("Can't find enclosing Administrator for pid tag ", e);
      throw new JspTagException(
          "Error: Can't find enclosing Administrator for pid tag ");
    }
  }

  public int getPid() throws JspTagException {
    try {
      Administrator theAdministrator = (Administrator) findAncestorWithClass(
          this, Administrator.class);
      return theAdministrator.getPid();
    } catch (Exception e) {
      log.error(" Can't find enclosing Administrator for pid tag ", e);
      throw new JspTagException(
          "Error: Can't find enclosing Administrator for pid tag ");
    }
  }

  public void setPid(int pid) throws JspTagException {
    try {
      Administrator theAdministrator = (Administrator) findAncestorWithClass(
          this, Administrator.class);
      theAdministrator.setPid(pid);
    } catch (Exception e) {
      log.error("Can't find enclosing Administrator for pid tag ", e);
      throw new JspTagException(
          "Error: Can't find enclosing Administrator for pid tag ");
    }
  }
}
