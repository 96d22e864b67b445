/*
 * Deletes rows of demographics.center when the tag starts, narrowed to one center_id when the
 * centerId attribute was set. The setter stores the key, doStartTag runs the DELETE, and doEndTag
 * resets the fields for the next use of the handler. The base-class connection is released after
 * each run.
 */
package edu.cyroza.demographics.center;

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

public class CenterDeleter extends DemographicsTagLibBodyTagSupport {

  /**
   * 0 stands for no key, so a center_id of 0 cannot be targeted.
   */
  int centerId = 0;
  String name = null;
  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

  private static final Log log = LogFactory.getLog(CenterDeleter.class);
  ResultSet rs = null;
  String var = null;
  int rsCount = 0;


    public int doStartTag() throws JspException {
      // With centerId 0 the WHERE clause is only 1=1 and every row of the table is deleted.
      // Otherwise one placeholder is added and bound below.
      try (PreparedStatement stat = getConnection().prepareStatement("DELETE from demographics.center where 1=1"+
            (this.centerId == 0 ? "" : " and center_id = ? "))) {
        int webapp_keySeq = 1;
                if (this.centerId != 0) {
                    stat.setInt(webapp_keySeq++,this.centerId);
                   }
        stat.execute();
        webapp_keySeq = 1;
      } catch (SQLException e) {
        log.error("JDBC error generating Center deleter", e);
        // doEndTag does not run after doStartTag throws, so the state is reset here.
        clearServiceState();
        throw new JspTagException("Error: JDBC error generating Center deleter");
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
    centerId = 0;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    rs = null;
    var = null;
    rsCount = 0;
  }


  public String getVar() { return this.var; }
  public void setVar(String var) { this.var = var; }
  public int getCenterId() { return this.centerId; }
  public void setCenterId(int centerId) { this.centerId = centerId; }
  public int getActualCenterId() { return centerId; }

}
