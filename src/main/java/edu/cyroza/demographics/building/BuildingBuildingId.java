/*
 * Tag that reads or writes the buildingId held by the nearest enclosing Building tag, and it keeps
 * no state of its own. At start it prints that id to the page unless the Building reports pending
 * changes. The getter and setter forward straight to the same ancestor. Any failure, including
 * having no Building ancestor, is logged and rethrown as JspTagException.
 */
package edu.cyroza.demographics.building;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildingBuildingId extends DemographicsTagLibTagSupport {

  private static final Log log = LogFactory.getLog(BuildingBuildingId.class);

  public int doStartTag() throws JspException {
    try {
      Building theBuilding = (Building)findAncestorWithClass(this, Building.class);
      // Nothing is printed while the Building has uncommitted changes.
      if (theBuilding.commitNeeded) {
      } else {
        pageContext.getOut().print(theBuilding.getBuildingId());
      }
    } catch (Exception e) {
      // findAncestorWithClass returns null when no Building encloses this tag, so the resulting
      // NullPointerException lands here along with any output error.
      log.error("Can't find enclosing Building for buildingId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Building for buildingId tag ");
    }
    return SKIP_BODY;
  }

  public String getBuildingId()  throws JspTagException {
    try {
      Building theBuilding = (Building)findAncestorWithClass(this, Building.class);
      return theBuilding.getBuildingId();
    } catch (Exception e) {
      log.error(" Can't find enclosing Building for buildingId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Building for buildingId tag ");
    }
  }
  
  public void setBuildingId(String buildingId)  throws JspTagException {
    try {
      Building theBuilding = (Building)findAncestorWithClass(this, Building.class);
      theBuilding.setBuildingId(buildingId);
      return;
    } catch (Exception e) {
      log.error("Can't find enclosing Building for buildingId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Building for buildingId tag ");
    }
  }

}
