/*
 * Tag that reads or writes the core id of the nearest enclosing Administrator tag. At start it
 * prints that id to the page output unless the Administrator has commitNeeded set, then skips its
 * own body. The getter and setter forward to the same enclosing tag, so calling setCoreId here
 * changes the key the Administrator later uses in its own queries.
 */
package edu.cyroza.demographics.administrator;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdministratorCoreId extends DemographicsTagLibTagSupport {
  private static final Log log = LogFactory
      .getLog(AdministratorCoreId.class);

  public int doStartTag() throws JspException {
    try {
      Administrator theAdministrator = (Administrator) findAncestorWithClass(
          this, Administrator.class);
      if (!theAdministrator.commitNeeded) {
        pageContext.getOut().print(theAdministrator.getCoreId());
      }
      return SKIP_BODY;
    } catch (Exception e) {
      // With no enclosing Administrator, findAncestorWithClass returns null and the field access
      // above throws; that exception, like a failed print, is logged here and rethrown as a
      // JspTagException.
      log.error("Can't find enclosing Administrator for coreId tag ", e);
      throw new JspTagException(
          "Error: Can't find enclosing Administrator for coreId tag ");
    }
  }

  public int getCoreId() throws JspTagException {
    try {
      Administrator theAdministrator = (Administrator) findAncestorWithClass(
          this, Administrator.class);
      return theAdministrator.getCoreId();
    } catch (Exception e) {
      log.error(" Can't find enclosing Administrator for coreId tag ", e);
      throw new JspTagException(
          "Error: Can't find enclosing Administrator for coreId tag ");
    }
  }

  public void setCoreId(int coreId) throws JspTagException {
    try {
      Administrator theAdministrator = (Administrator) findAncestorWithClass(
          this, Administrator.class);
      theAdministrator.setCoreId(coreId);
    } catch (Exception e) {
      log.error("Can't find enclosing Administrator for coreId tag ", e);
      throw new JspTagException(
          "Error: Can't find enclosing Administrator for coreId tag ");
    }
  }
}
