/*
 * JSP body tag that ensures a row linking an institution acronym to a core id exists in
 * demographics.institutional_core, inserting one if absent. It takes its key from enclosing
 * Institution, Core or InstitutionalCoreIterator tags, or from its own attributes, and queries or
 * inserts according to which of these are present. While its body runs, it is published in the
 * page context and in a per-thread slot, so nested tags and the static value functions can reach
 * it. doEndTag undoes both, restoring any outer instance stored under the same name, and resets
 * all fields for the next use.
 */
package edu.cyroza.demographics.institutionalCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.institution.Institution;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstitutionalCore extends DemographicsTagLibTagSupport {

    /**
     * Set in doStartTag and removed in doEndTag. acronymValue and coreIdValue read it, so they
     * work only between those two calls on the same thread.
     */
    static ThreadLocal<InstitutionalCore> currentInstance = new ThreadLocal<InstitutionalCore>();

    // Tag properties

    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(InstitutionalCore.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    String acronym = null;

    /**
     * Zero stands for no core id; the Institution-only branch fills it only while it is still 0.
     */
    int coreId = 0;

    private String var = null;

    /**
     * Holds whatever was already stored under the page attribute name, so an outer instance can be
     * restored when this tag ends.
     */
    private InstitutionalCore cachedInstitutionalCore = null;
    public InstitutionalCore() { }

    public int doStartTag() throws JspException {
        currentInstance.set(this);
        try {
            Institution theInstitution = (Institution)findAncestorWithClass(this, Institution.class);
            if(theInstitution != null) parentEntities.addElement(theInstitution);
            Core theCore = (Core)findAncestorWithClass(this, Core.class);
            if(theCore != null) parentEntities.addElement(theCore);

            if(theInstitution != null) {
                acronym = theInstitution.getAcronym();
            }

            if(theCore != null) {
                coreId = theCore.getCoreId();
            }

            // An enclosing iterator overrides both values taken from Institution or Core
            // ancestors, and it sends control to the final branch.
            InstitutionalCoreIterator theInstitutionalCoreIterator = (InstitutionalCoreIterator)findAncestorWithClass(this, InstitutionalCoreIterator.class);
            if(theInstitutionalCoreIterator != null) {
                acronym = theInstitutionalCoreIterator.getAcronym();
                coreId = theInstitutionalCoreIterator.getCoreId();
            }

            // No ancestors and no acronym attribute: a row is inserted with a null acronym and the
            // current coreId, which is 0 unless setCoreId supplied one.
            if(theInstitutionalCoreIterator == null && theInstitution==null && theCore==null && acronym == null) {
                acronym = null;
                insertEntity();
            } else if(theInstitutionalCoreIterator == null && theInstitution!=null && theCore==null) {
                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select core_id from demographics.institutional_core where acronym = ?");
                stmt.setString(1, acronym);
                ResultSet rs = stmt.executeQuery();
                while(rs.next()) {
                    if(coreId == 0)
                        coreId = rs.getInt(1);
                    found = true;
                }
                stmt.close();
                if(!found) {
                    insertEntity();
                }
            } else if(theInstitutionalCoreIterator == null && theInstitution==null && theCore!=null) {
                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select acronym from demographics.institutional_core where core_id = ?");
                stmt.setInt(1, coreId);
                ResultSet rs = stmt.executeQuery();
                while(rs.next()) {
                    if(acronym==null)
                        acronym = rs.getString(1);
                    found = true;
                }
                stmt.close();
                if(!found) {
                    insertEntity();
                }
            } else {
                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement(
                        "select 1 from demographics.institutional_core where acronym = ? and core_id = ?");
                stmt.setString(1, acronym);
                stmt.setInt(2, coreId);
                ResultSet rs = stmt.executeQuery();
                while(rs.next()) {
                    found = true;
                }
                stmt.close();
                if(!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving acronym " + acronym, e);
            throw new JspTagException("Error: "+"JDBC error retrieving acronym " + acronym);
        }
        finally {
            freeConnection();
        }
        // Saves the previous holder of the attribute before overwriting it. The lookup always uses
        // the default key, even when var names another key.
        InstitutionalCore currentInstitutionalCore = (InstitutionalCore)pageContext.getAttribute("tag_institutionalCore");
        if(currentInstitutionalCore != null) cachedInstitutionalCore = currentInstitutionalCore;
        currentInstitutionalCore = this;
        pageContext.setAttribute(var==null? "tag_institutionalCore":var, currentInstitutionalCore);
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Page attributes are restored first because clearServiceState, run in the finally block, sets
     * var to null. Reversing these steps would restore or remove the wrong attribute key.
     */
    public int doEndTag() throws JspException {
        currentInstance.remove();
        if(cachedInstitutionalCore != null) {
            pageContext.setAttribute(var==null? "tag_institutionalCore":var, cachedInstitutionalCore);
            cachedInstitutionalCore = null;
        } else {
            pageContext.removeAttribute(var==null? "tag_institutionalCore":var);
            cachedInstitutionalCore = null;
        }
        try {
            if(commitNeeded) {

                PreparedStatement stmt = getConnection().prepareStatement(
                        "update demographics.institutional_core set where acronym = ? and core_id = ?");
                stmt.setString(1, acronym);
                stmt.setInt(2, coreId);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: "+"IOException while writing to the user");
        }
        finally
        {
            // Resetting fields matters because the container may reuse this handler instance for a
            // later tag.
            clearServiceState();
            freeConnection();
        }
        return super.doEndTag();
    }

    /**
     * Inserts the current acronym and coreId as a new row. It frees the connection itself, so the
     * caller's finally block frees it again.
     */
    public void insertEntity() throws JspException {

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                        "insert into demographics.institutional_core(acronym,core_id) values (?,?)"
            );
            stmt.setString(1, acronym);
            stmt.setInt(2, coreId);
            stmt.executeUpdate();
            stmt.close();
            
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: "+"IOException while writing to the user");
        }
        finally
        {
              freeConnection();
        }
    }

    /**
     * While commitNeeded is set, callers get an empty string instead of the stored acronym;
     * getActualAcronym bypasses this.
     */
    public String getAcronym() { 
        if(commitNeeded)
            return "";
        return acronym; }
    public void setAcronym(String acronym) { this.acronym = acronym; }
    public String getActualAcronym() { return acronym; }
    public int getCoreId() { return coreId; }
    public void setCoreId(int coreId) { this.coreId = coreId; }
    public int getActualCoreId() { return coreId; }

    public String getVar()
    {
        return var;
    }

    public void setVar(String var)
    {
        this.var = var;
    }

    public String getActualVar()
    {
        return var;
    }

    /**
     * Throws a JspTagException when no InstitutionalCore tag is open on this thread, because get()
     * returns null.
     */
    public static String acronymValue() throws JspException {
        try {
            return currentInstance.get().getAcronym();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function acronymValue()");
        }
    }

    /**
     * The int coreId is autoboxed to Integer; with no open tag, the call on null throws and is
     * wrapped.
     */
    public static Integer coreIdValue() throws JspException {
        try {
            return currentInstance.get().getCoreId();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function coreIdValue()");
        }
    }

    private void clearServiceState() {
        acronym = null;
        coreId = 0;
        newRecord = false;
        commitNeeded = false;

        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }
}
