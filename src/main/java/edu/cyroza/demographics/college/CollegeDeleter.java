/*
 * Tag that deletes college rows as soon as it starts, using whichever of abbreviation and acronym
 * are set as equality filters, and never evaluates its body. An enclosing Institution supplies the
 * acronym. doEndTag and the error path reset the fields so a reused handler starts empty.
 */
package edu.cyroza.demographics.college;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.institution.Institution;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegeDeleter extends DemographicsTagLibBodyTagSupport
{
    // defined data columns
    String abbreviation = null;
    String acronym = null;
    String name = null;
    // end defined data columns

    // parent entity stack
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    // Logging support
    private static final Log log = LogFactory.getLog(CollegeDeleter.class);
    // DB support
    ResultSet rs = null;
    // variable exposure
    String var = null;
    int rsCount = 0;

    public int doStartTag() throws javax.servlet.jsp.JspException
    {

        // The Institution's acronym replaces any acronym given through setAcronym, since
        // attributes are set before doStartTag runs.
        Institution theInstitution = (Institution)
                                     findAncestorWithClass(this, Institution.class);
        if (theInstitution != null)
            parentEntities.addElement(theInstitution);
        if (theInstitution != null)
            acronym = theInstitution.getAcronym();

        // The WHERE clause starts with 1=1 so each optional filter can be appended as " and ...";
        // with neither key set it stays 1=1 and the delete matches every row of the table.
        int webapp_keySeq = 1;

        // Generate a delete


        try (PreparedStatement stat = getConnection().prepareStatement(
                       "DELETE from demographics.college " +
                       "where 1=1" +
                       (abbreviation==null ? "": " and abbreviation = ? ") +
                       (acronym==null ? "": " and acronym = ? ")
                   ))
        {
            // Placeholders are filled in the order the filters were appended, webapp_keySeq giving
            // the next index: with both keys set, abbreviation binds to 1 and acronym to 2; with
            // only acronym set, acronym binds to 1.
            webapp_keySeq=1;
            if (abbreviation != null)
                stat.setString(webapp_keySeq++,abbreviation);
            if (acronym != null)
                stat.setString(webapp_keySeq++,acronym);
            stat.execute();
            webapp_keySeq=1;
        }
        catch(SQLException e)
        {
            log.error("JDBC error generating College deleter", e);
            // State is cleared before throwing so the next use of this handler does not inherit
            // the failed keys.
            clearServiceState();
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error generating College deleter");
        }
        finally
        {
            freeConnection();
        }
        // SKIP_BODY because the delete is the whole effect of this tag.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws javax.servlet.jsp.JspException
    {
        clearServiceState();
        return super.doEndTag();
    }

    /**
     * Resets the keys, parent stack, var and counter; name takes no part in the delete and is left
     * unchanged.
     */
    private void clearServiceState()
    {
        abbreviation = null;
        acronym = null;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        rs = null;
        var = null;
        rsCount = 0;
    }
    // variable exporter
    public String getVar()
    {
        return var;
    }
    public void setVar(String var)
    {
        this.var = var;
    }


    public String getAbbreviation()
    {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation)
    {
        this.abbreviation = abbreviation;

    }

    public String getActualAbbreviation()
    {
        return abbreviation;
    }

    public String getAcronym()
    {
        return acronym;
    }

    public void setAcronym(String acronym)
    {
        this.acronym = acronym;

    }

    public String getActualAcronym()
    {
        return acronym;
    }

}
