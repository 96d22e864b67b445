package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's firstName in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupFirstName/&gt;
 * </pre>
 */
public class PersonBackupFirstName extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupFirstName.class);



	/**
	 *
	 * @return SKIP_BODY
	 *
	 * @exception JspTagException
	 */
	public int doStartTag() throws JspException {
		try 
		{
			// findAncestorWithClass returns null when there is no enclosing PersonBackup. The
			// NullPointerException from the next line is caught below and rethrown as a
			// JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read directly from the parent. Nothing prints while it is true.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// Escaped so a name containing < or & prints as text rather than being parsed as
				// HTML.
				pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePersonBackup.getFirstName()));
			}
		} 
		catch (Exception e) 
		{
			// This message is used for every failure in the block, including errors writing to the
			// page.
			log.error("Can't find enclosing PersonBackup for firstName tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for firstName tag ");
		}
		return SKIP_BODY;
	}
 

	/**
	 *
	 * @return
	 * the value of the attribute
	 *
	 * @exception JspTagException
	 */
	public String getFirstName() throws JspTagException {

		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Read from the parent each time. This tag holds no value of its own.
			return thePersonBackup.getFirstName();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for firstName tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for firstName tag ");
		}
	} 


	/**
	 *
	 * @param firstName
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setFirstName(String firstName) throws JspTagException {

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Assigning this attribute updates the enclosing PersonBackup's first name.
			thePersonBackup.setFirstName(firstName);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for firstName tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for firstName tag ");
		}

	} 


}
