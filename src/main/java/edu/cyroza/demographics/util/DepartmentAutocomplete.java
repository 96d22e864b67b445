package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class injects department autocomplete information based on input search variables. Input can either be evaluated as radio or checkbox and output
 * will be put into select, checkbox list or tabular format
 * 
 * Example Usage:
 * <br/> 
 * <p>
   &lt;%@page import="edu.cyroza.demographics.util.DepartmentAutocomplete" %&gt; 
   &lt;%DepartmentAutocomplete da = new DepartmentAutocomplete(); 
   da.setDepartment("www");
   da.setUseTable(true);
   da.setType("radio");
   da.setVar("test2");
   %&gt;
   &lt;%da.doStartTag(); %&gt;
 * </p>
   @jsp.tag name="demographics:departmentAutocomplete"
			description="returns formatted output for use with display tag, prepackaged with table tags."
 * 
 * implements javax.servlet.jsp.tagext.BodyTag
 */

public class DepartmentAutocomplete extends DemographicsTagLibBodyTagSupport {

	private static final Log log = LogFactory
			.getLog(DepartmentAutocomplete.class);
	private String department;
	private String type;
	private String var;
	private boolean doubleWildCard = false;
	private boolean useTable = false;
	/**
	 * 0 means no limit: both the limit clause and its bound parameter are left out.
	 */
	private int limit = 12;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspTagException {
		// fillData catches its own errors, so clear() is skipped only when writing fails; the
		// connection is freed either way.
		try {
			pageContext.getOut().write(this.fillData());
			clear();
		} catch (IOException e) {
			log.error("error writing departments to output", e);
		} finally {
			freeConnection();
		}

		return SKIP_BODY;
	}

	/**
	 * clear all provided variables to null or initial state
	 */
	private void clear() {
		department = null;
		type = null;
		var = null;
		doubleWildCard = false;
		useTable = false;
		limit = 12;
	}

	/**
	 * fills data of department search into constructed output element
	 * 
	 * @return String result of the department search
	 */
	private String fillData() {
		StringBuffer sb = new StringBuffer("");

		try {
			// A missing search term becomes empty, so the pattern is just "%" or "%%" and every
			// department matches, up to limit.
			if (department == null) {
				department = "";
			}

			log.debug(department);

			PreparedStatement statement;

			// Double wildcard matches anywhere in the name, "it" giving "%it%"; otherwise only
			// names starting with the term, "it%". Both sides are lowercased.
			if (isDoubleWildCard()) {
				// starts and ends with wildcard
				statement = getConnection()
						.prepareStatement(
								"select dept_id,name from demographics.department where lower(name) like lower(?) "
										+ (limit == 0 ? "" : " limit ? "));
				statement.setString(1, "%" + department.toLowerCase() + "%");
			} else {
				// ends wildcard
				statement = getConnection()
						.prepareStatement(
								"select dept_id,name from demographics.department where lower(name) like lower(?) "
										+ (limit == 0 ? "" : " limit ? "));
				statement.setString(1, department.toLowerCase() + "%");
			}

			// Must test the same condition as the query text: with limit 0 there is no second
			// placeholder to bind.
			if (limit != 0) {
				statement.setInt(2, limit);
			}

			ResultSet rs = statement.executeQuery();

			log.debug(statement.toString());

			String dept = "";
			int dept_id = 0;
			JSONArray json_array = new JSONArray();
			while (rs.next()) {

				dept_id = rs.getInt(1);
				dept = rs.getString(2);

				String htmlVar = StringEscapeUtils.escapeHtml(var);
				String htmlDept = StringEscapeUtils.escapeHtml(dept);

				if (type.equals("radio")) {
					// Table rows give the input id dept_<id> so the label's for= targets it; the
					// plain layout wraps the input in its label instead.
					if (isUseTable()) {
						sb.append("<tr>");
						sb.append("<td>");
						sb.append("<input type=\"radio\" name=\""
								+ htmlVar
								+ "\" id=\"dept_"
								+ dept_id
								+ "\" value="
								+ ("\"" + dept_id + "\"") + "/>");
						sb.append("</td>");
						sb.append("<td>");
						sb.append("<label for=\"dept_" + dept_id + "\">" + htmlDept
								+ "</label>");
						sb.append("</td>");
						sb.append("</tr>");
					} else {
						sb.append("<label><input type=\"radio\" name=\""
								+ htmlVar
								+ "\" value="
								+ ("\"" + dept_id + "\"") + "/>" + htmlDept
								+ "</label><br style='clear:both'/>");
					}
				} else if (type.equals("checkbox")) {
					if (isUseTable()) {
						sb.append("<tr>");
						sb.append("<td>");
						sb.append("<input type=\"checkbox\" name=\""
								+ htmlVar
								+ "\" id=\"dept_"
								+ dept_id
								+ "\" value="
								+ ("\"" + dept_id + "\"") + " />");
						sb.append("</td>");
						sb.append("<td>");
						sb.append("<label for=\"dept_" + dept_id + "\">" + htmlDept
								+ "</label>");
						sb.append("</td>");
						sb.append("</tr>");
					} else {
						sb.append("<label><input type=\"checkbox\" name=\""
								+ htmlVar
								+ "\" value="
								+ ("\"" + dept_id + "\"") + "/>" + htmlDept
								+ "</label><br style='clear:both'/>");
					}
				} else if ("json".equals(type)) {
					// json objects carry only the variable and the department name, not dept_id.
					JSONObject json_object = new JSONObject();
					json_object.put("variable", var);
					json_object.put("department", dept);
					json_array.put(json_object);
				}
			}
			// Written once after the loop as a single array; no matches give [].
			if ("json".equals(type)) {
				sb.append(json_array.toString());
			}
			rs.close();
			statement.close();
		} catch (Exception e) {
			// Errors are only logged; whatever markup was built before the failure is still
			// returned.
			log.error("error doing demographics department autocomplete", e);
		}
		return sb.toString();
	}

	/**
	 * Sets the type
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 *                description="type of data to use, either radio or checkbox"
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the current type
	 * 
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the var
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 *                description="var to be used in queries."
	 * @param var
	 */
	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * Gets the current var
	 * 
	 * @return var
	 */
	public String getVar() {
		return var;
	}

	/**
	 * Sets the limit
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="limit to be used in queries.  Defaults to 12."
	 * @param limit
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Gets the current limit value
	 * 
	 * @return limit
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the department
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="department to be used in queries."
	 * @param department
	 */
	public void setDepartment(String department) {
		this.department = department;
	}

	/**
	 * Gets the current department value
	 * 
	 * @return department
	 */
	public String getDepartment() {
		return department;
	}

	/**
	 * Sets the double wildcard option
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="boolean to tell whether or not to use double wild card"
	 * @param doubleWildCard
	 */
	public void setDoubleWildCard(boolean doubleWildCard) {
		this.doubleWildCard = doubleWildCard;
	}

	/**
	 * Gets the current doubleWildCard value
	 * 
	 * @return doubleWildCard
	 */
	public boolean isDoubleWildCard() {
		return doubleWildCard;
	}

	/**
	 * Sets the useTable option
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="boolean to tell whether or not to use table layout"
	 * @param useTable
	 */
	public void setUseTable(boolean useTable) {
		this.useTable = useTable;
	}

	/**
	 * Gets the current useTable value
	 * 
	 * @return useTable
	 */
	public boolean isUseTable() {
		return useTable;
	}

}
