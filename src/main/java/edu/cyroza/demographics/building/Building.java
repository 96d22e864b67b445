/*
 * Binds a JSP tag to one row of demographics.building, keyed by the buildingId string. doStartTag
 * loads the name for that key, or inserts a row when none matches. It then publishes the handler
 * in the page context and in a thread-local that the static buildingIdValue and nameValue
 * functions read. Setting the name through its setter marks the tag dirty. doEndTag then writes
 * the name back, restores any building published earlier and resets every field for the handler's
 * next use.
 */
package edu.cyroza.demographics.building;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Building extends DemographicsTagLibTagSupport {

  /**
   * Points to the building tag that is open on this thread; doStartTag sets it and doEndTag
   * removes it, so the static value functions see only an open tag.
   */
  static ThreadLocal<Building> currentInstance = new ThreadLocal<Building>();

  /**
   * Only setName sets this, and it decides whether doEndTag issues the update.
   */
  boolean commitNeeded = false;
  boolean newRecord = false;
  private static final Log log = LogFactory.getLog(Building.class);
  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
  String buildingId = null;
  String name = null;
  private String var = null;
  /**
   * Holds the building found under "tag_building" when this tag started, so doEndTag can put the
   * outer one back after a nested tag finishes.
   */
  private Building cachedBuilding = null;


  public int doStartTag() throws JspException {
    currentInstance.set(this);

    try {
      // With no key, a row is inserted with a null building_id and the name or "".
      if (buildingId == null) {
        // no key, and not enclosed in iterator context
        buildingId = null;
        insertEntity();

      } else {


        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement("select name from demographics.building where building_id = ?");
        stmt.setString(1, buildingId);
        ResultSet rs = stmt.executeQuery();
        // Only a name that is still null takes the stored value, so a name given as a tag
        // attribute overrides the database.
        while (rs.next()) {

          // if the values were already initialized, do not override them

          if (name == null) {

            name = rs.getString(1);
          }

          found = true;
        }

        stmt.close();
        // A key with no matching row creates that row, so the tag always ends up bound to an
        // existing record.
        if (!found) {
          insertEntity();
        }
      }
    } catch (SQLException e) {
      log.error("JDBC error retrieving buildingId " + buildingId, e);
      throw new JspTagException("Error: JDBC error retrieving buildingId "
          + buildingId);
    } finally {
      // The connection is released even when the query fails; insertEntity and doEndTag each
      // obtain their own.
      freeConnection();
    }

    // Saves whatever is under "tag_building" so doEndTag can put it back; this tag is then
    // published under var, or under "tag_building" when var is null.
    Building currentBuilding = (Building) pageContext.getAttribute("tag_building");
    if (currentBuilding != null) {
      cachedBuilding = currentBuilding;
    }

    currentBuilding = this;

    pageContext.setAttribute(var == null ? "tag_building" : var, currentBuilding);

    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {

    // Removed first, so the static functions stop seeing this handler even if the update below
    // fails.
    currentInstance.remove();

    if (cachedBuilding != null) {
      pageContext.setAttribute(var == null ? "tag_building" : var, cachedBuilding);
      cachedBuilding = null;
    } else {
      pageContext.removeAttribute(var == null ? "tag_building" : var);
      cachedBuilding = null;
    }
    try {
      // update the database only if we have modified field values
      if (commitNeeded) {

        // Only the name column is written; the key selects the row and is never changed by this
        // tag.
        PreparedStatement stmt = getConnection().prepareStatement("update demographics.building set name = ? where building_id = ?");


        stmt.setString(1, name);
        stmt.setString(2, buildingId);
        stmt.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      log.error("Error: IOException while writing to the user", e);
      throw new JspTagException("Error: IOException while writing to the user");
    } finally {
      // Clearing the fields before release means a reused handler starts its next use with no key,
      // no name and no pending commit.
      clearServiceState();
      freeConnection();
    }

    return super.doEndTag();
  }

  public void insertEntity() throws JspException {

    try {
      // An unset name is stored as "", so the column gets an empty string rather than NULL.
      if (name == null) {
        name = "";
      }
      PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.building(building_id,name) values (?,?)");
      stmt.setString(1, buildingId);
      stmt.setString(2, name);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      log.error("Error: IOException while writing to the user", e);
      throw new JspTagException("Error: IOException while writing to the user");
    } finally {
      freeConnection();
    }
  }

  /**
   * Example: after setName("Annex") on building "B1", buildingIdValue() returns "" instead of
   * "B1", because commitNeeded hides both getters.
   */
  public String getBuildingId() {
    // return "" if commitNeeded is true so no value conflict with setter
    if (commitNeeded) {
      return "";
    } else {
      return buildingId;
    }
  }

  public void setBuildingId(String buildingId) {
    this.buildingId = buildingId;
  }

  public String getName() {
    // return "" if commitNeeded is true so no value conflict with setter
    if (commitNeeded) {
      return "";
    } else {
      return name;
    }
  }

  public void setName(String name) {

    this.name = name;
    commitNeeded = true;
  }

  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
  }

  /**
   * Outside any building tag, currentInstance.get() is null; the resulting NullPointerException is
   * caught and rethrown as JspTagException.
   */
  public static String buildingIdValue() throws JspException {

    try {
      return currentInstance.get().getBuildingId();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function buildingIdValue()");
    }
  }

  public static String nameValue() throws JspException {

    try {
      return currentInstance.get().getName();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function nameValue()");
    }
  }

  private void clearServiceState() {
    buildingId = null;
    name = null;
    newRecord = false;
    commitNeeded = false;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    var = null;
  }

}
