package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's email in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupEmail/&gt;
 * </pre>
 */
public class PersonBackupEmail extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupEmail.class);



	/**
	 * @return SKIP_BODY
	 *
	 * @exception JspTagException
	 */
	public int doStartTag() throws JspException {
		try 
		{
			// findAncestorWithClass returns null when this tag is not nested in a PersonBackup.
			// The resulting NullPointerException lands in the catch below and becomes the
			// JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read directly as a field. While the enclosing tag still has pending
			// changes, nothing is written.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// HTML-escaped so characters such as < and & in the email print as text, not
				// markup.
				pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePersonBackup.getEmail()));
			}
		} 
		catch (Exception e) 
		{
			// Any failure, including a write error from print, is reported with this same message.
			log.error("Can't find enclosing PersonBackup for email tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for email tag ");
		}
		return SKIP_BODY;
	}
 

	/**
	 * @return
	 * the value of the attribute
	 *
	 * @exception JspTagException
	 */
	public String getEmail() throws JspTagException 
	{
		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			return thePersonBackup.getEmail();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for email tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for email tag ");
		}
	} 


	/**
	 * @param email
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setEmail(String email) throws JspTagException 
	{

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Writes into the enclosing PersonBackup, so this attribute changes the parent's
			// value. The tag keeps no field of its own.
			thePersonBackup.setEmail(email);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for email tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for email tag ");
		}

	} 


}
