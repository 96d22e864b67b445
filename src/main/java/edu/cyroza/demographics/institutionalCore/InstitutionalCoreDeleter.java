/*
 * JSP tag that deletes rows from demographics.institutional_core when it starts, then skips its
 * body. Its filter values come from its own attributes, overridden by any enclosing Institution or
 * Core tag. A value left null, or a core id of 0, is left out of the WHERE clause. doEndTag clears
 * every field so a reused handler starts empty.
 */
package edu.cyroza.demographics.institutionalCore;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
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

/**
 *  This tag may be placed anywhere within the scope of an Institution or Core tag.
 */
public class InstitutionalCoreDeleter extends DemographicsTagLibBodyTagSupport {
    // Tag parameters
    String acronym = null;
    /**
     * Zero means no core id filter, so a core whose id is 0 can never be targeted.
     */
    int coreId = 0;
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();    
    private static final Log log = LogFactory.getLog(InstitutionalCoreDeleter.class);
    // Tag service method data(used to assist other service methods)
    ResultSet rs = null;
    String var = null;
    int rsCount = 0;
    public InstitutionalCoreDeleter() { }
    /**
     * Ancestors are read before the query is built, so their values replace any attribute values
     * set on this tag.
     */
    public int doStartTag() throws JspException {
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
        try {
            PreparedStatement stat;
            int webapp_keySeq = 1;
            // With acronym "X" and coreId 5, the query becomes 1=1 plus an acronym clause and a
            // core_id clause. With neither set, only 1=1 remains and the statement matches every
            // row.
            String query = "DELETE from demographics.institutional_core where 1=1"
                    + (acronym==null ? "" : " and acronym = ? ")
                    + (coreId==0 ? "" : " and core_id = ? ")
            ;
            stat = getConnection().prepareStatement(query);
            // Parameters are bound in the same order the clauses were appended, with webapp_keySeq
            // tracking the next placeholder index.
            if(acronym!=null) stat.setString(webapp_keySeq++, acronym);
            if(coreId!=0) stat.setInt(webapp_keySeq++, coreId);
            stat.execute();
            webapp_keySeq = 1;
        } catch (SQLException e) {
            log.error("JDBC error generating InstitutionalCore deleter", e);
            // Fields are cleared before throwing, because doEndTag may not run once doStartTag has
            // failed.
            clearServiceState();
            throw new JspTagException("Error: "+"JDBC error generating InstitutionalCore deleter");
        }
        finally {
            freeConnection();
        }
        return SKIP_BODY;
    }
    /**
     * Resets the filter values here because they would otherwise carry over to the next use of a
     * pooled handler.
     */
    public int doEndTag() throws JspException {
        clearServiceState();
        return super.doEndTag();
    }
    private void clearServiceState() {
        acronym = null;
        coreId = 0;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        rs = null;
        var = null;
        rsCount = 0;
    }
    public String getVar()
    {
        return var;
    }
    public void setVar(String var)
    {
        this.var = var;
    }
    public String getAcronym() { return acronym; }
    public void setAcronym(String acronym) { this.acronym = acronym; }
    public String getActualAcronym() { return acronym; }
    public int getCoreId() { return coreId; }
    public void setCoreId(int coreId) { this.coreId = coreId; }
    public int getActualCoreId() { return coreId; }
}
