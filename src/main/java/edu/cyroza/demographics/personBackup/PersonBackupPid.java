package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's pid in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupPid/&gt;
 * </pre>
 */
public class PersonBackupPid extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupPid.class);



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
			// NullPointerException that follows is caught below and reported as a JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read as a field of the parent. Nothing prints while it is true.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// An int prints as decimal digits, for example 42 as "42", so no escaping is
				// applied.
				pageContext.getOut().print(thePersonBackup.getPid());
			}
		} 
		catch (Exception e) 
		{
			// The same message is used for every failure, including output errors.
			log.error("Can't find enclosing PersonBackup for pid tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for pid tag ");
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
	public int getPid() throws JspTagException {

		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Read from the parent on every call.
			return thePersonBackup.getPid();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for pid tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for pid tag ");
		}
	} 


	/**
	 *
	 * @param pid
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setPid(int pid) throws JspTagException {

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Changes the pid held by the enclosing PersonBackup, not by this tag.
			thePersonBackup.setPid(pid);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for pid tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for pid tag ");
		}

	} 


}
