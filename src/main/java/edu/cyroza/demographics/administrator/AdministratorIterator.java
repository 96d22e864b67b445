/*
 * Tag that loops its body over administrator rows matching the keys of its enclosing Core and
 * Person tags, plus static lookup functions that count rows by core id, pid or both. doStartTag
 * first runs a count query and stores the result under var plus "Total", then opens the row query
 * and loads the first row's core_id and pid. doAfterBody advances one row per body pass, and
 * doEndTag closes the statement and resets state. Nested Administrator tags read the current row's
 * keys through getCoreId and getPid, so the cursor position decides which record each pass of the
 * body sees.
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

public class AdministratorIterator extends
    DemographicsTagLibBodyTagSupport {
  int coreId = 0;
  int pid = 0;
  Vector<DemographicsTagLibTagSupport> parentEntities =
      new Vector<DemographicsTagLibTagSupport>();
  private static final Log log = LogFactory
      .getLog(AdministratorIterator.class);
  /**
   * stat and rs stay open from doStartTag through every doAfterBody and are closed in doEndTag.
   */
  PreparedStatement stat = null;
  ResultSet rs = null;
  String sortCriteria = null;
  int limitCriteria = 0;
  String var = null;
  int rsCount = 0;
  /**
   * Setting one of these adds the core or person table to the from clause with a join on the
   * shared key, so only administrator rows with a matching core or person row are returned.
   */
  boolean useCore = false;
  boolean usePerson = false;
  
  /**
   * Creates a throwaway iterator only to borrow its connection, counts rows with the given core id
   * and returns the count as a string, such as "3"; a core id that is not a number makes
   * Integer.parseInt throw a NumberFormatException, which this method does not catch.
   */
  public static String administratorCountByCore(String coreId) throws JspTagException {
    int count = 0;
    AdministratorIterator theIterator = new AdministratorIterator();
    try {
      PreparedStatement stat = theIterator.getConnection().prepareStatement(
          "SELECT count(*) from demographics.administrator "
              + "where 1=1 and core_id = ?");
      stat.setInt(1, Integer.parseInt(coreId));
      ResultSet crs = stat.executeQuery();
      if (crs.next()) {
        count = crs.getInt(1);
      }
      stat.close();
    } catch (SQLException e) {
      log
          .error("JDBC error generating Administrator iterator", e);
      throw new JspTagException(
          "Error: JDBC error generating Administrator iterator");
    } finally {
      theIterator.freeConnection();
    }
    return "" + count;
  }

  public static Boolean coreHasAdministrator(String coreId) throws JspTagException {
    // True whenever the count string is anything but "0".
    return !administratorCountByCore(coreId).equals("0");
  }
  
  /**
   * Same pattern as administratorCountByCore, filtered on pid instead.
   */
  public static String administratorCountByPerson(String pid) throws JspTagException {
    int count = 0;
    AdministratorIterator theIterator = new AdministratorIterator();
    try {
      PreparedStatement stat = theIterator.getConnection().prepareStatement(
          "SELECT count(*) from demographics.administrator "
              + "where 1=1 and pid = ?");
      stat.setInt(1, Integer.parseInt(pid));
      ResultSet crs = stat.executeQuery();
      if (crs.next()) {
        count = crs.getInt(1);
      }
      stat.close();
    } catch (SQLException e) {
      log
          .error("JDBC error generating Administrator iterator", e);
      throw new JspTagException(
          "Error: JDBC error generating Administrator iterator");
    } finally {
      theIterator.freeConnection();
    }
    return "" + count;
  }

  public static Boolean personHasAdministrator(String pid) throws JspTagException {
    return !administratorCountByPerson(pid).equals("0");
  }
  
  /**
   * Counts rows matching both keys and reports whether at least one exists; corePersonExists below
   * runs the identical query.
   */
  public static Boolean administratorExists(String coreId, String pid) throws JspTagException {
    int count = 0;
    AdministratorIterator theIterator = new AdministratorIterator();
    try {
      PreparedStatement stat = theIterator.getConnection().prepareStatement(
          "SELECT count(*) from demographics.administrator "
              + "where 1=1 and core_id = ? and pid = ?");
      stat.setInt(1, Integer.parseInt(coreId));
      stat.setInt(2, Integer.parseInt(pid));
      ResultSet crs = stat.executeQuery();
      if (crs.next()) {
        count = crs.getInt(1);
      }
      stat.close();
    } catch (SQLException e) {
      log
          .error("JDBC error generating Administrator iterator", e);
      throw new JspTagException(
          "Error: JDBC error generating Administrator iterator");
    } finally {
      theIterator.freeConnection();
    }
    return count > 0;
  }

  public static Boolean corePersonExists(String coreId, String pid) throws JspTagException {
    int count = 0;
    AdministratorIterator theIterator = new AdministratorIterator();
    try {
      PreparedStatement stat = theIterator.getConnection().prepareStatement(
          "SELECT count(*) from demographics.administrator "
              + "where 1=1 and core_id = ? and pid = ?");
      stat.setInt(1, Integer.parseInt(coreId));
      stat.setInt(2, Integer.parseInt(pid));
      ResultSet crs = stat.executeQuery();
      if (crs.next()) {
        count = crs.getInt(1);
      }
      stat.close();
    } catch (SQLException e) {
      log
          .error("JDBC error generating Administrator iterator", e);
      throw new JspTagException(
          "Error: JDBC error generating Administrator iterator");
    } finally {
      theIterator.freeConnection();
    }
    return count > 0;
  }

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
      // Placeholders are bound from index 1 in append order; with coreId 5 and pid 0 only the
      // core_id condition is added and 5 is bound at index 1.
      int webapp_keySeq = 1;
      // The count shares the from, join and key conditions of the row query, but the limit clause
      // only caps its single result row, so the stored total can exceed the number of loop passes
      // when a limit is set.
      stat = getConnection().prepareStatement(
          "SELECT count(*) from " + generateFromClause() + 
          " where 1=1"
              + generateJoinCriteria() + (coreId == 0 ? "" : " and administrator.core_id = ?")
              + (pid == 0 ? "" : " and administrator.pid = ?")
              + generateLimitCriteria());
      if (coreId != 0) {
        stat.setInt(webapp_keySeq++, coreId);
      }
      if (pid != 0) {
        stat.setInt(webapp_keySeq++, pid);
      }
      rs = stat.executeQuery();
      if (rs.next()) {
        pageContext.setAttribute(var + "Total",
            new Integer(rs.getInt(1)));
      }
      stat.close();
      // Resetting the counter lets the second statement bind its keys from index 1 again.
      webapp_keySeq = 1;
      // Rows come back ordered by sortCriteria, or by core_id then pid when none was set, and
      // capped by limitCriteria if it is positive.
      stat = getConnection().prepareStatement(
          "SELECT demographics.administrator.core_id, " +
                "demographics.administrator.pid from " + generateFromClause() + 
          " where 1=1" 
              + generateJoinCriteria() + (coreId == 0 ? "" : " and administrator.core_id = ?")
              + (pid == 0 ? "" : " and administrator.pid = ?") + " order by "
              + generateSortCriteria()
              + generateLimitCriteria());
      if (coreId != 0) {
        stat.setInt(webapp_keySeq++, coreId);
      }
      if (pid != 0) {
        stat.setInt(webapp_keySeq++, pid);
      }
      rs = stat.executeQuery();
      // An empty result skips the body entirely; otherwise the first row's keys replace the filter
      // keys and var holds the 1-based position, here 1.
      if (!rs.next()) {
        return SKIP_BODY;
      } else {
        coreId = rs.getInt(1);
        pid = rs.getInt(2);
        pageContext.setAttribute(var, new Integer(++rsCount));
        return EVAL_BODY_INCLUDE;
      }
    } catch (SQLException e) {
      // State and connection are released here before the exception is thrown.
      log
          .error(
              "JDBC error generating Administrator iterator: "
                  + stat, e);
      clearServiceState();
      freeConnection();
      throw new JspTagException(
          "Error: JDBC error generating Administrator iterator: "
              + stat);
    }
  }
  
  /**
   * With useCore true and usePerson false this gives "demographics.administrator,
   * demographics.core", and generateJoinCriteria adds " and core.core_id = administrator.core_id".
   */
  private String generateFromClause() {
    StringBuffer theBuffer = new StringBuffer(
    "demographics.administrator");
    if (useCore) {
      theBuffer.append(
      ", demographics.core");
    }
    if (usePerson) {
      theBuffer.append(
      ", demographics.person");
    }
    return theBuffer.toString();
  }
  
  private String generateJoinCriteria() {
    StringBuffer theBuffer = new StringBuffer();
    if (useCore) {
      theBuffer.append(
      " and core.core_id = administrator.core_id");
    }
    if (usePerson) {
      theBuffer.append(
      " and person.pid = administrator.pid");
    }
    return theBuffer.toString();
  }
  
  /**
   * The returned text is placed after "order by" unchanged.
   */
  private String generateSortCriteria() {
    if (sortCriteria != null) {
      return sortCriteria;
    }
    return "core_id,pid";
  }

  /**
   * limitCriteria 10 gives " limit 10"; zero or a negative value adds nothing.
   */
  private String generateLimitCriteria() {
    if (limitCriteria > 0) {
      return " limit " + limitCriteria;
    }
    return "";
  }

  /**
   * Each call moves the cursor one row, copies its keys into coreId and pid and bumps var, so on
   * the third pass var holds 3; when no row is left the loop ends.
   */
  public int doAfterBody() throws JspTagException {
    try {
      if (!rs.next()) {
        return SKIP_BODY;
      } else {
        coreId = rs.getInt(1);
        pid = rs.getInt(2);
        pageContext.setAttribute(var, new Integer(++rsCount));
        return EVAL_BODY_AGAIN;
      }
    } catch (SQLException e) {
      log.error("JDBC error iterating across Administrator", e);
      clearServiceState();
      freeConnection();
      throw new JspTagException(
          "Error: JDBC error iterating across Administrator");
    }
  }

  /**
   * The finally block resets state and frees the connection even if closing fails.
   */
  public int doEndTag() throws JspTagException, JspException {
    try {
      rs.close();
      stat.close();
    } catch (SQLException e) {
      log.error("JDBC error ending Administrator iterator", e);
      throw new JspTagException(
          "Error: JDBC error ending Administrator iterator");
    } finally {
      clearServiceState();
      freeConnection();
    }
    return super.doEndTag();
  }

  /**
   * limitCriteria, useCore and usePerson are not reset here, so they keep their values on this
   * instance.
   */
  private void clearServiceState() {
    coreId = 0;
    pid = 0;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    rs = null;
    stat = null;
    sortCriteria = null;
    var = null;
    rsCount = 0;
  }

  public String getSortCriteria() {
    return sortCriteria;
  }

  public void setSortCriteria(String sortCriteria) {
    this.sortCriteria = sortCriteria;
  }

  public int getLimitCriteria() {
    return limitCriteria;
  }

  public void setLimitCriteria(int limitCriteria) {
    this.limitCriteria = limitCriteria;
  }

  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
  }

  public boolean getUseCore() {
    return useCore;
  }

  public void setUseCore(boolean useCore) {
    this.useCore = useCore;
  }
  
  public boolean getUsePerson() {
    return usePerson;
  }

  public void setUsePerson(boolean usePerson) {
    this.usePerson = usePerson;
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
