package edu.cyroza.demographics.person;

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

public class PersonDeleter extends DemographicsTagLibBodyTagSupport {
	
	/**
	 * 0 means no pid was set, and the delete then has no pid condition.
	 */
	int pid=0;
	String firstName=null;
 	String middleName=null;
 	String lastName=null;
 	String office=null;
 	String phone=null;
 	String email=null;
 	String hawkid=null;
 	String title=null;
 	String rank=null;
	int employeeNumber=0;
    Vector<DemographicsTagLibTagSupport> parentEntities=new Vector<DemographicsTagLibTagSupport>();
    private static final Log log = LogFactory.getLog(PersonDeleter.class);
	ResultSet rs = null;

	String var = null; 
	int rsCount = 0;

    /**
     * Deletes the person with the given pid, or every person when no pid is set.
     */
    public int doStartTag() throws JspException{
        try {
        	int webapp_keySeq=1;
            // The 1=1 lets the pid test be appended with "and" or left off. With pid 0 nothing is
            // appended and every row of demographics.person is removed.
            PreparedStatement stat = getConnection().prepareStatement("DELETE from demographics.person where 1=1"+
            		(pid==0 ? "" : " and pid = ? "));

            // JDBC parameter positions start at 1, and the counter moves on for each bound value.
            if (pid!=0) stat.setInt(webapp_keySeq++,pid);
            stat.execute();
            webapp_keySeq=1;
        }
        catch (SQLException e) {
        	log.error("JDBC error generating Person deleter",e);
        	// doEndTag is not called when this method throws, so state is reset here before the
        	// instance is reused.
        	clearServiceState();
            throw new JspTagException("Error: JDBC error generating Person deleter");
        }
        finally {
            // Runs after success and failure alike, so the connection is always released.
            freeConnection();
        }
        return SKIP_BODY;
    }
    
    public int doEndTag() throws JspException{
        clearServiceState();
        return super.doEndTag();
    }

	/**
	 * Resets pid, var and result state; firstName and the other person fields keep their values.
	 */
	private void clearServiceState() {
    	pid=0;
    	parentEntities=new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		var = null; 
		rsCount = 0;
	}

	/**
	 * Access method for the var property.
	 * 
	 * @return the current value of the var property
	 */
	public String getVar() {
		return var;
	}
	
	 /**
     * Sets the value of var
     *
     * @param argVar Value to assign to this.var
	 * @jsp.attribute required="true" rtexprvalue="true" description="The name of the JSP scoped variable for this tag."
     */
    public void setVar(String argVar) {
        this.var = argVar;
    }

	/**
	 * Access method for the pid property.
	 * 
	 * @return   the current value of the pid property
	 */
	public int getPid() {
		return pid;
	}
	
	 /**
     * Sets the value of pid
     *
     * @param argPid Value to assign to this.pid
	 * @jsp.attribute required="false" rtexprvalue="true" description="person's unique identifier"
     */
    public void setPid(int argPid) {
        this.pid = argPid;
    }

    /**
     * Returns the current value of pid.
     *
     * @return <code>int</code>
     */
    public int getActualPid()  {
		return pid; 
    }

}
