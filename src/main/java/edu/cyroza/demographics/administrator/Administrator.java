package edu.cyroza.demographics.administrator;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSP tag bound to one demographics.administrator row keyed by (core_id, pid). On start it finds
 * or creates that row and then exposes itself to its body as a page attribute.
 */
public class Administrator extends DemographicsTagLibTagSupport {
  /**
   * Holds the tag open on the current request thread for the static coreIdValue() and pidValue()
   * functions. It is set in doStartTag and removed in doEndTag.
   */
  static ThreadLocal<Administrator> currentInstance = new ThreadLocal<Administrator>();
  boolean commitNeeded = false;
  boolean newRecord = false;
  private static final Log log = LogFactory.getLog(Administrator.class);
  Vector<DemographicsTagLibTagSupport> parentEntities =
      new Vector<DemographicsTagLibTagSupport>();
  int coreId = 0;
  int pid = 0;
  private String var = null;
  private Administrator cachedAdministrator = null;

  public int doStartTag() throws JspException {
    // This is set before any lookup so the static functions see this tag while its body runs.
    currentInstance.set(this);
    try {
      // See if we're nested inside a Core
      Core theCore = (Core) findAncestorWithClass(this, Core.class);
      if (theCore != null) {
        parentEntities.addElement(theCore);
      }
      // See if we're nested inside a Person
      Person thePerson = (Person) findAncestorWithClass(this, Person.class);
      if (thePerson != null) {
        parentEntities.addElement(thePerson);
      }
      // store the primary and foreign keys from any parent entities
      if (theCore != null) {
        coreId = theCore.getCoreId();
      }
      if (thePerson != null) {
        pid = thePerson.getPid();
      }
      // See if we're inside an iterator
      AdministratorIterator theAdministratorIterator = (AdministratorIterator) findAncestorWithClass(this, AdministratorIterator.class);
      // Inside an iterator, the iterator's current row replaces any keys taken from Core or
      // Person.
      if (theAdministratorIterator != null) {
        coreId = theAdministratorIterator.getCoreId();
        pid = theAdministratorIterator.getPid();
      }
      // First we figure out how we're related to the parent records.
      if (theAdministratorIterator == null && theCore == null
          && thePerson == null && coreId == 0) {
        // With no parent and no preset coreId, a new id is drawn and a row is inserted. The pid
        // stays as set by attribute, else 0.
        coreId = Sequence.generateID();
        // This is a stand alone element, so let's create it. We can't just
        // check for it's existence as it's indistinguishable from another
        // element of the same type.
        insertEntity();
      } // Zero to One, from the parent coreId
      else if (theAdministratorIterator == null && theCore != null
          && thePerson == null) {
        // Under a Core only, any existing row for core_id counts as found. A pid given as an
        // attribute is kept rather than replaced.
        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement(
            "select pid "
                + "from demographics.administrator "
                + "where core_id = ?");
        stmt.setInt(1, coreId);
        ResultSet rs = stmt.executeQuery();
        // -- since this is a first of a possibly multiple relationship, we
        // will just take the first one we find.
        while (rs.next()) {
          // Only the first row's pid is taken, since pid is no longer 0 afterwards, unless that
          // row itself stores 0.
          if (pid == 0) {
            pid = rs.getInt(1);
          }
          found = true;
        }
        stmt.close();
        if (!found) {
          // if we didn't find one, create one
          insertEntity();
        }
      } // Zero to One, from the parent pid
      else if (theAdministratorIterator == null && theCore == null
          && thePerson != null) {
        // This mirrors the Core-only case with the roles of pid and core_id swapped.
        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement(
            "select core_id "
                + "from demographics.administrator "
                + "where pid = ?");
        stmt.setInt(1, pid);
        ResultSet rs = stmt.executeQuery();
        // -- since this is a first of a possibly multiple relationship, we
        // will just take the first one we find.
        while (rs.next()) {
          if (coreId == 0) {
            coreId = rs.getInt(1);
          }
          found = true;
        }
        stmt.close();
        if (!found) {
          // if we didn't find one, create one
          insertEntity();
        }
      } // One to one, one coreId to one pid
      else {
        // This covers an iterator, both parents, or a preset coreId without parents. The exact
        // (core_id, pid) pair must exist, else it is inserted.
        boolean found = false;
        PreparedStatement stmt = getConnection().prepareStatement(
            "select 1 "
                + "from demographics.administrator "
                + "where core_id = ? and pid = ?");
        stmt.setInt(1, coreId);
        stmt.setInt(2, pid);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
          found = true;
        }
        stmt.close();
        if (!found) {
          // if we didn't find one, create one
          insertEntity();
        }
      }
    } catch (SQLException e) {
      log.error("JDBC error retrieving coreId " + coreId, e);
      throw new JspTagException("Error: JDBC error retrieving coreId "
          + coreId);
    } finally {
      // The connection is released on every path, including when a JspTagException is thrown.
      freeConnection();
    }
    // Any administrator already published under the default name is remembered so doEndTag can put
    // it back for nested tags.
    Administrator currentAdministrator =
        (Administrator) pageContext.getAttribute("tag_administrator");
    if (currentAdministrator != null) {
      cachedAdministrator = currentAdministrator;
    }
    currentAdministrator = this;
    pageContext.setAttribute((var == null ? "tag_administrator" : var),
        currentAdministrator);
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    currentInstance.remove();
    // Restores the outer tag's attribute, or removes ours when there was none.
    if (cachedAdministrator != null) {
      pageContext.setAttribute((var == null ? "tag_administrator" : var),
          cachedAdministrator);
      cachedAdministrator = null;
    }
    else {
      pageContext.removeAttribute((var == null ? "tag_administrator" : var));
      cachedAdministrator = null;
    }
    try {
      if (commitNeeded) {
        PreparedStatement stmt = getConnection().prepareStatement(
            "update demographics.administrator set "
                + "where core_id = ? and pid = ?");
        stmt.setInt(1, coreId);
        stmt.setInt(2, pid);
        stmt.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      log.error("Error: IOException while writing to the user", e);
      throw new JspTagException(
          "Error: IOException while writing to the user");
    } finally {
      // Containers may reuse tag handlers, so keys and var are reset here. Attributes must
      // therefore be supplied again on each use.
      clearServiceState();
      freeConnection();
    }
    return super.doEndTag();
  }

  /**
   * Inserts the current (coreId, pid) pair, where 0 stands for a key that was never set. It
   * releases its own connection.
   */
  public void insertEntity() throws JspException {
    try {
      PreparedStatement stmt = getConnection().prepareStatement(
          "insert into demographics.administrator(core_id,pid) "
              + "values (?,?)");
      stmt.setInt(1, coreId);
      stmt.setInt(2, pid);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      log.error("Error: IOException while writing to the user", e);
      throw new JspTagException(
          "Error: IOException while writing to the user");
    } finally {
      freeConnection();
    }
  }

  public int getCoreId() {
    return coreId;
  }

  public void setCoreId(int coreId) {
    this.coreId = coreId;
  }

  public int getActualCoreId() {
    return coreId;
  }

  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public int getActualPid() {
    return pid;
  }

  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
  }

  public String getActualVar() {
    return var;
  }

  /**
   * When no Administrator tag is open on this thread, get() yields null and the call ends in a
   * JspTagException.
   */
  public static Integer coreIdValue() throws JspException {
    try {
      return currentInstance.get().getCoreId();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function coreIdValue()");
    }
  }

  public static Integer pidValue() throws JspException {
    try {
      return currentInstance.get().getPid();
    } catch (Exception e) {
      throw new JspTagException("Error in tag function pidValue()");
    }
  }

  private void clearServiceState() {
    coreId = 0;
    pid = 0;
    newRecord = false;
    commitNeeded = false;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    var = null;
  }
}
