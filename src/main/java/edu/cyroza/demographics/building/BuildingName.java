/*
 * Tag that reads or writes the name held by the nearest enclosing Building tag, and it keeps no
 * state of its own. At start it prints the name unless the Building reports pending changes. The
 * getter and setter forward to the same ancestor, and every failure is logged and rethrown as
 * JspTagException.
 */
package edu.cyroza.demographics.building;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildingName extends DemographicsTagLibTagSupport {

  private static final Log log = LogFactory.getLog(BuildingName.class);

  public int doStartTag() throws JspException {
    try {
      Building theBuilding = (Building)findAncestorWithClass(this, Building.class);
      // Nothing is printed while the Building has uncommitted changes.
      if (theBuilding.commitNeeded) {
      } else {
        pageContext.getOut().print(theBuilding.getName());
      }
    } catch (Exception e) {
      // Also catches the NullPointerException from a null ancestor lookup when no Building
      // encloses this tag.
      log.error("Can't find enclosing Building for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Building for name tag ");
    }
    return SKIP_BODY;
  }

  public String getName()  throws JspTagException {
    try {
      Building theBuilding = (Building)findAncestorWithClass(this, Building.class);
      return theBuilding.getName();
    } catch (Exception e) {
      log.error(" Can't find enclosing Building for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Building for name tag ");
    }
  }
  
  public void setName(String name)  throws JspTagException {
    try {
      Building theBuilding = (Building)findAncestorWithClass(this, Building.class);
      theBuilding.setName(name);
      return;
    } catch (Exception e) {
      log.error("Can't find enclosing Building for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Building for name tag ");
    }
  }

}
