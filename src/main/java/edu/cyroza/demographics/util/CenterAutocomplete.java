/*
 * Writes, as a JSP tag, one HTML radio button and label for each demographics.center row whose
 * lowercased name matches the center attribute. It follows the same LIKE pattern, limit and
 * escaping steps as the building lookup, but takes the radio group name from the var attribute.
 */
package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterAutocomplete extends DemographicsTagLibBodyTagSupport{
	private String center;
	private boolean doubleWildcard;
	private int limit;
	/**
	 * Used as the name attribute of every radio button, so all rows form one group and only one
	 * center can be chosen.
	 */
	private String var;
	private static final Log log = LogFactory.getLog(CenterAutocomplete.class);

	public CenterAutocomplete(){
	}
	
	public int doStartTag() throws JspTagException
	{
		try
		{
			String out = "";
			String id = "";
			String name = "";
			PreparedStatement stmt = getConnection().prepareStatement("select * from demographics.center where lower(name) like ? limit ?");

			// Center "lab" gives %lab% when doubleWildcard is set (matching "Main Lab") and lab%
			// otherwise (matching only names that start with lab).
			if(isDoubleWildcard())
				stmt.setString(1, '%'+center.toLowerCase()+'%');
			else
				stmt.setString(1, center.toLowerCase()+'%');

			stmt.setInt(2, limit);
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next())
			{
				// Columns 1 and 2 of select * are read as id and name; both are escaped because
				// they go into attributes and label text.
				id = StringEscapeUtils.escapeHtml(rs.getString(1));
				name = StringEscapeUtils.escapeHtml(rs.getString(2));
				out += "<input type=\"radio\" id=\"center_" +
							   id + "\" value=\"" + id +
							   "\" name=\"" + StringEscapeUtils.escapeHtml(var) + "\"/>" +
							   "&nbsp;<label for=\"center_" + id + "\">" +
							   name + "</label><br style='clear:both'/>";
			}
			// The accumulated markup is written once, after all rows have been read.
			pageContext.getOut().write(out);
			rs.close();
			stmt.close();
		}
		catch(SQLException e)
		{
			log.error("error doing demographics center autocomplete",e);
		}
		catch(IOException e)
		{
			log.error("error doing demographics center autocomplete",e);
		}
		finally
		{
			// Runs on success and on either caught exception.
			freeConnection();
		}
		
		return SKIP_BODY;
	}

	public void setDoubleWildcard(boolean doubleWildcard) {
		this.doubleWildcard = doubleWildcard;
	}
	public boolean isDoubleWildcard() {
		return doubleWildcard;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getLimit() {
		return limit;
	}
	public void setCenter(String center) {
		this.center = center;
	}
	public String getCenter() {
		return center;
	}
	public void setVar(String var) {
		this.var = var;
	}
	public String getVar() {
		return var;
	}
}
