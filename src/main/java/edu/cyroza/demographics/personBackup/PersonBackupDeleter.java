package edu.cyroza.demographics.personBackup;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag for deleting PersonBackup rows in the database.
 * Without a pid every row is deleted.
 * Example usage:
 * <pre>
 *     &lt;demographics:personBackupDeleter   pid="<em>person id</em>"/&gt;
 * </pre>
 */
public class PersonBackupDeleter extends DemographicsTagLibBodyTagSupport 
{
	// --- Instance Variables ---
	int pid = 0;
	String firstName = null;
	String middleName = null;
	String lastName = null;
	String office = null;
	String phone = null;
	String email = null;
	String hawkid = null;
	String title = null;
	String rank = null;
	int employeeNumber = 0;
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	
	// --- Logging ---
	private static final Log log = LogFactory.getLog(PersonBackupDeleter.class);
	ResultSet rs = null;
	String var = null;
	int rsCount = 0;
	
	
	/**
	 * @return 
	 * SKIP_BODY
	 * 
	 * @exception JspException
	 */
	public int doStartTag() throws JspException 
	{
		try{
			int paramIndex = 1;
			// The constant 1=1 lets the pid filter be appended as a plain " and" clause. With pid
			// 0 the statement has no filter and removes every row. With pid 7 it ends in "and pid
			// = ?", which is then bound to 7.
			PreparedStatement stat = this.getConnection().prepareStatement("DELETE from demographics.person_backup where 1=1"+
				    (pid == 0?"":" and pid = ? "));
			
			// JDBC parameters count from 1. The index advances after each bind, so any further
			// optional filter would bind in order.
			if(pid != 0) stat.setInt(paramIndex++, pid);
			
			stat.execute();
			paramIndex = 1;
 		}catch(SQLException e){
 			log.error("JDBC error generating PersonBackup deleter", e);
			// Reset here because the tag is ending with an exception, which skips the reset in
			// doEndTag.
			this.clearServiceState();
			throw new JspTagException("Error: JDBC error generating PersonBackup deleter");
		}finally{
			// Runs on success and on failure, so the connection is released either way.
			freeConnection();
		}
 		return SKIP_BODY;
	}
	

	/**
	 * @return the value returned by the superclass doEndTag
	 * 
	 * @exception JspException
	 */
	@Override
	public int doEndTag() throws JspException 
	{
		// Reset before the handler is handed back. A pooled handler reused without a pid attribute
		// then starts from 0, which means all rows, instead of keeping the last pid.
		this.clearServiceState();
		return super.doEndTag();
	}
	

	/**
	 * Reset any instance variables used. Especially necessary for tag handler pooling.
	 */
	private void clearServiceState() 
	{
		pid = 0;
		// A new Vector rather than clear(), so any holder of the old one keeps its contents.
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		var = null;
		rsCount = 0;
	}
	

	/**
	 * @return the name of the variable to store the PersonBackup query.
	 */
	public String getVar() 
	{
		return var;
	}
	
	
	/**
	 * @param var 
	 * the name of the variable to store the PersonBackup update.
	 */
	public void setVar(String var) 
	{
		this.var = var;
	}
	

	/**
	 * @return the PersonBackup-id of PersonBackup being deleted.
	 */
	public int getPid() 
	{
		return this.pid;
	}
	
	
	/**
	 * @param pid the PersonBackup-id of PersonBackup being deleted
	 */
	public void setPid(int pid) 
	{
		this.pid = pid;
	}
	

	/**
	 * @return the actual value of PersonBackup ID
	 */
	public int getActualPid() 
	{
		// Same value as getPid. 0 means the delete has no pid filter.
		return pid;
	}



}
