/*
 * A JSP tag that binds one row of demographics.institution, keyed by acronym, to the page while
 * its body runs. doStartTag loads the row's name, or inserts a row when no acronym is given or
 * none matches. It then publishes this handler under a page attribute and in a per-thread slot,
 * which the static acronymValue and nameValue functions read. setName marks the handler dirty, so
 * doEndTag writes the name back only then, puts back any outer handler's attribute and clears
 * every field.
 */
package edu.cyroza.demographics.institution;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Institution extends DemographicsTagLibTagSupport {

    /**
     * Per-thread handle on the open tag. doStartTag sets it first and doEndTag removes it first,
     * so the static value functions only see a handler between those two calls.
     */
    static ThreadLocal<Institution> currentInstance = new ThreadLocal<Institution>();

    /**
     * Set only by setName. It makes doEndTag run the update and makes getName return an empty
     * string.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(Institution.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    String acronym = null;
    String name = null;
    private String var = null;
    /**
     * Holds the handler that was under the default page attribute when this tag started, so the
     * end tag can put it back when tags are nested.
     */
    private Institution cachedInstitution = null;


    public int doStartTag() throws JspException {
        currentInstance.set(this);

        try {
            // With no acronym there is nothing to look up, so a row is inserted at once.
            if (acronym == null) {
                // no key given
                acronym = null;
                insertEntity();

            } else {


                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select name from demographics.institution where acronym = ?");
                stmt.setString(1, acronym);
                ResultSet rs = stmt.executeQuery();
                // Each row fills name only while it is still null, so a name given as a tag
                // attribute, or the earliest non-null name, is kept.
                while (rs.next()) {

                    // if the values were already initialized, do not override them

                    if (name == null) {

                        name = rs.getString(1);
                    }

                    found = true;
                }

                stmt.close();
                // No row matched the acronym, so insertEntity creates one with the name given so
                // far, or an empty name.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving acronym " + acronym, e);
            throw new JspTagException("Error: JDBC error retrieving acronym "
                    + acronym);
        } finally {
            freeConnection();
        }

        // The previous handler is always read from the default key, even when var names another
        // key. It is restored under var at the end tag.
        Institution currentInstitution = (Institution) pageContext.getAttribute("tag_institution");
        if (currentInstitution != null) {
            cachedInstitution = currentInstitution;
        }

        currentInstitution = this;

        pageContext.setAttribute(var == null ? "tag_institution" : var, currentInstitution);

        // EVAL_BODY_INCLUDE lets the body run, and calls to nameValue() or acronymValue() in the
        // body see this handler.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // After this, value functions on this thread throw JspTagException instead of reading this
        // handler.
        currentInstance.remove();

        // The attribute is restored before the update runs, so it is put back even if the update
        // throws.
        if (cachedInstitution != null) {
            pageContext.setAttribute(var == null ? "tag_institution" : var, cachedInstitution);
            cachedInstitution = null;
        } else {
            pageContext.removeAttribute(var == null ? "tag_institution" : var);
            cachedInstitution = null;
        }
        try {
            // update the database only if we have modified field values
            if (commitNeeded) {

                // Binds the name held in the field, not the empty string that getName returns once
                // the handler is dirty.
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.institution set name = ? where acronym = ?");


                stmt.setString(1, name);
                stmt.setString(2, acronym);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // This runs in finally, so a failed update still leaves the handler empty for its next
            // use.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    /**
     * Inserts a row from the current fields. A missing name is stored as an empty string and also
     * stays in the field. The connection is released in this method's own finally.
     */
    public void insertEntity() throws JspException {

        // This is useful when you need to create an entity without an Iterator
        // retrieving it.
        try {
            if (name == null) {
                name = "";
            }
            PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.institution(acronym,name) values (?,?)");
            stmt.setString(1, acronym);
            stmt.setString(2, name);

            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            freeConnection();
        }
    }

    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    /**
     * Example: after setName("X") the field holds X for the end-tag update, but this getter
     * returns an empty string.
     */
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

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    /**
     * Reads the handler open on the current thread. With none open, get() returns null, and the
     * resulting exception is rethrown as a JspTagException.
     */
    public static String acronymValue() throws JspException {

        try {
            return currentInstance.get().getAcronym();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function acronymValue()");
        }
    }

    public static String nameValue() throws JspException {

        try {
            return currentInstance.get().getName();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function nameValue()");
        }
    }

    /**
     * Returns every field, including var, to its declared default, so each use of the handler must
     * set its attributes again.
     */
    private void clearServiceState() {
        acronym = null;
        name = null;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
