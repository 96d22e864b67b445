/*
 * Iterates over rows of demographics.center_person as a body tag. The rows can be narrowed to the
 * pid of an enclosing Person tag and to the center id of an enclosing Center tag. doStartTag runs
 * a count query and publishes the total under var + "Total". It then runs the row query and loads
 * the first pid and center_id, skipping the body when there are no rows. doAfterBody advances one
 * row per pass and stores a 1-based counter under var, so the body reads getPid and getCenterId
 * for the current row. doEndTag closes the cursor and clears state, while the static helpers
 * answer count and existence questions on their own short-lived connection.
 */
package edu.cyroza.demographics.centerPerson;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.center.Center;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterPersonIterator extends DemographicsTagLibBodyTagSupport {
    /**
     * These start as filters taken from ancestor tags and then hold the current row's values; 0
     * means no filter.
     */
    int pid = 0;
    int centerId = 0;
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

    private static final Log log = LogFactory.getLog(CenterPersonIterator.class);

    /**
     * The row query's statement and cursor stay open across doAfterBody passes until doEndTag
     * closes them.
     */
    PreparedStatement stat = null;
    ResultSet rs = null;

    // parameters set by tag attributes
    String sortCriteria = null;
    int limitCriteria = 0;
    String var = null;
    /**
     * Counts the rows visited so far; the first row sets it to 1.
     */
    int rsCount = 0;

    /**
     * The string pid goes through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException, which is not caught here. The count comes back as a decimal string,
     * "0" when the person has no links.
     */
    public static String centerPersonCountByPerson(String pid) throws JspTagException {
        int count = 0;
        // A throwaway instance supplies getConnection and freeConnection for this static call.
        CenterPersonIterator theIterator = new CenterPersonIterator();
        try {
            PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.center_person where 1=1 and pid = ?");
            stat.setInt(1, Integer.parseInt(pid));
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
            stat.close();
        } catch (SQLException e) {
            log.error("JDBC error generating CenterPerson iterator", e);
            throw new JspTagException("Error: JDBC error generating CenterPerson iterator");
        } finally {
            theIterator.freeConnection();
        }
        return Integer.toString(count);
    }

    public static Boolean personHasCenterPerson(String pid) throws JspTagException {
        // Compares the string count with "0"; for example, "3" gives true.
        return !centerPersonCountByPerson(pid).equals("0");
    }

    /**
     * Works the same way as the person count, but filters on center_id.
     */
    public static String centerPersonCountByCenter(String centerId) throws JspTagException {
        int count = 0;
        CenterPersonIterator theIterator = new CenterPersonIterator();
        try {
            PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.center_person where 1=1 and center_id = ?");
            stat.setInt(1, Integer.parseInt(centerId));
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
            stat.close();
        } catch (SQLException e) {
            log.error("JDBC error generating CenterPerson iterator", e);
            throw new JspTagException("Error: JDBC error generating CenterPerson iterator");
        } finally {
            theIterator.freeConnection();
        }
        return Integer.toString(count);
    }

    public static Boolean centerHasCenterPerson(String centerId) throws JspTagException {
        return !centerPersonCountByCenter(centerId).equals("0");
    }

    /**
     * Returns true when at least one row links this pid with this center; both strings are parsed
     * as ints first.
     */
    public static Boolean centerPersonExists(String pid, String centerId) throws JspTagException {
        int count = 0;
        CenterPersonIterator theIterator = new CenterPersonIterator();
        try {
            PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from " +
                "demographics.center_person where 1=1 and pid = ? and center_id = ?");
            stat.setInt(1, Integer.parseInt(pid));
            stat.setInt(2, Integer.parseInt(centerId));
            ResultSet crs = stat.executeQuery();
            if (crs.next())
                count = crs.getInt(1);
            stat.close();
        } catch (SQLException e) {
            log.error("JDBC error generating CenterPerson iterator", e);
            throw new JspTagException("Error: JDBC error generating CenterPerson iterator");
        } finally {
            theIterator.freeConnection();
        }
        return count > 0;
    }

    // called when the iterator tag is first encountered
    public int doStartTag() throws JspException {
        // Enclosing Person and Center tags supply the filter values. A missing ancestor leaves its
        // key at 0 after a clean reset, which drops that condition from both queries.
        Person thePerson = (Person)findAncestorWithClass(this, Person.class);
        if (thePerson != null)
            parentEntities.addElement(thePerson);
        Center theCenter = (Center)findAncestorWithClass(this, Center.class);
        if (theCenter != null)
            parentEntities.addElement(theCenter);

        if (thePerson != null)
            pid = thePerson.getPid();
        if (theCenter != null)
            centerId = theCenter.getCenterId();

        try {
            // Placeholders are numbered by how many filters are present. With pid 5 and no center,
            // only " and pid = ?" is added and 5 binds to index 1; with both filters, pid binds to
            // 1 and centerId to 2.
            int webapp_keySeq = 1;
            // get a count of the total number of rows
            stat = getConnection().prepareStatement("SELECT count(*) from " + generateFromClause() + " where 1=1" + generateJoinCriteria() +
                (pid == 0 ? "" : " and pid = ?") +
                (centerId == 0 ? "" : " and center_id = ?") +
                generateLimitCriteria());
            if (pid != 0)
                stat.setInt(webapp_keySeq++, pid);
            if (centerId != 0)
                stat.setInt(webapp_keySeq++, centerId);

            rs = stat.executeQuery();

            // The total is stored under var + "Total"; for example, var "links" gives
            // "linksTotal".
            if (rs.next())
                pageContext.setAttribute(var + "Total", rs.getInt(1));

            stat.close();
            // The index restarts at 1 because the row query has its own placeholders, bound from
            // the filter values before the first row overwrites them.
            webapp_keySeq = 1;
            stat = getConnection().prepareStatement("SELECT demographics.center_person.pid, demographics.center_person.center_id from " + generateFromClause() + " where 1=1" + generateJoinCriteria() +
                (pid == 0 ? "" : " and pid = ?") +
                (centerId == 0 ? "" : " and center_id = ?") +
                " order by " + generateSortCriteria() + generateLimitCriteria());
            if (pid != 0)
                stat.setInt(webapp_keySeq++, pid);
            if (centerId != 0)
                stat.setInt(webapp_keySeq++, centerId);

            rs = stat.executeQuery();

            // The first row is read here so that an empty result skips the body entirely; rsCount
            // becomes 1.
            if (rs.next()) {
                pid = rs.getInt(1);
                centerId = rs.getInt(2);
                pageContext.setAttribute(var, ++rsCount);
            } else {
                return SKIP_BODY;
            }
            return EVAL_BODY_INCLUDE;
        } catch (SQLException e) {
            log.error("JDBC error generating CenterPerson iterator: " + stat, e);
            // State is reset and the connection closed here because the exception leaves the tag
            // before doEndTag can clean up.
            clearServiceState();
            freeConnection();
            throw new JspTagException("Error: JDBC error generating CenterPerson iterator: " + stat);
        }
    }

    private String generateFromClause() {
        StringBuffer theBuffer = new StringBuffer("demographics.center_person");
        return theBuffer.toString();
    }

    private String generateJoinCriteria() {
        StringBuffer theBuffer = new StringBuffer();
        return theBuffer.toString();
    }

    /**
     * A sort attribute replaces the whole order-by list; the default orders by pid, then
     * center_id.
     */
    private String generateSortCriteria() {
        if (sortCriteria != null) return sortCriteria;
        return "pid,center_id";
    }

    /**
     * A limit of 0 or less adds no clause; 10 yields " limit 10".
     */
    private String generateLimitCriteria() {
        if (limitCriteria > 0) return " limit " + limitCriteria;
        return "";
    }

    /**
     * Each call advances the cursor one row and returns EVAL_BODY_AGAIN until the rows run out.
     */
    public int doAfterBody() throws JspTagException {
        try {
        if (rs.next()) {
            pid = rs.getInt(1);
            centerId = rs.getInt(2);
            pageContext.setAttribute(var, ++rsCount);
        } else {
            return SKIP_BODY;
        }
        } catch (SQLException e) {
            log.error("JDBC error iterating across CenterPerson", e);
            clearServiceState();
            freeConnection();
            throw new JspTagException("Error: JDBC error iterating across CenterPerson");
        }
        return EVAL_BODY_AGAIN;
    }

    public int doEndTag() throws JspTagException, JspException {
        try {
            // Closes the row query's cursor and statement; the count query's statement was already
            // closed in doStartTag.
            rs.close();
            stat.close();
        } catch (SQLException e) {
            log.error("JDBC error ending CenterPerson iterator", e);
            throw new JspTagException("Error: JDBC error ending CenterPerson iterator");
        } finally {
            clearServiceState();
            freeConnection();
        }
        return super.doEndTag();
    }

    /**
     * Resets filters and cursor so a reused handler does not carry the last row's pid and centerId
     * into its next queries; limitCriteria is not reset here.
     */
    private void clearServiceState() {
        pid = 0;
        centerId = 0;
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

    public int getPid() { return pid; }
    public int getCenterId() { return centerId; }

}
