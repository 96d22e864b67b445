/*
 * Tag that deletes administrator rows scoped by its enclosing tags. At start it takes the core id
 * from an enclosing Core and the pid from an enclosing Person. It then builds a DELETE whose where
 * clause gains one condition per nonzero key, runs it and skips the body. doEndTag resets the keys
 * so the handler starts clean next time.
 */
package edu.cyroza.demographics.administrator;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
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

public class AdministratorDeleter extends
    DemographicsTagLibBodyTagSupport {
  /**
   * A zero key means that column is not filtered in the delete.
   */
  int coreId = 0;
  int pid = 0;
  Vector<DemographicsTagLibTagSupport> parentEntities =
      new Vector<DemographicsTagLibTagSupport>();
  private static final Log log = LogFactory
      .getLog(AdministratorDeleter.class);
  ResultSet rs = null;
  String var = null;
  int rsCount = 0;

  public int doStartTag() throws JspException {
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
    // store the keys from any parent entities
    if (theCore != null) {
      coreId = theCore.getCoreId();
    }
    if (thePerson != null) {
      pid = thePerson.getPid();
    }
    try {
      // Placeholders are bound in the order their conditions were appended, so this counter gives
      // each set key the next index; with coreId 0 and pid 7 only the pid clause exists and 7 is
      // bound at index 1.
      int webapp_keySeq = 1;
      // If both keys are zero the where clause is only 1=1, so the statement deletes every row of
      // the table.
      PreparedStatement stat = getConnection().prepareStatement(
          "DELETE from demographics.administrator " + "where 1=1"
              + (coreId == 0 ? "" : " and core_id = ? ")
              + (pid == 0 ? "" : " and pid = ? "));
      if (coreId != 0) {
        stat.setInt(webapp_keySeq++, coreId);
      }
      if (pid != 0) {
        stat.setInt(webapp_keySeq++, pid);
      }
      stat.execute();
      webapp_keySeq = 1;
    } catch (SQLException e) {
      log
          .error(
              "JDBC error generating Administrator deleter", e);
      // The keys are cleared before the exception leaves the tag.
      clearServiceState();
      throw new JspTagException(
          "Error: JDBC error generating Administrator deleter");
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
    coreId = 0;
    pid = 0;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    rs = null;
    var = null;
    rsCount = 0;
  }

  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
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
}
