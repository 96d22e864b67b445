/*
 * Tag that repeats its body once per college row, limited to the acronym of an enclosing
 * Institution when there is one. doStartTag stores the total count under var plus "Total", opens
 * an ordered result set and loads the first row; doAfterBody advances it until rows run out. Each
 * pass exposes the current abbreviation and acronym through getters, which a nested College uses
 * as its key, plus a 1-based counter under var. doEndTag closes the statement and result set and
 * resets state; the static helpers run one-off count queries on a fresh instance's connection.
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

public class CollegeIterator extends DemographicsTagLibBodyTagSupport
{
    // defined data columns
    String abbreviation = null;
    String acronym = null;
    String name = null;
    // end defined data columns

    // parent entity stack
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    // Logging support
    private static final Log log = LogFactory.getLog(CollegeIterator.class);
    // DB support
    PreparedStatement stat = null;
    /**
     * Stay open across doStartTag, doAfterBody and doEndTag; rows are read from rs until doEndTag
     * closes both.
     */
    ResultSet rs = null;
    String sortCriteria = null;
    /**
     * Zero or below adds no limit clause.
     */
    int limitCriteria = 0;
    // variable exposure
    String var = null;
    int rsCount = 0;

    /**
     * Counts rows for one acronym and returns the number as a decimal string, for example "3"; a
     * fresh instance is created only to obtain a connection, which finally releases.
     */
    public static String collegeCountByInstitution(String acronym) throws javax.servlet.jsp.JspTagException
    {
        int count=0;
        PreparedStatement stat = null;
        CollegeIterator theIterator = new CollegeIterator();
        try
        {
            stat = theIterator.getConnection().prepareStatement(
                       "SELECT count(*) from demographics.college " +
                       "where 1=1" +
                       " and acronym = ?"
                   );

            stat.setString(1,acronym);
            ResultSet crs = stat.executeQuery();
            if (crs.next())
            {
                count = crs.getInt(1);
            }
            stat.close();
        }
        catch(SQLException e)
        {
            log.error("JDBC error generating College iterator", e);
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error generating College iterator");
        }
        finally
        {
            theIterator.freeConnection();
        }
        return count+"";
    }
    public static Boolean institutionHasCollege(String acronym) throws javax.servlet.jsp.JspTagException
    {
        // True for any count other than "0", relying on the string form produced above.
        return !collegeCountByInstitution(acronym).equals("0");
    }
    /**
     * Counts rows matching both key parts and reports whether at least one exists.
     */
    public static Boolean collegeExists(String abbreviation, String acronym) throws javax.servlet.jsp.JspTagException
    {
        int count=0;
        PreparedStatement stat = null;
        CollegeIterator theIterator = new CollegeIterator();
        try
        {
            stat = theIterator.getConnection().prepareStatement(
                       "SELECT count(*) from demographics.college " +
                       "where 1=1" +
                       " and abbreviation = ?" +
                       " and acronym = ?"
                   );
            stat.setString(1,abbreviation);
            stat.setString(2,acronym);
            ResultSet crs = stat.executeQuery();
            if (crs.next())
            {
                count = crs.getInt(1);
            }
            stat.close();
        }
        catch(SQLException e)
        {
            log.error("JDBC error generating College iterator", e);
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error generating College iterator");
        }
        finally
        {
            theIterator.freeConnection();
        }
        return count > 0;
    }

    public int doStartTag() throws javax.servlet.jsp.JspException
    {

        // As in College, the Institution's acronym overrides an acronym attribute and then becomes
        // the query filter.
        Institution theInstitution = (Institution)
                                     findAncestorWithClass(this, Institution.class);
        if (theInstitution != null)
            parentEntities.addElement(theInstitution);
        if (theInstitution != null)
            acronym = theInstitution.getAcronym();

        int webapp_keySeq = 1;

        // Generate a query


        try
        {
            // The count query uses the same table, join, acronym filter and limit parts as the row
            // query; count(*) yields a single row, so a limit of 1 or more leaves the total
            // unchanged.
            stat = getConnection().prepareStatement(
                       "SELECT count(*) from " +
                       generateFromClause() +
                       " where 1=1" +
                       generateJoinCriteria() +
                       (acronym==null ? "": " and acronym = ?") +
                       generateLimitCriteria()
                   );
            webapp_keySeq=1;
            if (acronym != null)
                stat.setString(webapp_keySeq++,acronym);
            rs = stat.executeQuery();
            if( rs.next())
            {
                // Stored as an Integer under var with "Total" appended, before the body first
                // runs.
                pageContext.setAttribute(var+"Total", rs.getInt(1));
            }
            stat.close();
            webapp_keySeq=1;
            // Column order matters: doStartTag and doAfterBody read abbreviation from column 1 and
            // acronym from column 2.
            stat = getConnection().prepareStatement(
                       "SELECT demographics.college.abbreviation, demographics.college.acronym from " +
                       generateFromClause() +
                       " where 1=1" +
                       generateJoinCriteria() +
                       (acronym==null ? "": " and acronym = ?") +
                       " order by " +
                       generateSortCriteria() +
                       generateLimitCriteria()
                   );
            webapp_keySeq=1;
            if (acronym != null)
                stat.setString(webapp_keySeq++,acronym);
            rs = stat.executeQuery();
            // An empty result skips the body entirely; rs and stat stay open for doEndTag to
            // close.
            if (!rs.next())
            {
                return SKIP_BODY;
            }
            abbreviation = rs.getString(1);
            acronym = rs.getString(2);

            // rsCount starts at 0, so the first row is published as 1, the second as 2, and so on.
            pageContext.setAttribute(var, ++rsCount);
            return EVAL_BODY_INCLUDE;
        }
        catch(SQLException e)
        {
            // State is cleared and the connection freed here because doEndTag is not called when
            // doStartTag throws.
            log.error("JDBC error generating College iterator: "+stat, e);
            clearServiceState();
            freeConnection();
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error generating College iterator: "+stat);
        }
    }
    /**
     * Returns the single table both queries read; generateJoinCriteria below adds nothing to the
     * WHERE clause.
     */
    private String generateFromClause()
    {
        StringBuffer theBuffer = new StringBuffer("demographics.college");

        return theBuffer.toString();
    }

    private String generateJoinCriteria()
    {
        StringBuffer theBuffer = new StringBuffer();
        return theBuffer.toString();
    }

    /**
     * Uses the caller's sort text only when isSortCriteria accepts it, since the text is joined
     * straight into the SQL; otherwise orders by abbreviation, then acronym.
     */
    private String generateSortCriteria()
    {
        if (sortCriteria != null && isSortCriteria(sortCriteria))
        {
            return sortCriteria;
        }
        return "abbreviation,acronym";
    }

    /**
     * Accepts a comma-separated list where each term is abbreviation, acronym or name, optionally
     * prefixed by "college." or "demographics.college." and optionally followed by asc or desc in
     * any case. For example "Name DESC, college.acronym" passes, while "name," fails because the
     * -1 split keeps the trailing empty term, which matches no column, and "name desc nulls" fails
     * for having three parts.
     */
    private static boolean isSortCriteria(String value)
    {
        for (String term : value.split(",", -1))
        {
            String[] parts = term.trim().split("\\s+");
            if (parts.length == 0 || parts.length > 2)
                return false;
            String column = parts[0].toLowerCase();
            if (column.startsWith("demographics.college."))
                column = column.substring("demographics.college.".length());
            else if (column.startsWith("college."))
                column = column.substring("college.".length());
            if (!(column.equals("abbreviation") || column.equals("acronym") || column.equals("name")))
                return false;
            if (parts.length == 2 && !parts[1].equalsIgnoreCase("asc") && !parts[1].equalsIgnoreCase("desc"))
                return false;
        }
        return true;
    }
    private String generateLimitCriteria()
    {
        if (limitCriteria > 0)
        {
            return " limit " + limitCriteria;
        }
        return "";

    }

    /**
     * Moves to the next row; EVAL_BODY_AGAIN repeats the body with the new key, and SKIP_BODY ends
     * the loop once rows run out.
     */
    public int doAfterBody() throws javax.servlet.jsp.JspTagException
    {
        try
        {
            if (!rs.next())
            {
                return SKIP_BODY;
            }
            abbreviation = rs.getString(1);
            acronym = rs.getString(2);

            pageContext.setAttribute(var, ++rsCount);
            return EVAL_BODY_AGAIN;
        }
        catch(SQLException e)
        {
            log.error("JDBC error iterating across College", e);
            clearServiceState();
            freeConnection();
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error iterating across College");
        }
    }

    /**
     * Closes the result set, then the statement; finally resets state and frees the connection
     * even if closing fails.
     */
    @Override
    public int doEndTag() throws javax.servlet.jsp.JspTagException,
        javax.servlet.jsp.JspException
    {
        try
        {
            rs.close();
            stat.close();
        }
        catch (SQLException e)
        {
            log.error("JDBC error ending College iterator",e);
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error ending College iterator");
        }
        finally
        {

            clearServiceState();
            freeConnection();

        }
        return super.doEndTag();
    }

    /**
     * Resets cursor, statement, keys, sort text and counter for the next use; limitCriteria is not
     * reset here and keeps its last value.
     */
    private void clearServiceState()
    {
        abbreviation = null;
        acronym = null;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        rs = null;
        stat = null;
        sortCriteria = null;
        var = null;
        rsCount = 0;
    }
    public String getSortCriteria()
    {
        return sortCriteria;
    }

    public void setSortCriteria(String value)
    {
        this.sortCriteria = value;
    }
    public int getLimitCriteria()
    {
        return limitCriteria;
    }

    public void setLimitCriteria(int value)
    {
        this.limitCriteria = value;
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
