/*
 * Binds a JSP tag to one row of demographics.center, keyed by an int centerId where 0 means no key
 * was given. doStartTag either creates a new row with an id from Sequence.generateID, or loads the
 * name for an existing id and inserts that id when no row matches. While the tag is open, the
 * handler is published in the page context and in a thread-local read by the static centerIdValue
 * and nameValue functions. doEndTag writes the name back if setName was called, restores the
 * center published earlier and resets the handler.
 */
package edu.cyroza.demographics.center;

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

public class Center extends DemographicsTagLibTagSupport {

    /**
     * doStartTag sets this and doEndTag removes it; the static value functions read the open
     * center tag only through it.
     */
    static ThreadLocal<Center> currentInstance = new ThreadLocal<Center>();

    /**
     * Only setName sets this, and it decides whether doEndTag writes the name.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(Center.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    /**
     * 0 serves as the no-key value, so a stored center must have a non-zero id to be loaded rather
     * than recreated.
     */
    int centerId = 0;
    String name = null;
    private String var = null;
    /**
     * Holds the center found under "tag_center" at start, which doEndTag puts back.
     */
    private Center cachedCenter = null;


    public int doStartTag() throws JspException {
        currentInstance.set(this);

        try {
            // Example: a tag with no centerId attribute gets a generated id, say 42, and the row
            // (42, "") is inserted before the body runs.
            if (centerId == 0) {
                // create from scratch
                centerId = Sequence.generateID();

                insertEntity();

            } else {


                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select name from demographics.center where center_id = ?");
                stmt.setInt(1, centerId);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {

                    // if the values were already initialized, do not override them

                    if (name == null) {

                        // This is set only when no name attribute was given, so an attribute value
                        // overrides the stored one and doEndTag later writes it back.
                        name = rs.getString(1);
                    }

                    found = true;
                }

                stmt.close();
                // An explicit id with no row is inserted under that same id; insertEntity
                // generates an id only when centerId is 0.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving centerId " + centerId, e);
            throw new JspTagException("Error: JDBC error retrieving centerId "
                    + centerId);
        } finally {
            // The connection is released whether or not the lookup succeeded.
            freeConnection();
        }

        // Keeps the outer center from "tag_center" so a nested center tag restores it in doEndTag.
        Center currentCenter = (Center) pageContext.getAttribute("tag_center");
        if (currentCenter != null) {
            cachedCenter = currentCenter;
        }

        currentCenter = this;

        pageContext.setAttribute(var == null ? "tag_center" : var, currentCenter);

        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // Removed before the update, so the static functions do not see this handler even if the
        // write fails.
        currentInstance.remove();

        if (cachedCenter != null) {
            pageContext.setAttribute(var == null ? "tag_center" : var, cachedCenter);
            cachedCenter = null;
        } else {
            pageContext.removeAttribute(var == null ? "tag_center" : var);
            cachedCenter = null;
        }
        try {
            // update the database only if we have modified field values
            if (commitNeeded) {

                // Only the name column is updated; centerId is the key and keeps the value that
                // was read or generated.
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.center set name = ? where center_id = ?");


                stmt.setString(1, name);
                stmt.setInt(2, centerId);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // Resetting centerId to 0 makes a reused handler without an id attribute create a new
            // row instead of reusing the last id.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    public void insertEntity() throws JspException {

        // This is useful when you need to create an entity without an Iterator
        // retrieving it.
        try {
            // This guard lets insertEntity be called on its own, without a prior doStartTag having
            // set the id.
            if (centerId == 0) {
                centerId = Sequence.generateID();
                log.debug("generating new Center " + centerId);
            }

            // A missing name is stored as "" rather than NULL.
            if (name == null) {
                name = "";
            }
            PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.center(center_id,name) values (?,?)");
            stmt.setInt(1, centerId);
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

    public int getCenterId() {
        return centerId;
    }

    public void setCenterId(int centerId) {
        this.centerId = centerId;
    }

    /**
     * While commitNeeded is true, nameValue() returns "" rather than the value that was just set.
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
     * The int id is autoboxed to Integer; with no open center tag, the NullPointerException is
     * turned into a JspTagException.
     */
    public static Integer centerIdValue() throws JspException {

        try {
            return currentInstance.get().getCenterId();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function centerIdValue()");
        }
    }

    public static String nameValue() throws JspException {

        try {
            return currentInstance.get().getName();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function nameValue()");
        }
    }

    private void clearServiceState() {
        centerId = 0;
        name = null;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
