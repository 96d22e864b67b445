/*
 * A JSP body tag that loops over rows of demographics.appointment, filtered by the dept_id and pid
 * of enclosing Department and Person tags or of its own attributes. doStartTag first runs a count
 * query and stores the total under var plus "Total". It then runs the row query, keeps its
 * statement and result set in fields and loads the first row. doAfterBody advances one row per
 * body pass, and doEndTag closes both and returns the connection. While the loop runs, pid and
 * deptId hold the current row's values and var holds its 1-based row number; the static helpers
 * reuse the inherited connection handling for one-off counts and existence checks.
 */
package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.department.Department;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base class supplies getConnection and freeConnection; one instance keeps per-use state in
 * fields between tag callbacks, and clearServiceState resets that state when iteration ends or
 * fails.
 */
public class AppointmentIterator
        extends
         DemographicsTagLibBodyTagSupport {
    /* fields */

    /**
     * Member pid.
     */
    int pid = 0;

    /**
     * Member deptId.
     */
    int deptId = 0;

    /**
     * Member prime.
     */
    boolean prime = false;

    /**
     * Member administrator.
     */
    boolean administrator = false;

    /**
     * Member parentEntities.
     */
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

    /**
     * Member log.
     */
    private static final Log log = LogFactory.getLog(AppointmentIterator.class);

    /**
     * Member stat.
     */
    PreparedStatement stat = null;

    /**
     * Member rs.
     */
    ResultSet rs = null;

    /**
     * Member sortCriteria.
     */
    String sortCriteria = null;

    /**
     * Member limitCriteria.
     */
    int limitCriteria = 0;

    /**
     * Member var.
     */
    String var = null;

    /**
     * Member rsCount.
     */
    int rsCount = 0;

    /**
     * Member useDepartment.
     */
    boolean useDepartment = false;

    /**
     * Member usePerson.
     */
    boolean usePerson = false;

    /**
     * Constructor for AppointmentIterator.
     */
    public AppointmentIterator() {
    }

    /**
     * Counts appointments in one department and returns the count as a decimal string, such as
     * "3". A throwaway iterator is created only to borrow its connection, which the finally block
     * frees on every exit. A non-numeric deptId makes Integer.parseInt throw
     * NumberFormatException, which is not caught here but still passes through finally.
     */
    public static String appointmentCountByDepartment(String deptId) throws JspTagException {
        int count = 0;
        AppointmentIterator theIterator = new AppointmentIterator();

        try (PreparedStatement stat = theIterator.getConnection()
                    .prepareStatement(
                            "SELECT count(*) from demographics.appointment where 1=1 and dept_id = ?")) {

            stat.setInt(1, Integer.parseInt(deptId));

            ResultSet crs = stat.executeQuery();

            // A count(*) query without grouping returns exactly one row; count stays 0 only if
            // none comes back.
            if (crs.next()) {
                count = crs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("JDBC error generating Appointment iterator", e);

            // The SQLException is logged with its cause and replaced by a JspTagException that
            // carries only a fixed message.
            throw new JspTagException("Error: JDBC error generating Appointment iterator");
        } finally {
            theIterator.freeConnection();
        }

        return "" + count;
    }

    public static Boolean departmentHasAppointment(String deptId) throws JspTagException {
        // True for any count string other than "0", which relies on the count being formatted
        // without padding.
        return !appointmentCountByDepartment(deptId).equals("0");
    }

    /**
     * Same as appointmentCountByDepartment, but filters on pid instead of dept_id.
     */
    public static String appointmentCountByPerson(String pid) throws JspTagException {
        int count = 0;
        AppointmentIterator theIterator = new AppointmentIterator();

        try (PreparedStatement stat = theIterator.getConnection()
                    .prepareStatement("SELECT count(*) from demographics.appointment where 1=1 and pid = ?")) {

            stat.setInt(1, Integer.parseInt(pid));

            ResultSet crs = stat.executeQuery();

            if (crs.next()) {
                count = crs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("JDBC error generating Appointment iterator", e);

            throw new JspTagException("Error: JDBC error generating Appointment iterator");
        } finally {
            theIterator.freeConnection();
        }

        return "" + count;
    }

    public static Boolean personHasAppointment(String pid) throws JspTagException {
        return !appointmentCountByPerson(pid).equals("0");
    }

    /**
     * Returns true when at least one appointment links the given person and department; pid is
     * bound first to match the order of the placeholders.
     */
    public static Boolean appointmentExists(String pid, String deptId) throws JspTagException {
        int count = 0;
        AppointmentIterator theIterator = new AppointmentIterator();

        try (PreparedStatement stat = theIterator.getConnection()
                    .prepareStatement(
                            "SELECT count(*) from demographics.appointment where 1=1 and pid = ? and dept_id = ?")) {

            stat.setInt(1, Integer.parseInt(pid));
            stat.setInt(2, Integer.parseInt(deptId));

            ResultSet crs = stat.executeQuery();

            if (crs.next()) {
                count = crs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("JDBC error generating Appointment iterator", e);

            throw new JspTagException("Error: JDBC error generating Appointment iterator");
        } finally {
            theIterator.freeConnection();
        }

        return (count > 0);
    }

    /**
     * Same check as appointmentExists with the arguments taken department first; the placeholders
     * are bound in that order, so both methods answer alike for the same pair.
     */
    public static Boolean departmentPersonExists(String deptId, String pid) throws JspTagException {
        int count = 0;
        AppointmentIterator theIterator = new AppointmentIterator();

        try (PreparedStatement stat = theIterator.getConnection()
                    .prepareStatement(
                            "SELECT count(*) from demographics.appointment where 1=1 and dept_id = ? and pid = ?")) {

            stat.setInt(1, Integer.parseInt(deptId));
            stat.setInt(2, Integer.parseInt(pid));

            ResultSet crs = stat.executeQuery();

            if (crs.next()) {
                count = crs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("JDBC error generating Appointment iterator", e);

            throw new JspTagException("Error: JDBC error generating Appointment iterator");
        } finally {
            theIterator.freeConnection();
        }

        return (count > 0);
    }

    /**
     * Method doStartTag.
     * @return int
     * @throws JspException
     */
    public int doStartTag() throws JspException {
        // Enclosing Department and Person tags, if present, are recorded in parentEntities and
        // supply the filter values; when one is absent, the value set through the deptId or pid
        // attribute stays in force, and 0 means no filter on that column.
        Department theDepartment = (Department) findAncestorWithClass(this, Department.class);

        if (theDepartment != null) {
            parentEntities.addElement(theDepartment);
        }

        Person thePerson = (Person) findAncestorWithClass(this, Person.class);

        if (thePerson != null) {
            parentEntities.addElement(thePerson);
        }

        if (theDepartment != null) {
            deptId = theDepartment.getDeptId();
        }

        if (thePerson != null) {
            pid = thePerson.getPid();
        }
        
        try {
            // webapp_keySeq is the next JDBC parameter index; placeholders are appended dept_id
            // first, then pid, and bound in that same order. Example: deptId 5 and pid 0 give one
            // placeholder, bound as index 1 to 5.
            int webapp_keySeq = 1;

            // The where 1=1 clause lets every optional condition begin with " and" whatever
            // precedes it.
            stat = getConnection()
                    .prepareStatement("SELECT count(*) from " + generateFromClause() + " where 1=1"
                            + generateJoinCriteria() + ((deptId == 0) ? "" : " and appointment.dept_id = ?")
                            + ((pid == 0) ? "" : " and appointment.pid = ?") + generateLimitCriteria());

            if (deptId != 0) {
                stat.setInt(webapp_keySeq++, deptId);
            }

            if (pid != 0) {
                stat.setInt(webapp_keySeq++, pid);
            }

            rs = stat.executeQuery();

            if (rs.next()) {
                // The total is exposed as the page attribute named var plus "Total", so var "row"
                // gives "rowTotal".
                pageContext.setAttribute(var + "Total", rs.getInt(1));
            }

            // Closing the count statement also closes its result set under JDBC rules; the index
            // is reset so the row query binds from 1 again.
            stat.close();
            webapp_keySeq = 1;
            stat = getConnection()
                    .prepareStatement("SELECT demographics.appointment.pid, demographics.appointment.dept_id from "
                            + generateFromClause() + " where 1=1" + generateJoinCriteria()
                            + ((deptId == 0) ? "" : " and appointment.dept_id = ?")
                            + ((pid == 0) ? "" : " and appointment.pid = ?") + " order by " + generateSortCriteria()
                            + generateLimitCriteria());

            if (deptId != 0) {
                stat.setInt(webapp_keySeq++, deptId);
            }

            if (pid != 0) {
                stat.setInt(webapp_keySeq++, pid);
            }

            rs = stat.executeQuery();

            // With no rows the body is skipped, though doEndTag still closes the statement and
            // result set.
            if (!rs.next()) {
                return Tag.SKIP_BODY;
            }

            // From here pid and deptId hold the current row, not the filter, so nested tags
            // calling getPid or getDeptId see this row; the filter values are already bound and
            // not needed again.
            pid = rs.getInt(1);
            deptId = rs.getInt(2);
            // rsCount is incremented before it is stored, so the first row is numbered 1.
            pageContext.setAttribute(var, ++rsCount);

            return Tag.EVAL_BODY_INCLUDE;
        } catch (SQLException e) {
            // On failure, the fields and the connection are released here before the exception
            // leaves the tag.
            log.error("JDBC error generating Appointment iterator: " + stat, e);
            clearServiceState();
            freeConnection();
            throw new JspTagException("Error: JDBC error generating Appointment iterator: " + stat);
        }
    }

    /***
     * SQL from clause generator
     */
    private String generateFromClause() {
        // Tables are joined by comma, so each table added here needs its matching condition in
        // generateJoinCriteria, or the query yields a cross product.
        StringBuffer theBuffer = new StringBuffer("demographics.appointment");

        if (useDepartment) {
            theBuffer.append(", demographics.department");
        }

        if (usePerson) {
            theBuffer.append(", demographics.person");
        }

        return theBuffer.toString();
    }

    /***
     * SQL join criteria generator
     */
    private String generateJoinCriteria() {
        // Each condition begins with " and" so it can follow where 1=1; the result is empty when
        // neither flag is set.
        StringBuffer theBuffer = new StringBuffer();

        if (useDepartment) {
            theBuffer.append(" and department.dept_id = appointment.dept_id");
        }

        if (usePerson) {
            theBuffer.append(" and person.pid = appointment.pid");
        }

        return theBuffer.toString();
    }

    /***
     * Sort Criteria generator
     */
    private String generateSortCriteria() {
        // A sort string set through the attribute goes into the order by clause as given;
        // otherwise rows are ordered by pid, then dept_id.
        if (sortCriteria != null) {
            return sortCriteria;
        }

        return "pid,dept_id";
    }

    /***
     * Limit Criteria generator
     */
    private String generateLimitCriteria() {
        // Only a positive limit adds a clause, so 10 gives " limit 10" and 0 or below leaves the
        // query unlimited; the clause is appended to the count query as well.
        if (limitCriteria > 0) {
            return " limit " + limitCriteria;
        }

        return "";
    }

    /**
     * Method doAfterBody.
     * @return int
     * @throws JspTagException
     */
    public int doAfterBody() throws JspTagException {
        try {
            // Advances the result set kept by doStartTag; when no row remains the loop ends,
            // otherwise the next row's values and number are loaded before the body runs again.
            if (!rs.next()) {
                return Tag.SKIP_BODY;
            }

            pid = rs.getInt(1);
            deptId = rs.getInt(2);
            pageContext.setAttribute(var, ++rsCount);

            return IterationTag.EVAL_BODY_AGAIN;
        } catch (SQLException e) {
            log.error("JDBC error iterating across Appointment", e);
            clearServiceState();
            freeConnection();
            throw new JspTagException("Error: JDBC error iterating across Appointment");
        }
    }

    /**
     * Method doEndTag.
     * @throws JspTagException
     * @throws JspException
     */
    @Override
    public int doEndTag() throws JspTagException, JspException {
        try {
            // The result set is closed before its statement, and the finally block clears state
            // and frees the connection even when a close fails.
            rs.close();
            stat.close();
        } catch (SQLException e) {
            log.error("JDBC error ending Appointment iterator", e);
            throw new JspTagException("Error: JDBC error ending Appointment iterator");
        } finally {
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    /**
     * Method clearServiceState.
     */
    private void clearServiceState() {
        // Resets per-use state so a reused instance starts empty; limitCriteria, useDepartment and
        // usePerson keep the values set through their attributes.
        pid = 0;
        deptId = 0;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        rs = null;
        stat = null;
        sortCriteria = null;
        var = null;
        rsCount = 0;
    }

    /**
     * Returns the sortCriteria.
     * @return String
     */
    public String getSortCriteria() {
        return sortCriteria;
    }

    /**
     * Sets the sortCriteria.
     * @param sortCriteria The sortCriteria to set
     */
    public void setSortCriteria(String sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    /**
     * Returns the limitCriteria.
     * @return int
     */
    public int getLimitCriteria() {
        return limitCriteria;
    }

    /**
     * Sets the limitCriteria.
     * @param limitCriteria The limitCriteria to set
     */
    public void setLimitCriteria(int limitCriteria) {
        this.limitCriteria = limitCriteria;
    }

    /**
     * Returns the var.
     * @return String
     */
    public String getVar() {
        return var;
    }

    /**
     * Sets the var.
     * @param var The var to set
     */
    public void setVar(String var) {
        this.var = var;
    }

    /**
     * Returns the useDepartment.
     * @return boolean
     */
    public boolean getUseDepartment() {
        return useDepartment;
    }

    /**
     * Sets the useDepartment.
     * @param useDepartment The useDepartment to set
     */
    public void setUseDepartment(boolean useDepartment) {
        this.useDepartment = useDepartment;
    }

    /**
     * Returns the usePerson.
     * @return boolean
     */
    public boolean getUsePerson() {
        return usePerson;
    }

    /**
     * Sets the usePerson.
     * @param usePerson The usePerson to set
     */
    public void setUsePerson(boolean usePerson) {
        this.usePerson = usePerson;
    }

    /**
     * Returns the deptId.
     * @return int
     */
    public int getDeptId() {
        // During iteration this returns the current row's dept_id, because doStartTag and
        // doAfterBody overwrite the field.
        return deptId;
    }

    /**
     * Sets the deptId.
     * @param deptId The deptId to set
     */
    public void setDeptId(int deptId) {
        // The value acts as the dept_id filter only when no enclosing Department tag replaces it
        // in doStartTag.
        this.deptId = deptId;
    }
    
    public int getActualDeptId() {
        // Returns the same field as getDeptId.
        return deptId;
    }
        
    /**
     * Returns the pid.
     * @return int
     */
    public int getPid() {
        // During iteration this returns the current row's pid, because doStartTag and doAfterBody
        // overwrite the field.
        return pid;
    }

    /**
     * Sets the pid.
     * @param pid The pid to set
     */
    public void setPid(int pid) {
        // The value acts as the pid filter only when no enclosing Person tag replaces it in
        // doStartTag.
        this.pid = pid;
    }

    public int getActualPid() {
        return pid;
    }
    
}
