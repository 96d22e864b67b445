package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's rank in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupRank/&gt;
 * </pre>
 */
public class PersonBackupRank extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupRank.class);



	/**
	 *
	 * @return SKIP_BODY
	 *
	 * @exception JspTagException
	 */
	public int doStartTag() throws JspException {
		try 
		{
			// findAncestorWithClass gives null outside a PersonBackup. The NullPointerException
			// that follows is caught below and rethrown as a JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read directly as the parent's field. While it is true, nothing is
			// written.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// Escaped so characters such as < and & in the rank print as text rather than
				// markup.
				pageContext.getOut().print(StringEscapeUtils.escapeHtml(thePersonBackup.getRank()));
			}
		} 
		catch (Exception e) 
		{
			// Every exception in the block, including a failed write, is reported with this
			// message.
			log.error("Can't find enclosing PersonBackup for rank tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for rank tag ");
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
	public String getRank() throws JspTagException {

		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Read from the parent each call. This tag keeps no copy.
			return thePersonBackup.getRank();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for rank tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for rank tag ");
		}
	} 


	/**
	 *
	 * @param rank
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setRank(String rank) throws JspTagException {

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Updates the rank on the enclosing PersonBackup.
			thePersonBackup.setRank(rank);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for rank tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for rank tag ");
		}

	} 


}
