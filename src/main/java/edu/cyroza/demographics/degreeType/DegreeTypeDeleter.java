/*
 * Deletes rows from demographics.degree_type when the tag starts, filtering on the label attribute
 * if one was set, and never evaluates the tag body. The label, set through setLabel before
 * doStartTag, is the only input to the statement; doEndTag then resets the handler's fields so a
 * reused instance starts empty.
 */
package edu.cyroza.demographics.degreeType;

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

public
class DegreeTypeDeleter
    extends DemographicsTagLibBodyTagSupport
{

      /**
     * Primary key field label
     */
    String label = null;
	/**
	 * Updatable field description
	 */
	String description = null;
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	private static final Log	log= LogFactory.getLog(DegreeTypeDeleter.class);
	// iterator variables
	ResultSet rs = null ;
	String var = null ;
	int rsCount = 0 ;

	public DegreeTypeDeleter()
	{
	}

	public int doStartTag() throws JspException {
		try {
           

            PreparedStatement stat=null;
				int webapp_keySeq = 1;
				 // The where 1=1 base lets the label condition be appended with a plain and; with
				 // label null the statement has no condition and removes every row of the table.
				 stat = getConnection().prepareStatement
				("DELETE from " +
"demographics.degree_type " +
"where 1=1" +
(label == null ? "" : " and label = ? ") );
      		if (label != null) {
			// webapp_keySeq tracks the next JDBC parameter index, starting at 1, so label binds to
			// the single placeholder.
			stat.setString( webapp_keySeq++, label);
		}

stat.execute();
          
				webapp_keySeq = 1 ;

	} catch (SQLException e) {
				log.error("JDBC error generating DegreeType deleter",e);
        // State is cleared before rethrowing so a failed delete leaves no label behind for the
        // next use of this handler.
        clearServiceState();
				throw new JspTagException("Error: JDBC error generating DegreeType deleter");
        }
		 finally {
			freeConnection();
		}

	return SKIP_BODY;
	}


		
   
    public int doEndTag() throws JspException {

        clearServiceState();

        return super.doEndTag();
    } // end doEndTag

      
         private void clearServiceState() {

        label = null;

        parentEntities = new Vector<DemographicsTagLibTagSupport>();
	rs = null;
	var = null;
	rsCount = 0;

        } // end clearServiceState

	 public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}
    	
	/**
	 * Access method for the label property.
	 *   
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Sets the value of the label property.
	 * 
	 * 
	 */
	public void setLabel( String label ) {
		this.label = label;
	}
	
	/**
	 * Access method for the label property.
	 *   
	 */
	public String getActualLabel() {
		return this.label;
	}

} // end tag class
