package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manipulate and/or print the value of a PersonBackup's employeeNumber in the context of an
 * enclosing PersonBackup. Nothing is printed while the enclosing PersonBackup
 * needs a commit.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupEmployeeNumber/&gt;
 * </pre>
 */
public class PersonBackupEmployeeNumber extends DemographicsTagLibTagSupport 
{
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupEmployeeNumber.class);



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
			// that follows is caught below and rethrown as a JspTagException.
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// commitNeeded is read as a field of the parent. Output is suppressed while it is
			// true.
			if ( !thePersonBackup.commitNeeded ) 
			{
				// An int prints as its decimal digits, for example 1234 as "1234", so no HTML
				// escaping is applied.
				pageContext.getOut().print(thePersonBackup.getEmployeeNumber());
			}
		} 
		catch (Exception e) 
		{
			// Every exception in the block, including an output error, gets this one message.
			log.error("Can't find enclosing PersonBackup for employeeNumber tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for employeeNumber tag ");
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
	public int getEmployeeNumber() throws JspTagException {

		try 
		{
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Read from the parent on every call. This tag stores no copy.
			return thePersonBackup.getEmployeeNumber();
		} catch (Exception e) {
			log.error(" Can't find enclosing PersonBackup for employeeNumber tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for employeeNumber tag ");
		}
	} 


	/**
	 *
	 * @param employeeNumber
	 * the value to assign to the attribute
	 *
	 * @exception JspTagException
	 */
	public void setEmployeeNumber(int employeeNumber) throws JspTagException {

		try {
			PersonBackup thePersonBackup = (PersonBackup) findAncestorWithClass( this, PersonBackup.class );
			// Sets the value on the enclosing PersonBackup, not on this tag.
			thePersonBackup.setEmployeeNumber(employeeNumber);
		} catch (Exception e) {
			log.error("Can't find enclosing PersonBackup for employeeNumber tag ", e);
			throw new JspTagException("Error: Can't find enclosing PersonBackup for employeeNumber tag ");
		}

	} 


}
