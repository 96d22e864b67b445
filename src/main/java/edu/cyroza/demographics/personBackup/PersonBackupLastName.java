package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's lastName in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupLastName/&gt;
 * </pre>
 */
public class PersonBackupLastName extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupLastName.class);



	/**
	 *
	 * @return SKIP_BODY
	 *
	 * @exception JspTagException
	 */
	public int doStartTag() throws JspException {
		try 
		{
			// findAncestorWithClass returns null outside a PersonBackup. The NullPointerException
			// that results is caught below and turned into the JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read straight from the parent. While changes are pending, nothing
			// prints.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// Escaped so a last name containing < or & shows as text instead of markup.
				pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePersonBackup.getLastName()));
			}
		} 
		catch (Exception e) 
		{
			// Used for any exception in the block, including an error writing to the page.
			log.error("Can't find enclosing PersonBackup for lastName tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for lastName tag ");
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
	public String getLastName() throws JspTagException {

		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Read from the parent every time. This tag keeps no copy.
			return thePersonBackup.getLastName();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for lastName tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for lastName tag ");
		}
	} 


	/**
	 *
	 * @param lastName
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setLastName(String lastName) throws JspTagException {

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Setting this attribute changes the enclosing PersonBackup's last name.
			thePersonBackup.setLastName(lastName);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for lastName tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for lastName tag ");
		}

	} 


}
