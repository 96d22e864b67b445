/*
 * Backs a JSP tag that binds one department row to the page for the length of its body. doStartTag
 * works out the department id and its values from an enclosing College or DepartmentIterator tag,
 * or from attributes already set. It then loads the row, or inserts it when it is absent. It
 * exposes the tag through a thread-local and a page attribute for nested tags and static tag
 * functions. doEndTag restores the page attribute and, only if a setter changed a field, writes
 * the fields back with an update. It then resets the handler for reuse.
 */
package edu.cyroza.demographics.department;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.college.College;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Department extends DemographicsTagLibTagSupport {

    /**
     * One slot per request thread; the static *Value() functions read the innermost open
     * Department tag from here, so it must be set before the body runs and removed when the tag
     * ends.
     */
    static ThreadLocal<Department> currentInstance = new ThreadLocal<Department>();

    /**
     * Set by every setter; it makes the plain getters return "" and makes doEndTag issue the
     * update, so a tag whose values came only from the database is never written back.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(Department.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    int deptId = 0;
    String name = null;
    String abbreviation = null;
    String acronym = null;
    private String var = null;
    /**
     * Holds whatever Department object was already published under tag_department when this tag
     * started, so doEndTag can put it back for an enclosing tag.
     */
    private Department cachedDepartment = null;


    public int doStartTag() throws JspException {
        // Registered before any database work, so even body expressions that run after a failed
        // lookup cannot see a stale instance from an earlier tag on this thread.
        currentInstance.set(this);

        try {
            // An enclosing College supplies abbreviation and acronym, which then take precedence
            // over the row's stored values because the load below only fills null fields.
            College theCollege = (College) findAncestorWithClass(this,
                    College.class);
            if (theCollege != null) {
                parentEntities.addElement(theCollege);
            }

            if (theCollege != null) {

                abbreviation = theCollege.getAbbreviation();
                acronym = theCollege.getAcronym();
            }

            // Inside a DepartmentIterator the current row's id overrides any deptId given as an
            // attribute.
            DepartmentIterator theDepartmentIterator = (DepartmentIterator) findAncestorWithClass(this,
                    DepartmentIterator.class);
            if (theDepartmentIterator != null) {
                deptId = theDepartmentIterator.getDeptId();
            }

            // Only a standalone tag with no deptId attribute creates a new row outright; for
            // example, deptId=7 with no ancestors skips this branch and loads row 7 instead.
            if (theDepartmentIterator == null && theCollege == null && deptId == 0) {
                // create from scratch
                deptId = Sequence.generateID();

                insertEntity();

            } else {


                boolean found = false;
                // Loads the stored values; fields already non-null from attributes or the College
                // are left as they are, so explicit values win over the database.
                PreparedStatement stmt = getConnection().prepareStatement("select name,abbreviation,acronym from demographics.department where dept_id = ?");
                stmt.setInt(1, deptId);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {

                    // if the values were already initialized, do not override them

                    if (name == null) {

                        name = rs.getString(1);
                    }

                    if (abbreviation == null) {

                        abbreviation = rs.getString(2);
                    }


                    if (acronym == null) {

                        acronym = rs.getString(3);
                    }

                    found = true;
                }

                stmt.close();
                // No matching row means the department is created with the values gathered so far;
                // if deptId is still 0 here (a College parent but no id), insertEntity draws a
                // fresh id first.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving deptId " + deptId, e);
            throw new JspTagException("Error: JDBC error retrieving deptId "
                    + deptId);
        } finally {
            // The connection is released on both success and failure; insertEntity also frees it
            // in its own finally.
            freeConnection();
        }

        // Saving the previous tag_department value lets nested Department tags stack: the inner
        // one shadows the outer until doEndTag restores it.
        Department currentDepartment = (Department) pageContext.getAttribute("tag_department");
        if (currentDepartment != null) {
            cachedDepartment = currentDepartment;
        }

        currentDepartment = this;

        pageContext.setAttribute(var == null ? "tag_department" : var, currentDepartment);

        // The body is evaluated directly into the page output, with no buffering.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // Cleared first so the thread-local is dropped even if the update below fails.
        currentInstance.remove();

        // Restores the outer Department when one was shadowed, otherwise removes the attribute, so
        // nothing from this tag outlives its body.
        if (cachedDepartment != null) {
            pageContext.setAttribute(var == null ? "tag_department" : var, cachedDepartment);
            cachedDepartment = null;
        } else {
            pageContext.removeAttribute(var == null ? "tag_department" : var);
            cachedDepartment = null;
        }
        try {
            // update the database only if we have modified field values
            if (commitNeeded) {

                // All three columns are rewritten from the current fields, including values that
                // were only loaded and never set.
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.department set name = ?, abbreviation = ?, acronym = ? where dept_id = ?");


                stmt.setString(1, name);
                stmt.setString(2, abbreviation);
                stmt.setString(3, acronym);
                stmt.setInt(4, deptId);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // Handlers may be reused by the container, so every field is reset even when the
            // update throws.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    /**
     * Inserts the department using the current fields, drawing a new id from Sequence when deptId
     * is 0. Doing this lets a page create a department without an iterator or a pre-existing row.
     */
    public void insertEntity() throws JspException {

        // This is useful when you need to create an entity without an Iterator
        // retrieving it.
        try {
            if (deptId == 0) {
                deptId = Sequence.generateID();
                log.debug("generating new Department " + deptId);
            }

            // Null fields become empty strings, so the inserted row and the fields the body later
            // reads are non-null.
            if (name == null) {
                name = "";
            }
            if (abbreviation == null) {
                abbreviation = "";
            }
            if (acronym == null) {
                acronym = "";
            }
            PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.department(dept_id,name,abbreviation,acronym) values (?,?,?,?)");
            stmt.setInt(1, deptId);
            stmt.setString(2, name);

            if (abbreviation == null) {

                stmt.setNull(3, Types.INTEGER);
            } else {

                stmt.setString(3, abbreviation);
            }

            if (acronym == null) {

                stmt.setNull(4, Types.INTEGER);
            } else {

                stmt.setString(4, acronym);
            }

            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            freeConnection();
        }
    }

    public int getDeptId() {
        return deptId;
    }

    public void setDeptId(int deptId) {
        this.deptId = deptId;
    }

    public int getActualDeptId() {
        return deptId;
    }

    public String getName() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return name;
        }
    }

    public void setName(String name) {

        this.name = name;
        commitNeeded = true;
    }

    /**
     * Returns the field even after a setter has run, unlike getName, which returns "" once
     * commitNeeded is set.
     */
    public String getActualName() {

        return name;
    }

    public String getAbbreviation() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return abbreviation;
        }
    }

    public void setAbbreviation(String abbreviation) {

        this.abbreviation = abbreviation;
        commitNeeded = true;
    }

    public String getActualAbbreviation() {

        return abbreviation;
    }

    public String getAcronym() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return acronym;
        }
    }

    public void setAcronym(String acronym) {

        this.acronym = acronym;
        commitNeeded = true;
    }

    public String getActualAcronym() {

        return acronym;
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
     * Tag-library functions: with no open Department tag on this thread, get() yields null, and
     * the resulting exception is rethrown as a JspTagException.
     */
    public static Integer deptIdValue() throws JspException {

        try {
            return currentInstance.get().getDeptId();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function deptIdValue()");
        }
    }

    public static String nameValue() throws JspException {

        try {
            return currentInstance.get().getName();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function nameValue()");
        }
    }

    public static String abbreviationValue() throws JspException {

        try {
            return currentInstance.get().getAbbreviation();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function abbreviationValue()");
        }
    }

    public static String acronymValue() throws JspException {

        try {
            return currentInstance.get().getAcronym();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function acronymValue()");
        }
    }

    /**
     * Puts the handler back to its freshly constructed state so the next use starts with no
     * deptId, values, var or pending commit.
     */
    private void clearServiceState() {
        deptId = 0;
        name = null;
        abbreviation = null;
        acronym = null;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
