/*
 * Binds a JSP tag to one row of demographics.core, keyed by an int coreId where 0 means no key.
 * doStartTag either inserts a new row under an id from Sequence.generateID, or loads name and
 * description for the given id and inserts that id when no row matches. The handler is published
 * in the page context and in a thread-local read by the static coreIdValue, nameValue and
 * descriptionValue functions. Calling either setter marks the tag dirty. doEndTag then writes both
 * columns back, restores the core published earlier and resets the handler.
 */
package edu.cyroza.demographics.core;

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

public class Core extends DemographicsTagLibTagSupport {

    /**
     * doStartTag sets this and doEndTag removes it, so the static value functions reach only the
     * core tag open on this thread.
     */
    static ThreadLocal<Core> currentInstance = new ThreadLocal<Core>();

    /**
     * setName and setDescription both set this, and one dirty field triggers an update of both
     * columns.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(Core.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    int coreId = 0;
    String name = null;
    String description = null;
    private String var = null;
    /**
     * Holds the core found under "tag_core" at start, which doEndTag puts back.
     */
    private Core cachedCore = null;


    public int doStartTag() throws JspException {
        currentInstance.set(this);

        try {
            // Example: with no coreId attribute, an id is generated and a row with "" name and ""
            // description is inserted before the body runs.
            if (coreId == 0) {
                // create from scratch
                coreId = Sequence.generateID();

                insertEntity();

            } else {


                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select name,description from demographics.core where core_id = ?");
                stmt.setInt(1, coreId);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {

                    // if the values were already initialized, do not override them

                    if (name == null) {

                        name = rs.getString(1);
                    }

                    // Each column is filled independently, so an attribute given for one field
                    // still lets the other load from the row.
                    if (description == null) {

                        description = rs.getString(2);
                    }

                    found = true;
                }

                stmt.close();
                // An explicit id with no row is inserted under that id, with the given values or
                // empty strings.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving coreId " + coreId, e);
            throw new JspTagException("Error: JDBC error retrieving coreId "
                    + coreId);
        } finally {
            freeConnection();
        }

        // Keeps the outer core from "tag_core" so a nested core tag restores it in doEndTag.
        Core currentCore = (Core) pageContext.getAttribute("tag_core");
        if (currentCore != null) {
            cachedCore = currentCore;
        }

        currentCore = this;

        pageContext.setAttribute(var == null ? "tag_core" : var, currentCore);

        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // Removed before the update, so the static functions stop seeing this handler even if the
        // write fails.
        currentInstance.remove();

        if (cachedCore != null) {
            pageContext.setAttribute(var == null ? "tag_core" : var, cachedCore);
            cachedCore = null;
        } else {
            pageContext.removeAttribute(var == null ? "tag_core" : var);
            cachedCore = null;
        }
        try {
            // update the database only if we have modified field values
            if (commitNeeded) {

                // Both columns are written even if only one setter ran. The other column holds the
                // value loaded in doStartTag, so setting only the description rewrites the stored
                // name unchanged.
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.core set name = ?, description = ? where core_id = ?");


                stmt.setString(1, name);
                stmt.setString(2, description);
                stmt.setInt(3, coreId);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // Resets the fields before the connection is released, so a reused handler has no
            // pending commit.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    public void insertEntity() throws JspException {

        // This is useful when you need to create an entity without an Iterator
        // retrieving it.
        try {
            // This guard lets insertEntity run on its own, without doStartTag having assigned an
            // id.
            if (coreId == 0) {
                coreId = Sequence.generateID();
                log.debug("generating new Core " + coreId);
            }

            // Missing values go in as "" rather than NULL.
            if (name == null) {
                name = "";
            }
            if (description == null) {
                description = "";
            }
            PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.core(core_id,name,description) values (?,?,?)");
            stmt.setInt(1, coreId);
            stmt.setString(2, name);
            stmt.setString(3, description);

            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            freeConnection();
        }
    }

    public int getCoreId() {
        return coreId;
    }

    public void setCoreId(int coreId) {
        this.coreId = coreId;
    }

    /**
     * While commitNeeded is true, nameValue() and descriptionValue() both return "", even for a
     * field that was not set.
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

    public String getDescription() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return description;
        }
    }

    public void setDescription(String description) {

        this.description = description;
        commitNeeded = true;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    /**
     * The int id is autoboxed; with no open core tag on this thread, the null lookup is turned
     * into a JspTagException.
     */
    public static Integer coreIdValue() throws JspException {

        try {
            return currentInstance.get().getCoreId();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function coreIdValue()");
        }
    }

    public static String nameValue() throws JspException {

        try {
            return currentInstance.get().getName();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function nameValue()");
        }
    }

    public static String descriptionValue() throws JspException {

        try {
            return currentInstance.get().getDescription();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function descriptionValue()");
        }
    }

    /**
     * Setting coreId back to 0 makes the handler's next use generate a fresh id unless an id
     * attribute is given.
     */
    private void clearServiceState() {
        coreId = 0;
        name = null;
        description = null;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
