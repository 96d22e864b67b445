/*
 * Prints the lastModified date of the enclosing Boilerplate tag, formatted either by an explicit
 * pattern or by a type plus date and time styles. It also reads and writes that date on the
 * enclosing tag. Output is suppressed while the Boilerplate's commitNeeded flag is set. Any
 * failure, such as no enclosing Boilerplate, is logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BoilerplateLastModified extends DemographicsTagLibTagSupport
{
  /**
   * Selects the output form: "BOTH" gives date and time, "TIME" gives time only, and any other
   * value gives date only.
   */
  String type = "DATE";
  String dateStyle = "DEFAULT";
  String timeStyle = "DEFAULT";
  /**
   * When non-null, this pattern overrides type, dateStyle and timeStyle.
   */
  String pattern = null;
  private static final Log log = LogFactory.getLog(BoilerplateLastModified.class);

  public BoilerplateLastModified()
  {
    super();
  }

  public int doStartTag() throws JspException
  {
    try
    {
      String resultString = null;
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // if there has been no problem discovered ...
      if (!theBoilerplate.commitNeeded)
      {
        // A null date prints as an empty string rather than failing.
        if (theBoilerplate.getLastModified() == null)
        {
          resultString = "";
        }
        else
        {
          // For example, the pattern "yyyy-MM-dd" renders the date through SimpleDateFormat.
          // Exceptions thrown here, including one for a rejected pattern, end in the same catch
          // block as a missing ancestor.
          if (pattern != null)
          {
            resultString = (new SimpleDateFormat(pattern)).format(theBoilerplate.
                getLastModified());
          }
          else
          {
            if (type.equals("BOTH"))
            {
              // BOTH is the only branch that uses both styles; TIME uses only timeStyle, and the
              // date-only branch uses only dateStyle.
              resultString = DateFormat.getDateTimeInstance(formatConvert(
                  dateStyle), formatConvert(timeStyle)).format(theBoilerplate.getLastModified());
            }
            else if (type.equals("TIME"))
            {
              resultString = DateFormat.getTimeInstance(formatConvert(
                  timeStyle)).format(theBoilerplate.getLastModified());
            }
            else
            {
              resultString = DateFormat.getDateInstance(formatConvert(
                  dateStyle)).format(theBoilerplate.getLastModified());
            }
          }
        }
        pageContext.getOut().print(resultString);
      }
    }
    catch (Exception e)
    {
      // A missing ancestor makes findAncestorWithClass return null, so reading commitNeeded
      // throws. That exception is caught here.
      log.error("Can't find enclosing Boilerplate for lastModified tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for lastModified tag ");
    }
    // no body so skip the tag body
    return SKIP_BODY;
  }

  public Date getLastModified() throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // retrieve and return the value of the Boilerplate's lastModified property
      return theBoilerplate.getLastModified();
    }
    catch (Exception e)
    {
      // report any error
      log.error(" Can't find enclosing Boilerplate for lastModified tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for lastModified tag ");
    }
  }

  public void setLastModified(Date lastModified) throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // set the value of the Boilerplate's lastModified property
      theBoilerplate.setLastModified(lastModified);
    }
    catch (Exception e)
    {
      // report any error
      log.error("Can't find enclosing Boilerplate for lastModified tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for lastModified tag ");
    }
  }

  public String getPattern()
  {
    return this.pattern;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Uppercasing lets page authors write "both" or "Time", because the comparisons in doStartTag
   * are case-sensitive.
   */
  public void setType(String type)
  {
    this.type = type.toUpperCase();
  }

  public String getDateStyle()
  {
    return dateStyle;
  }

  public void setDateStyle(String dateStyle)
  {
    this.dateStyle = dateStyle.toUpperCase();
  }

  public String getTimeStyle()
  {
    return timeStyle;
  }

  public void setTimeStyle(String timeStyle)
  {
    this.timeStyle = timeStyle.toUpperCase();
  }

  /**
   * Maps a style name to a DateFormat constant, and only uppercase names match. For example,
   * "FULL" returns DateFormat.FULL, while "DEFAULT" or any unknown name returns DateFormat.MEDIUM.
   */
  public static int formatConvert(String stringValue)
  {
    if (stringValue.equals("SHORT"))
    {
      return DateFormat.SHORT;
    }
    else if (stringValue.equals("MEDIUM"))
    {
      return DateFormat.MEDIUM;
    }
    else if (stringValue.equals("LONG"))
    {
      return DateFormat.LONG;
    }
    else if (stringValue.equals("FULL"))
    {
      return DateFormat.FULL;
    }
    else
    {
      return DateFormat.MEDIUM; // default value
    }
  }
}
