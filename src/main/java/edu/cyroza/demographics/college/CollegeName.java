/*
 * Tag that reads or writes the name of the nearest enclosing College tag. doStartTag prints the
 * name unless a change is pending, and never evaluates a body. getName and setName forward to that
 * College.
 */
package edu.cyroza.demographics.college;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegeName extends DemographicsTagLibTagSupport
{
    // Logging support
    private static final Log log = LogFactory.getLog(CollegeName.class);
    public int doStartTag() throws javax.servlet.jsp.JspException
    {
        try
        {
            College theCollege = (College)
                                 findAncestorWithClass(this, College.class);
            // Once a name has been set on this College, printing is skipped, in line with
            // College's getters, which return an empty string while commitNeeded is true.
            if (!theCollege.commitNeeded)
            {
                pageContext.getOut().print(theCollege.getName());
            }
            return SKIP_BODY;
        }
        catch (Exception e)
        {
            log.error("Can't find enclosing College for name tag ",e);
            throw new javax.servlet.jsp.JspTagException("Error: " +
                    "Can't find enclosing College for name tag ");
        }
    }


    public String getName() throws javax.servlet.jsp.JspTagException
    {
        try
        {
            College theCollege = (College)
                                 findAncestorWithClass(this, College.class);
            return theCollege.getName();
        }
        catch (Exception e)
        {
            log.error(" Can't find enclosing College for name tag ", e);
            throw new javax.servlet.jsp.JspTagException("Error: Can't find enclosing College for name tag ");
        }
    }


    /**
     * Setting a name marks the enclosing College dirty, so it writes the value to the database at
     * its end tag; with no enclosing College the null dereference is caught and reported as a
     * JspTagException.
     */
    public void setName(String value) throws javax.servlet.jsp.JspTagException
    {
        try
        {
            College theCollege = (College)
                                 findAncestorWithClass(this, College.class);
            theCollege.setName(value);
            return;
        }
        catch (Exception e)
        {
            log.error("Can't find enclosing College for name tag ", e);
            throw new javax.servlet.jsp.JspTagException("Error: Can't find enclosing College for name tag ");
        }
    }

}
