/*
 * Runs as a JSP body tag that loops over rows of demographics.unit, limited to the enclosing Org's
 * org_code when there is one, and offers static count and exists lookups for page functions.
 * doStartTag stores the total count under var + "Total", opens a second query for the unit codes
 * and exposes the first row. Each doAfterBody advances the shared ResultSet, updating unitCode and
 * the 1-based row number under var. doEndTag closes the statement and result set, then resets all
 * per-use fields so a pooled handler starts clean.
 */
package edu.cyroza.demographics.unit;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.org.Org;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnitIterator extends DemographicsTagLibBodyTagSupport {

   /**
    * Key of the row the loop is on; zero before the first row and after a reset.
    */
   int unitCode = 0;
   /**
    * Zero means no enclosing Org, and the queries then add no org_code filter.
    */
   int orgCode = 0;
   Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
   private static final Log log = LogFactory.getLog(UnitIterator.class);
   PreparedStatement stat = null;
   ResultSet rs = null;
   String sortCriteria = null;
   int limitCriteria = 0;
   String var = null;
   /**
    * Row counter, pre-incremented so the first row is exposed as 1.
    */
   int rsCount = 0;

   /**
    * Uses a fresh iterator only for its connection, which the finally block frees on success, SQL
    * failure, or a NumberFormatException from a non-numeric orgCode.
    */
   public static String unitCountByOrg(String orgCode) throws JspTagException {
      int count = 0;
      UnitIterator theIterator = new UnitIterator();
      try {
         PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.unit where 1=1 and org_code = ?");
         stat.setInt(1, Integer.parseInt(orgCode));
         ResultSet crs = stat.executeQuery();
         if (crs.next()) {
            count = crs.getInt(1);
         }
         stat.close();
      } catch (SQLException e) {
         log.error("JDBC error generating Unit iterator", e);
         throw new JspTagException("Error: JDBC error generating Unit iterator");
      } finally {
         theIterator.freeConnection();
      }
      // Returned as a string, so a page function gets for example "3" for three units.
      return "" + count;
   }

   public static Boolean orgHasUnit(String orgCode) throws JspTagException {
      // Reuses the count query; only an exact "0" counts as having no unit.
      return !unitCountByOrg(orgCode).equals("0");
   }

   /**
    * Same pattern as unitCountByOrg, matched on unit_code; any count above zero is true.
    */
   public static Boolean unitExists(String unitCode) throws JspTagException {
      int count = 0;
      UnitIterator theIterator = new UnitIterator();
      try {
         PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.unit where 1=1 and unit_code = ?");
         stat.setInt(1, Integer.parseInt(unitCode));
         ResultSet crs = stat.executeQuery();
         if (crs.next()) {
            count = crs.getInt(1);
         }
         stat.close();
      } catch (SQLException e) {
         log.error("JDBC error generating Unit iterator", e);
         throw new JspTagException("Error: JDBC error generating Unit iterator");
      } finally {
         theIterator.freeConnection();
      }
      return count > 0;
   }

   public int doStartTag() throws JspException {
      // The nearest Org ancestor at any depth, not only the direct parent.
      Org theOrg = (Org) findAncestorWithClass(this, Org.class);
      if (theOrg != null) {
         parentEntities.addElement(theOrg);
      }

      if (theOrg != null) {
         orgCode = theOrg.getOrgCode();
      }
      try {
         // first we get the total count of the iterated entity for the
         // current criteria, as a special TAG attribute
         int webapp_keySeq = 1;
         // The count query repeats the row query's filters, so the total matches the rows
         // iterated; for example, with var "n" and three units in org 5, "nTotal" is 3 and "n"
         // runs 1, 2, 3.
         stat = getConnection().prepareStatement("SELECT count(*) from " + generateFromClause()
               + " where 1=1" + generateJoinCriteria() + (orgCode == 0 ? "" : " and org_code = ?") + generateLimitCriteria());
         // The placeholder exists only when orgCode is nonzero, so the bind must follow the same
         // test.
         if (orgCode != 0) {
            stat.setInt(webapp_keySeq++, orgCode);
         }

         rs = stat.executeQuery();
         if (rs.next()) {
            pageContext.setAttribute(var + "Total", rs.getInt(1));
         }
         stat.close();
         // The next statement numbers its parameters from 1 again.
         webapp_keySeq = 1;

         stat = getConnection().prepareStatement("SELECT demographics.unit.unit_code from " + generateFromClause()
               + " where 1=1" + generateJoinCriteria() + (orgCode == 0 ? "" : " and org_code = ?")
               + " order by " + generateSortCriteria() + generateLimitCriteria());
         if (orgCode != 0) {
            stat.setInt(webapp_keySeq++, orgCode);
         }
         rs = stat.executeQuery();
         if (!rs.next()) {
            // With no rows, the body is skipped and var is never set.
            return SKIP_BODY;
         } else {
            unitCode = rs.getInt(1);
            pageContext.setAttribute(var, ++rsCount);
            return EVAL_BODY_INCLUDE;
         }

      } catch (SQLException e) {
         log.error("JDBC error generating Unit iterator: " + stat, e);
         // Resetting before freeing the connection leaves a pooled handler reusable after the
         // exception.
         clearServiceState();
         freeConnection();
         throw new JspTagException("Error: JDBC error generating Unit iterator: " + stat);
      }
   }

   private String generateFromClause() {
      StringBuffer theBuffer = new StringBuffer("demographics.unit");

      return theBuffer.toString();
   }

   private String generateJoinCriteria() {
      StringBuffer theBuffer = new StringBuffer();

      return theBuffer.toString();
   }

   /**
    * Without sortCriteria the rows come in unit_code order.
    */
   private String generateSortCriteria() {
      if (sortCriteria != null) {
         return sortCriteria;
      } else {
         return "unit_code";
      }
   }

   /**
    * A limit of zero or less adds no limit clause.
    */
   private String generateLimitCriteria() {
      if (limitCriteria > 0) {
         return " limit " + limitCriteria;
      } else {
         return "";
      }
   }

   public int doAfterBody() throws JspTagException {
      try {
         // Continues the ResultSet opened in doStartTag, so it relies on doStartTag having
         // returned EVAL_BODY_INCLUDE.
         if (!rs.next()) {
            return SKIP_BODY;
         } else {
            unitCode = rs.getInt(1);
            pageContext.setAttribute(var, ++rsCount);
            return EVAL_BODY_AGAIN;
         }
      } catch (SQLException e) {
         log.error("JDBC error iterating across Unit", e);
         clearServiceState();
         freeConnection();
         throw new JspTagException("Error: JDBC error iterating across Unit");
      }
   }

   @Override
   public int doEndTag() throws JspTagException, JspException {
      try {
         rs.close();
         stat.close();
      } catch (SQLException e) {
         log.error("JDBC error ending Unit iterator", e);
         throw new JspTagException("Error: JDBC error ending Unit iterator");
      } finally {
         // Runs even when closing fails, so the connection is always released.
         clearServiceState();
         freeConnection();
      }

      return super.doEndTag();
   }

   /**
    * Called on every exit path of the tag's life, so fields set for one use do not leak into the
    * next use of the same handler.
    */
   private void clearServiceState() {
      unitCode = 0;
      orgCode = 0;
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

   public int getUnitCode() {
      return unitCode;
   }

}
