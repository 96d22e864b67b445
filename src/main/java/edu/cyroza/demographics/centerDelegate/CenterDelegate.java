/*
 * Tag that finds or creates one demographics.center_delegate row linking a pid to a center_id, and
 * exposes that row to its body. doStartTag takes keys from an enclosing Center, CenterPerson or
 * CenterDelegateIterator, then looks the row up or inserts it. It then publishes this tag as a
 * page attribute and in a thread-local, where child tags and the static value functions read the
 * fields while the body runs. setPid and setCenterId mark the row dirty. doEndTag writes those two
 * columns back, restores the previous page attribute and resets the handler.
 */
package edu.cyroza.demographics.centerDelegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.center.Center;
import edu.cyroza.demographics.centerPerson.CenterPerson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterDelegate extends DemographicsTagLibTagSupport {

  /**
   * Set at start and removed at end, so the static value functions work only while a
   * CenterDelegate tag is open on the current thread.
   */
  static ThreadLocal<CenterDelegate> currentInstance = new ThreadLocal<CenterDelegate>();
  /**
   * Raised by setPid and setCenterId. doEndTag then issues the UPDATE, and child field tags print
   * nothing while it is set.
   */
  boolean commitNeeded = false;
  boolean newRecord = false;

  private static final Log log = LogFactory.getLog(CenterDelegate.class);

  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
  
  /**
   * The id fields use 0 for "not known". insertEntity writes a 0 pid or centerId as SQL NULL.
   */
  int centerDelegateId = 0;
  int pid = 0;
  int centerId = 0;
  private String var = null;
  /**
   * Holds the page attribute that was in place before this tag, which doEndTag puts back.
   */
  private CenterDelegate cachedCenterDelegate = null;


  public int doStartTag() throws JspException {
    currentInstance.set(this);
    try {
      Center theCenter = (Center)findAncestorWithClass(this, Center.class);
      if(theCenter != null) {
        parentEntities.addElement(theCenter);
      }
      CenterPerson theCenterPerson = (CenterPerson)findAncestorWithClass(this, CenterPerson.class);
      if(theCenterPerson != null) {
        parentEntities.addElement(theCenterPerson);
      }
      if (theCenter != null) {
        this.centerId = theCenter.getCenterId();
      }
      // When both ancestors exist, the CenterPerson's centerId replaces the Center's.
      if (theCenterPerson != null) {
        this.pid = theCenterPerson.getPid();
        this.centerId = theCenterPerson.getCenterId();
      }
      CenterDelegateIterator theCenterDelegateIterator = (CenterDelegateIterator)findAncestorWithClass(this, CenterDelegateIterator.class);
      if(theCenterDelegateIterator != null) {
        this.centerDelegateId = theCenterDelegateIterator.getCenterDelegateId();
      }
      // With no ancestor and no centerDelegateId attribute, a fresh id is drawn and a row with
      // whatever pid and centerId are set is inserted at once.
      if((theCenterDelegateIterator == null) && (theCenter == null) && (theCenterPerson == null) && (this.centerDelegateId == 0)) {
        //generate new ID, attempt immediate insert
        this.centerDelegateId = Sequence.generateID();
        insertEntity();
      } else if ((theCenterDelegateIterator == null) && (theCenter != null) && (theCenterPerson == null)) {
        // Only a Center encloses this tag. Fields still at 0 take the first matching row's values:
        // rows (5,10) then (6,11) give centerDelegateId 5 and pid 10.
        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement("select center_delegate_id,pid from demographics.center_delegate where center_id = ?");
        stmt.setInt(1,centerId);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
          if (centerDelegateId == 0) {
            centerDelegateId = rs.getInt(1);
          }
          if (pid == 0) {
            pid = rs.getInt(2);
          }
          found = true;
        }
        stmt.close();
        // There is no row for this center yet, so one is inserted. insertEntity draws an id if it
        // is still 0.
        if(!found) {
          insertEntity();
        }
      } else if ((theCenterDelegateIterator == null) && (theCenter == null) && (theCenterPerson != null)) {
        // Only a CenterPerson encloses this tag, and the row is matched on the pid and center_id
        // pair.
        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement("select center_delegate_id from demographics.center_delegate where pid = ? and center_id = ?");
        stmt.setInt(1,pid);
        stmt.setInt(2,centerId);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
          if (centerDelegateId == 0) {
            centerDelegateId = rs.getInt(1);
          }
          found = true;
        }
        stmt.close();
        if(!found) {
          insertEntity();
        }
      } else {
        // Reached with an iterator ancestor, with both Center and CenterPerson present, or with a
        // centerDelegateId given and no ancestor. The row is read by its id, and its values fill
        // only the fields still at 0.
        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement("select pid,center_id from demographics.center_delegate where center_delegate_id = ?");
        stmt.setInt(1,centerDelegateId);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
          if (pid == 0) {
            pid = rs.getInt(1);
          }
          if (centerId == 0) {
            centerId = rs.getInt(2);
          }
          found = true;
        }
        stmt.close();
        if(!found) {
          insertEntity();
        }
      }
    } catch(SQLException e) {
      //we catch the exception so we can log a message but then let it fly
      log.error("JDBC error retrieving centerDelegateId "+centerDelegateId,e);
      throw new JspTagException("Error: JDBC error retrieving centerDelegateId "+centerDelegateId);
    } finally {
      freeConnection();
    }
    // Only the default attribute name is checked for a previous instance to save.
    CenterDelegate currentCenterDelegate = (CenterDelegate)pageContext.getAttribute("tag_centerDelegate");
    if (currentCenterDelegate != null) {
      this.cachedCenterDelegate = currentCenterDelegate;
    }
    currentCenterDelegate = this;
    // Publishes this tag under var if set, otherwise under tag_centerDelegate.
    pageContext.setAttribute((var == null ? "tag_centerDelegate":var),currentCenterDelegate);
    // The body runs so nested field tags can read or change this row.
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    currentInstance.remove();
    // Puts back the instance published before this one, or removes the attribute if there was
    // none.
    if (this.cachedCenterDelegate != null) {
      pageContext.setAttribute(var == null ? "tag_centerDelegate":var,this.cachedCenterDelegate);
      this.cachedCenterDelegate = null;
    } else {
      pageContext.removeAttribute(var == null ? "tag_centerDelegate":var);
      this.cachedCenterDelegate = null;
    }
    try {
      if (commitNeeded) {
        // Only pid and center_id are written; the row is keyed by centerDelegateId.
        PreparedStatement stmt = getConnection().prepareStatement("update demographics.center_delegate set pid = ?, center_id = ? where center_delegate_id = ?");
        stmt.setInt(1,this.pid);
        stmt.setInt(2,this.centerId);
        stmt.setInt(3,this.centerDelegateId);
        stmt.executeUpdate();
        stmt.close();
      } 
    } catch(SQLException e) {
      //we catch the exception so we can log a message but then let it fly
      log.error("Error: IOException while writing to the user", e);
      throw new JspTagException("Error: IOException while writing to the user");
    } finally {
      // Runs after the attribute restore above, which still needs var to pick the name. It also
      // runs after a failed UPDATE, so a reused handler starts clean.
      clearServiceState();
      freeConnection();
    }  
    return super.doEndTag();
  }

  /**
   * Inserts a row from the current fields, drawing a new id from Sequence when centerDelegateId is
   * 0. For example, pid 0 and centerId 7 store (id, NULL, 7). The connection is released in the
   * method's own finally.
   */
  public void insertEntity() throws JspException {
    try {
      if (centerDelegateId == 0) {
        this.centerDelegateId = Sequence.generateID();
        log.debug("generating new CenterDelegate "+centerDelegateId);
      }
      PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.center_delegate(center_delegate_id,pid,center_id) values (?,?,?)");
      stmt.setInt(1, centerDelegateId);
      if (this.pid == 0) {
        stmt.setNull(2, Types.INTEGER);
      } else {
        stmt.setInt(2, pid);
      }
      if (this.centerId == 0) {
        stmt.setNull(3, Types.INTEGER);
      } else {
        stmt.setInt(3, centerId);
      }
      stmt.executeUpdate();
      stmt.close();
  } catch(SQLException e) {
      //we catch the exception so we can log a message but then let it fly
      log.error("Error: IOException while writing to the user", e);
      throw new JspTagException("Error: IOException while writing to the user");
    } finally {
      freeConnection();
    }
  }

  public int getCenterDelegateId() {  return centerDelegateId ; }
  /**
   * Unlike setPid and setCenterId, this leaves commitNeeded unchanged, and doEndTag never writes
   * the id.
   */
  public void setCenterDelegateId(int centerDelegateId ) { this.centerDelegateId  = centerDelegateId ; }
  public int getActualCenterDelegateId() { return centerDelegateId ; }

  public int getPid() {  return pid ; }
  public void setPid(int pid ) { this.pid  = pid ; commitNeeded=true;}
  public int getActualPid() { return pid ; }
  public int getCenterId() {  return centerId ; }
  public void setCenterId(int centerId ) { this.centerId  = centerId ; commitNeeded=true;}
  public int getActualCenterId() { return centerId ; }
  public String getVar() { return this.var; }
  public void setVar(String var) { this.var = var; }
  public String getActualVar() { return this.var; }
  
  /**
   * Reads the thread-local current tag. If none is set, the NullPointerException becomes a
   * JspTagException.
   */
  public static Integer centerDelegateIdValue()  throws JspException {
    try {
      return currentInstance.get().getCenterDelegateId();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function centerDelegateIdValue()");
    }
  }

  public static Integer pidValue()  throws JspException {
    try {
      return currentInstance.get().getPid();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function pidValue()");
    }
  }

  public static Integer centerIdValue()  throws JspException {
    try {
      return currentInstance.get().getCenterId();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function centerIdValue()");
    }
  }

  private void clearServiceState() {
    centerDelegateId = 0;
    pid = 0;
    centerId = 0;
    newRecord = false;
    commitNeeded = false;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    var = null;
  }

}
