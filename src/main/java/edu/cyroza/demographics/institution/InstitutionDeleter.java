package edu.cyroza.demographics.institution;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Instance level tag to delete this entity.  The condition for the delete are given by the properties.  If a property is null, it is not included in the delete condition.  This may result in the deletion of multiple entities.
 */
public class InstitutionDeleter extends DemographicsTagLibBodyTagSupport {
    // Tag parameters
    String acronym = null;
    String name = null;
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();    
    private static final Log log = LogFactory.getLog(InstitutionDeleter.class);
    // Tag service method data(used to assist other service methods)
    ResultSet rs = null;
    String var = null;
    int rsCount = 0;
    public InstitutionDeleter() { }
    public int doStartTag() throws JspException {
        try {
            PreparedStatement stat;
            int webapp_keySeq = 1;
            // "where 1=1" lets each optional condition be appended as " and ..." without tracking
            // which one comes first. With acronym null no condition is added, and the statement
            // matches every row of the table.
            String query = "DELETE from demographics.institution where 1=1"
                    + (acronym==null ? "" : " and acronym = ? ")
            ;
            stat = getConnection().prepareStatement(query);
            // webapp_keySeq follows the placeholders in the order the conditions were appended;
            // bindings must keep that order.
            if(acronym!=null) stat.setString(webapp_keySeq++, acronym);
            stat.execute();
            webapp_keySeq = 1;
        } catch (SQLException e) {
            log.error("JDBC error generating Institution deleter", e);
            // Cleared here as well, because doEndTag is not reached when doStartTag throws.
            clearServiceState();
            throw new JspTagException("Error: "+"JDBC error generating Institution deleter");
        }
        finally {
            // Runs on success and on failure, so the connection is released even when the delete
            // throws.
            freeConnection();
        }
        return SKIP_BODY;
    }
    public int doEndTag() throws JspException {
        // Reset so a pooled, reused handler does not carry the previous acronym into the next
        // delete.
        clearServiceState();
        return super.doEndTag();
    }
    private void clearServiceState() {
        acronym = null;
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
}
