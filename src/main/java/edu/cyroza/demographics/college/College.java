/*
 * Backs a JSP tag that binds one college row, keyed by abbreviation and acronym, to the page while
 * its body runs. doStartTag takes the key from an enclosing Institution or CollegeIterator. It
 * then reads the row's name, or inserts a row when none matches. It publishes itself in the page
 * context and in a thread-local so nested tags and the static value functions can reach it. Nested
 * setters change fields in memory; setName marks the record dirty, and doEndTag writes the name
 * back, restores the page attribute and resets every field for reuse.
 */
package edu.cyroza.demographics.college;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.institution.Institution;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class College extends DemographicsTagLibTagSupport
{
    // navigation support
    static ThreadLocal<College> currentInstance = new ThreadLocal<College>();

    /**
     * Set only by setName; while true the getters return empty strings and doEndTag issues the
     * update of the name column.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;

    // Logging support
    private static final Log log = LogFactory.getLog(College.class);

    // parent entity stack
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

    // defined data columns
    String abbreviation = null;
    String acronym = null;
    String name = null;
    // end defined data columns

    // variable exposure
    private String var = null;
    /**
     * Whatever College was stored under "tag_college" when this tag started, put back in doEndTag
     * so an enclosing College becomes visible again once this one closes.
     */
    private College cachedCollege = null;

    public int doStartTag() throws javax.servlet.jsp.JspException
    {
        currentInstance.set(this);
        try
        {
            // The Institution supplies the acronym; an enclosing CollegeIterator, checked next,
            // replaces both key parts with those of its current row, so the iterator wins when
            // both are present.
            Institution theInstitution = (Institution)
                                            findAncestorWithClass(this, Institution.class);
            if (theInstitution != null)
                parentEntities.addElement(theInstitution);
            if (theInstitution != null)
                acronym = theInstitution.getAcronym();

            CollegeIterator theCollegeIterator = (CollegeIterator)
                                                 findAncestorWithClass(this, CollegeIterator.class);
            if (theCollegeIterator != null)
            {
                // take the key from the enclosing iterator
                abbreviation = theCollegeIterator.getAbbreviation();
                acronym = theCollegeIterator.getAcronym();
            }
            // A row is inserted without a lookup only when neither ancestor exists and no
            // abbreviation attribute was given; every other case queries the key first.
            if ((theCollegeIterator == null) &&
                    (theInstitution == null) &&
                    (abbreviation == null))
            {
                // no key, and not enclosed in iterator context
                abbreviation = null;
                insertEntity();
            }
            else
            {
                // is this a new entity?
                boolean found = false;
                // The lookup matches both key columns; a name already set through an attribute is
                // kept, so the stored name only fills an empty field. For example, with name unset
                // and a row holding "Arts", name becomes "Arts" and no insert follows.
                PreparedStatement test = getConnection().prepareStatement(
                        "select name from demographics.college where abbreviation = ? and acronym = ?");
                test.setString(1,abbreviation);
                test.setString(2,acronym);
                ResultSet rs = test.executeQuery();
                while (rs.next())
                {
                    if (name == null)
                        name = rs.getString(1);
                    found = true;
                }
                test.close();

                // No matching row means the key is new, so a row is created with the current name,
                // or an empty string if none.
                if (!found)
                {
                    // not found, so insert it
                    insertEntity();
                }
            }
        }
        catch(SQLException e)
        {
            log.error("JDBC error retrieving abbreviation " + abbreviation, e);
            throw new javax.servlet.jsp.JspTagException("Error: JDBC error retrieving abbreviation "
                    + abbreviation);
        }
        finally
        {
            freeConnection();
        }

        // set this entity in the context for nested
        // tags to find
        College currentCollege = (College)
                                 pageContext.getAttribute("tag_college");
        // The earlier value is read from the "tag_college" attribute; this tag is then published
        // under var, or under "tag_college" when var is null.
        if (currentCollege != null)
        {
            cachedCollege = currentCollege;
        }
        currentCollege = this;
        pageContext.setAttribute((var==null?"tag_college":var), currentCollege);

        // EVAL_BODY_INCLUDE writes the body straight to the page output, so nested tags run while
        // this College is current.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws javax.servlet.jsp.JspException
    {
        currentInstance.remove();

        // restore variable cache
        if (cachedCollege != null)
        {
            // Puts the saved College back under the same attribute name; with nothing saved the
            // attribute is removed so the page no longer sees this tag after it ends.
            pageContext.setAttribute((var==null?"tag_college":var),
                                     cachedCollege);
            cachedCollege = null;
        }
        else
        {
            pageContext.removeAttribute((var==null?"tag_college":var));
            cachedCollege = null;
        }

        // commit data
        try
        {
            // Only the name is written; abbreviation and acronym form the WHERE key, so changing
            // them through setters changes which row the update targets.
            if (commitNeeded)
            {
                PreparedStatement stat = getConnection().prepareStatement(
                                             "update demographics.college set name = ? where abbreviation = ? and acronym = ?");
                stat.setString(1,name);
                stat.setString(2,abbreviation);
                stat.setString(3,acronym);
                stat.executeUpdate();
                stat.close();
            }
        }
        catch(SQLException e)
        {
            log.error("Error: IOException while writing to the user", e);
            throw new javax.servlet.jsp.JspTagException("Error: IOException while writing to the user");
        }
        finally
        {
            // Fields are reset after the write because the container may reuse this handler, and a
            // stale commitNeeded or key would otherwise carry into the next use.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    /**
     * Inserts a row from the current abbreviation, acronym and name, turning a null name into an
     * empty string first so the stored name is never null; releases the connection in its own
     * finally block.
     */
    public void insertEntity() throws javax.servlet.jsp.JspException
    {
        try
        {
            if (name == null)
            {
                name = "";
            }
            PreparedStatement stat = getConnection().prepareStatement(
                                         "insert into demographics.college(abbreviation,acronym,name) values (?,?,?)");
            stat.setString(1,abbreviation);
            stat.setString(2,acronym);
            stat.setString(3,name);
            stat.executeUpdate();
            stat.close();
        }
        catch(SQLException e)
        {
            log.error("Error: IOException while writing to the user", e);
            throw new javax.servlet.jsp.JspTagException("Error: IOException while writing to the user");
        }
        finally
        {
            freeConnection();
        }
    }

    /**
     * Returns an empty string instead of the key while a name change is pending;
     * getActualAbbreviation gives the stored value regardless.
     */
    public String getAbbreviation()
    {
        if (commitNeeded)
        {
            return "";
        }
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
        if (commitNeeded)
        {
            return "";
        }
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

    public String getName()
    {
        if (commitNeeded)
        {
            return "";
        }
        return name;
    }

    /**
     * Besides storing the value, flags the record so doEndTag writes it to the database.
     */
    public void setName(String name)
    {
        this.name = name;

        commitNeeded = true;
    }

    public String getActualName()
    {
        return name;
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

    public String getActualVar()
    {
        return var;
    }

    // static navigation
    public static String abbreviationValue() throws javax.servlet.jsp.JspException
    {
        // Uses the thread's current College; with no College open, get() returns null and the
        // resulting exception surfaces as a JspTagException.
        try
        {
            return currentInstance.get().getAbbreviation();
        }
        catch (Exception e)
        {
            throw new javax.servlet.jsp.JspTagException("Error in tag function abbreviationValue()");
        }
    }
    /**
     * Same lookup as abbreviationValue, returning the acronym, which is empty while a name change
     * is pending.
     */
    public static String acronymValue() throws javax.servlet.jsp.JspException
    {
        try
        {
            return currentInstance.get().getAcronym();
        }
        catch (Exception e)
        {
            throw new javax.servlet.jsp.JspTagException("Error in tag function acronymValue()");
        }
    }
    /**
     * Same lookup, returning the name, which is empty while a change to it is pending.
     */
    public static String nameValue() throws javax.servlet.jsp.JspException
    {
        try
        {
            return currentInstance.get().getName();
        }
        catch (Exception e)
        {
            throw new javax.servlet.jsp.JspTagException("Error in tag function nameValue()");
        }
    }

    /**
     * Resets every per-use field, including var, the parent stack and both flags, so a reused
     * handler starts from the same state as a new one.
     */
    private void clearServiceState()
    {
        abbreviation = null;
        acronym = null;
        name = null;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
