/*
 * Tag that reads or writes the acronym of the nearest enclosing College tag. doStartTag prints
 * that acronym unless the College has a pending name change, and never evaluates a body.
 * getAcronym and setAcronym forward to the same College.
 */
package edu.cyroza.demographics.college;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegeAcronym extends DemographicsTagLibTagSupport
{
    // Logging support
    private static final Log log = LogFactory.getLog(CollegeAcronym.class);
    public int doStartTag() throws javax.servlet.jsp.JspException
    {
        try
        {
            // With no enclosing College the lookup returns null and the dereference below throws,
            // which the catch reports as a missing-College error.
            College theCollege = (College)
                                 findAncestorWithClass(this, College.class);
            if (!theCollege.commitNeeded)
            {
                pageContext.getOut().print(theCollege.getAcronym());
            }
            return SKIP_BODY;
        }
        catch (Exception e)
        {
            log.error("Can't find enclosing College for acronym tag ",e);
            throw new javax.servlet.jsp.JspTagException("Error: " +
                    "Can't find enclosing College for acronym tag ");
        }
    }


    public String getAcronym() throws javax.servlet.jsp.JspTagException
    {
        try
        {
            College theCollege = (College)
                                 findAncestorWithClass(this, College.class);
            return theCollege.getAcronym();
        }
        catch (Exception e)
        {
            log.error(" Can't find enclosing College for acronym tag ", e);
            throw new javax.servlet.jsp.JspTagException("Error: Can't find enclosing College for acronym tag ");
        }
    }


    /**
     * Changes only the College's acronym field; College's setAcronym does not set commitNeeded, so
     * this alone causes no database write, though the new value becomes part of the key of any
     * later update.
     */
    public void setAcronym(String value) throws javax.servlet.jsp.JspTagException
    {
        try
        {
            College theCollege = (College)
                                 findAncestorWithClass(this, College.class);
            theCollege.setAcronym(value);
            return;
        }
        catch (Exception e)
        {
            log.error("Can't find enclosing College for acronym tag ", e);
            throw new javax.servlet.jsp.JspTagException("Error: Can't find enclosing College for acronym tag ");
        }
    }

}
