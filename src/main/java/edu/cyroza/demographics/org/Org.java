/*
 * A JSP tag that binds one row of demographics.org, keyed by an integer orgCode, to the page while
 * its body runs. doStartTag loads the name for a given code. When the code is 0 or has no row, it
 * inserts one, taking a new code from Sequence.generateID if the code is 0. The handler is
 * published under a page attribute and in a per-thread slot, which orgCodeValue and nameValue
 * read. setName marks it dirty, so doEndTag writes the name back before resetting every field.
 */
package edu.cyroza.demographics.org;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Org extends DemographicsTagLibTagSupport {

    /**
     * Per-thread handle on the open tag. It is set first in doStartTag and removed first in
     * doEndTag.
     */
    static ThreadLocal<Org> currentInstance = new ThreadLocal<Org>();

    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(Org.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    /**
     * 0 means no code was given. Both doStartTag and insertEntity replace a 0 with a generated id.
     */
    int orgCode = 0;
    String name = null;
    private String var = null;
    private Org cachedOrg = null;


    public int doStartTag() throws JspException {
        currentInstance.set(this);

        try {
            // Example: a tag with no orgCode attribute gets a fresh id here and a row with an
            // empty name.
            if (orgCode == 0) {
                // create from scratch
                orgCode = Sequence.generateID();

                insertEntity();

            } else {


                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select name from demographics.org where org_code = ?");
                stmt.setInt(1, orgCode);
                ResultSet rs = stmt.executeQuery();
                // Each row fills name only while it is still null, so a name set as a tag
                // attribute wins over the stored one. Because setName also set commitNeeded, that
                // name is written back at the end tag.
                while (rs.next()) {

                    // if the values were already initialized, do not override them

                    if (name == null) {

                        name = rs.getString(1);
                    }

                    found = true;
                }

                stmt.close();
                // A nonzero code with no row is inserted under that same code, because
                // insertEntity only generates an id when the code is 0.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving orgCode " + orgCode, e);
            throw new JspTagException("Error: JDBC error retrieving orgCode "
                    + orgCode);
        } finally {
            freeConnection();
        }

        // The previous handler is read from the default key, cached, and restored under var or the
        // default key at the end tag.
        Org currentOrg = (Org) pageContext.getAttribute("tag_org");
        if (currentOrg != null) {
            cachedOrg = currentOrg;
        }

        currentOrg = this;

        pageContext.setAttribute(var == null ? "tag_org" : var, currentOrg);

        // EVAL_BODY_INCLUDE runs the body with this handler visible to orgCodeValue() and
        // nameValue().
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // Value functions called after this point on this thread throw JspTagException.
        currentInstance.remove();

        // The attribute is restored before the update, so it is put back even when the update
        // fails.
        if (cachedOrg != null) {
            pageContext.setAttribute(var == null ? "tag_org" : var, cachedOrg);
            cachedOrg = null;
        } else {
            pageContext.removeAttribute(var == null ? "tag_org" : var);
            cachedOrg = null;
        }
        try {
            // update the database only if we have modified field values
            if (commitNeeded) {

                // The name comes from the field itself, not from getName, which returns an empty
                // string once the handler is dirty.
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.org set name = ? where org_code = ?");


                stmt.setString(1, name);
                stmt.setInt(2, orgCode);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // This runs in finally, so the handler is reset whether or not the update succeeded.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    public void insertEntity() throws JspException {

        // This is useful when you need to create an entity without an Iterator
        // retrieving it.
        try {
            // The zero check is repeated so that a direct call also gets a code. When called from
            // doStartTag, the code is already set.
            if (orgCode == 0) {
                orgCode = Sequence.generateID();
                log.debug("generating new Org " + orgCode);
            }

            // A missing name is stored as an empty string and also stays that way in the field.
            if (name == null) {
                name = "";
            }
            PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.org(org_code,name) values (?,?)");
            stmt.setInt(1, orgCode);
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

    public int getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(int orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * Example: after setName("X") the update will write X, but this getter returns an empty
     * string.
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
     * The int code is boxed to Integer. With no tag open on this thread, the exception from the
     * null handle is rethrown as JspTagException.
     */
    public static Integer orgCodeValue() throws JspException {

        try {
            return currentInstance.get().getOrgCode();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function orgCodeValue()");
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
     * Resets every field, var included, to its declared default, so the next use of the handler
     * starts with nothing left over.
     */
    private void clearServiceState() {
        orgCode = 0;
        name = null;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
