package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's title in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupTitle/&gt;
 * </pre>
 */
public class PersonBackupTitle extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupTitle.class);



	/**
	 *
	 * @return SKIP_BODY
	 *
	 * @exception JspTagException
	 */
	public int doStartTag() throws JspException {
		try 
		{
			// findAncestorWithClass returns null when this tag is not inside a PersonBackup. The
			// NullPointerException that follows is caught below and becomes the JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read straight from the parent. Output is skipped while changes are
			// pending.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// HTML-escaped so characters such as < and & in the title print as text, not
				// markup.
				pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePersonBackup.getTitle()));
			}
		} 
		catch (Exception e) 
		{
			// This message covers any failure in the block, including an error writing to the
			// page.
			log.error("Can't find enclosing PersonBackup for title tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for title tag ");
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
	public String getTitle() throws JspTagException {

		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Read from the parent on every call. No copy is kept here.
			return thePersonBackup.getTitle();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for title tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for title tag ");
		}
	} 


	/**
	 *
	 * @param title
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setTitle(String title) throws JspTagException {

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Sets the title on the enclosing PersonBackup.
			thePersonBackup.setTitle(title);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for title tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for title tag ");
		}

	} 


}
