/*
 * Deletes rows of demographics.building when the tag starts, narrowed to one building_id when the
 * buildingId attribute was set. The setter stores the key, doStartTag builds and runs the DELETE,
 * and doEndTag resets the fields so a reused handler starts with no key. The connection comes from
 * the base class and is released after each run.
 */
package edu.cyroza.demographics.building;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildingDeleter extends DemographicsTagLibBodyTagSupport {

  String buildingId = null;
  String name = null;
  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

  private static final Log log = LogFactory.getLog(BuildingDeleter.class);
  ResultSet rs = null;
  String var = null;
  int rsCount = 0;


    public int doStartTag() throws JspException {
      // The constant 1=1 lets the optional key test be appended with "and". With buildingId null
      // the statement has no other condition and removes every row of the table.
      try (PreparedStatement stat = getConnection().prepareStatement("DELETE from demographics.building where 1=1"+
            (this.buildingId == null ? "" : " and building_id = ? "))) {
  int webapp_keySeq = 1;
                if (this.buildingId != null) {
                    stat.setString(webapp_keySeq++,this.buildingId);
                   }
        stat.execute();
        webapp_keySeq = 1;
      } catch (SQLException e) {
        log.error("JDBC error generating Building deleter", e);
        // A tag that throws from doStartTag gets no doEndTag call, so the state is also cleared
        // here.
        clearServiceState();
        throw new JspTagException("Error: JDBC error generating Building deleter");
      } finally {
        freeConnection();
      }
      return SKIP_BODY;
    }

  public int doEndTag() throws JspException {
    clearServiceState();
    return super.doEndTag();
  }

  private void clearServiceState() {
    buildingId = null;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    rs = null;
    var = null;
    rsCount = 0;
  }


  public String getVar() { return this.var; }
  public void setVar(String var) { this.var = var; }
  public String getBuildingId() { return this.buildingId; }
  public void setBuildingId(String buildingId) { this.buildingId = buildingId; }
  public String getActualBuildingId() { return buildingId; }

}
