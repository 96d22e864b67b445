/*
 * Walks the rows of demographics.departmental_core as a JSP body tag, filtered by the dept and
 * core ids of any enclosing Department and Core tags, and can join the department and core tables.
 * doStartTag runs a count query, stores the count under var + "Total", then opens the row query
 * and moves to the first row. doAfterBody moves to each later row, and doEndTag closes both JDBC
 * objects and resets the tag. The three lifecycle calls share stat, rs, deptId, coreId and
 * rsCount. The static helpers build a throwaway instance only to borrow and free a connection for
 * a single count query.
 */
package edu.cyroza.demographics.departmentalCore;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.department.Department;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DepartmentalCoreIterator extends DemographicsTagLibBodyTagSupport {
    /**
     * Before the query runs this is the filter, where 0 means no filter. Once a row is read it
     * holds that row's dept id. coreId works the same way.
     */
    int deptId = 0;
    int coreId = 0;
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

    private static final Log log = LogFactory.getLog(DepartmentalCoreIterator.class);

    /**
     * Opened in doStartTag, read in doAfterBody and closed in doEndTag, so they must stay set
     * across all three calls.
     */
    PreparedStatement stat = null;
    ResultSet rs = null;

    // parameters set by tag attributes
    String sortCriteria = null;
    /**
     * Zero or a negative value adds no limit clause.
     */
    int limitCriteria = 0;
    /**
     * Names the page attribute that holds the 1-based number of the current row. The attribute var
     * + "Total" holds the row count.
     */
    String var = null;
    int rsCount = 0;
    boolean useDepartment = false;
    boolean useCore = false;

    /**
     * Returns the count as a string, and "0" if no row comes back. A non-numeric deptId makes
     * Integer.parseInt throw NumberFormatException, which the SQLException catch does not handle,
     * though finally still frees the connection.
     */
    public static String departmentalCoreCountByDepartment(String deptId) throws JspTagException {
        int count = 0;
        DepartmentalCoreIterator theIterator = new DepartmentalCoreIterator();
        try (PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.departmental_core where 1=1 and dept_id = ?")) {
            stat.setInt(1, Integer.parseInt(deptId));
            // The ResultSet is not in the try-with-resources, but closing its statement closes it
            // under the JDBC contract.
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
        } catch (SQLException e) {
            log.error("JDBC error generating DepartmentalCore iterator", e);
            throw new JspTagException("Error: JDBC error generating DepartmentalCore iterator");
        } finally {
            theIterator.freeConnection();
        }
        return Integer.toString(count);
    }

    /**
     * Tests the string form, so any count other than "0" means true.
     */
    public static Boolean departmentHasDepartmentalCore(String deptId) throws JspTagException {
        return !departmentalCoreCountByDepartment(deptId).equals("0");
    }

    public static String departmentalCoreCountByCore(String coreId) throws JspTagException {
        int count = 0;
        DepartmentalCoreIterator theIterator = new DepartmentalCoreIterator();
        try (PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.departmental_core where 1=1 and core_id = ?")) {
            stat.setInt(1, Integer.parseInt(coreId));
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
        } catch (SQLException e) {
            log.error("JDBC error generating DepartmentalCore iterator", e);
            throw new JspTagException("Error: JDBC error generating DepartmentalCore iterator");
        } finally {
            theIterator.freeConnection();
        }
        return Integer.toString(count);
    }

    public static Boolean coreHasDepartmentalCore(String coreId) throws JspTagException {
        return !departmentalCoreCountByCore(coreId).equals("0");
    }

    /**
     * Counts rows that match both ids. Any count above 0 gives true.
     */
    public static Boolean departmentalCoreExists(String deptId, String coreId) throws JspTagException {
        int count = 0;
        DepartmentalCoreIterator theIterator = new DepartmentalCoreIterator();
        try (PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.departmental_core where 1=1 and dept_id = ? and core_id = ?")) {
            stat.setInt(1, Integer.parseInt(deptId));
            stat.setInt(2, Integer.parseInt(coreId));
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
        } catch (SQLException e) {
            log.error("JDBC error generating DepartmentalCore iterator", e);
            throw new JspTagException("Error: JDBC error generating DepartmentalCore iterator");
        } finally {
            theIterator.freeConnection();
        }
        return count > 0;
    }

    /**
     * Runs the same query and returns the same result as departmentalCoreExists.
     */
    public static Boolean departmentCoreExists(String deptId, String coreId) throws JspTagException {
        int count = 0;
        DepartmentalCoreIterator theIterator = new DepartmentalCoreIterator();
        try (PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.departmental_core where 1=1 and dept_id = ? and core_id = ?")) {
            stat.setInt(1, Integer.parseInt(deptId));
            stat.setInt(2, Integer.parseInt(coreId));
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
        } catch (SQLException e) {
            log.error("JDBC error generating DepartmentalCore iterator", e);
            throw new JspTagException("Error: JDBC error generating DepartmentalCore iterator");
        } finally {
            theIterator.freeConnection();
        }
        return count > 0;
    }
    
    // called when the iterator tag is first encountered
    public int doStartTag() throws JspException {
        // Ids from enclosing tags replace attribute values only when that ancestor exists.
        // Otherwise the values set through setDeptId or setCoreId remain the filter.
        Department theDepartment = (Department)findAncestorWithClass(this, Department.class);
        if (theDepartment != null)
            parentEntities.addElement(theDepartment);
        Core theCore = (Core)findAncestorWithClass(this, Core.class);
        if (theCore != null)
            parentEntities.addElement(theCore);
        
        if (theDepartment != null)
            deptId = theDepartment.getDeptId();
        if (theCore != null)
            coreId = theCore.getCoreId();

        try {
            // The parameter index advances only for filters that are added. For example, with
            // deptId 0 and coreId 7 only "core_id = ?" is appended, and 7 binds to index 1.
            int webapp_keySeq = 1;
            // get a count of the total number of rows
            stat = getConnection().prepareStatement("SELECT count(*) from " + generateFromClause() + " where 1=1" + generateJoinCriteria() +
                (deptId == 0 ? "" : " and departmental_core.dept_id = ?") +
                (coreId == 0 ? "" : " and departmental_core.core_id = ?") +
                generateLimitCriteria());
            if (deptId != 0)
                stat.setInt(webapp_keySeq++, deptId);
            if (coreId != 0)
                stat.setInt(webapp_keySeq++, coreId);
           
            rs = stat.executeQuery();

            if (rs.next())
                pageContext.setAttribute(var + "Total", rs.getInt(1));
            // Closing here also closes the count ResultSet before stat and rs are reassigned.
            stat.close();

            // Resets the index because the row query binds its parameters from 1 again.
            webapp_keySeq = 1;
            // sortCriteria goes into the order by clause exactly as given. The limit comes after
            // it, as the SQL requires.
            stat = getConnection().prepareStatement("SELECT demographics.departmental_core.dept_id, demographics.departmental_core.core_id from " + generateFromClause() + " where 1=1" + generateJoinCriteria() +
                (deptId == 0 ? "" : " and departmental_core.dept_id = ?") +
                (coreId == 0 ? "" : " and departmental_core.core_id = ?") +
                " order by " + generateSortCriteria() + generateLimitCriteria());
            if (deptId != 0)
                stat.setInt(webapp_keySeq++, deptId);
            if (coreId != 0)
                stat.setInt(webapp_keySeq++, coreId);
           
            rs = stat.executeQuery();

            // From this point deptId and coreId hold the current row, not the filter, and var is
            // set to 1.
            if (rs.next()) {
                deptId = rs.getInt(1);
                coreId = rs.getInt(2);  
                pageContext.setAttribute(var, ++rsCount);
            } else {
                // With no rows the body is skipped. The container still calls doEndTag, which
                // closes rs and stat.
                return SKIP_BODY;
            }
            return EVAL_BODY_INCLUDE;
        } catch (SQLException e) {
            log.error("JDBC error generating DepartmentalCore iterator: " + stat, e);
            // Resets the fields and frees the connection before throwing, since doEndTag may not
            // run after this exception.
            clearServiceState();
            freeConnection();
            throw new JspTagException("Error: JDBC error generating DepartmentalCore iterator: " + stat);
        }
    }

    /**
     * For example, with both flags set this returns "demographics.departmental_core,
     * demographics.department, demographics.core". Each added table needs its matching condition
     * from generateJoinCriteria.
     */
    private String generateFromClause() {
        StringBuffer theBuffer = new StringBuffer("demographics.departmental_core");
        if (useDepartment)
            theBuffer.append(", demographics.department");
        if (useCore)
            theBuffer.append(", demographics.core");
        return theBuffer.toString();
    }

    /**
     * Each condition starts with " and " so it follows the "where 1=1" written by the callers.
     */
    private String generateJoinCriteria() {
        StringBuffer theBuffer = new StringBuffer();
        if (useDepartment)
            theBuffer.append(" and department.dept_id = departmental_core.dept_id");
        if (useCore)
            theBuffer.append(" and core.core_id = departmental_core.core_id");
        return theBuffer.toString();
    }

    private String generateSortCriteria() {
        if (sortCriteria != null) return sortCriteria;
        return "dept_id,core_id";
    }

    /**
     * For example, a limit of 10 gives " limit 10", which is appended after the where and order by
     * parts.
     */
    private String generateLimitCriteria() {
        if (limitCriteria > 0) return " limit " + limitCriteria;
        return "";
    }

    /**
     * Reads the next row from the rs that doStartTag left open. While rows remain it returns
     * EVAL_BODY_AGAIN so the body runs once per row.
     */
    public int doAfterBody() throws JspTagException {
        try {
        if (rs.next()) {
            deptId = rs.getInt(1);
            coreId = rs.getInt(2);
            pageContext.setAttribute(var, ++rsCount);
        } else {
            return SKIP_BODY;
        }
        } catch (SQLException e) {
            log.error("JDBC error iterating across DepartmentalCore", e);
            clearServiceState();
            freeConnection();
            throw new JspTagException("Error: JDBC error iterating across DepartmentalCore");
        }
        return EVAL_BODY_AGAIN;
    }
    
    /**
     * The finally block resets the fields and frees the connection even when a close fails.
     */
    public int doEndTag() throws JspTagException, JspException {
        try {
            rs.close();
            stat.close();
        } catch (SQLException e) {
            log.error("JDBC error ending DepartmentalCore iterator", e);
            throw new JspTagException("Error: JDBC error ending DepartmentalCore iterator");
        } finally {
            clearServiceState();
            freeConnection();
        }
        return super.doEndTag();
    }

    /**
     * Leaves limitCriteria, useDepartment and useCore as they are, so those attribute values
     * persist on a reused instance.
     */
    private void clearServiceState() {
        deptId = 0;
        coreId = 0;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        rs = null;
        stat = null;
        sortCriteria = null;
        var = null;
        rsCount = 0;  
    }

    public String getSortCriteria() { return sortCriteria; } 
    public void setSortCriteria(String criteria) { sortCriteria = criteria; }

    public int getLimitCriteria() { return limitCriteria; }
    public void setLimitCriteria(int criteria) { limitCriteria = criteria; }

    public String getVar() { return var; }
    public void setVar(String inputValue) { var = inputValue; }

    public boolean getUseDepartment() { return useDepartment; }
    public void setUseDepartment(boolean inputValue) { useDepartment = inputValue; }
    public boolean getUseCore() { return useCore; }
    public void setUseCore(boolean inputValue) { useCore = inputValue; }

    public int getDeptId() { return deptId; }
    public void setDeptId(int inputValue) { deptId = inputValue; }
    /**
     * Returns the same field as getDeptId, which after doStartTag is the current row's id.
     * getActualCoreId likewise returns coreId.
     */
    public int getActualDeptId() { return deptId; }   
    public int getCoreId() { return coreId; }
    public void setCoreId(int inputValue) { coreId = inputValue; }
    public int getActualCoreId() { return coreId; }   
  
}
