package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.tagUtil.Obfuscator;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class injects person autocomplete information based on input search variables. 
 * 
 * Input can either be evaluated as radio or checkbox and output will be put into select, checkbox list or tabular format
 * 
 * Returned data can also be outputting in JSON format as an array of objects: 
 * 
 * variable, value, first, last, hawkid, department
 * 
 * For example if only last name is input and this tag is called with var="name" then one return object of 
 * 
 * {"value":"47897", "variable":"tom", "department":"C Information Technology Services", "hawkid":"test", "last":"test2", "first":"test3"}
 * 
 * Would be returned by a database having a single tom test2\test3 within it.
 * 
 * Example Usage:
 * <br />
    &lt;%@page import="edu.cyroza.demographics.util.DemographicsAutocomplete" %&gt;<br />
    &lt;%DemographicsAutocomplete da = new DemographicsAutocomplete(); <br />
    da.setLastName("www"); <br />
    da.setUseTable(true);<br />
    da.setType("radio");<br />
    da.setVar("test2");<br />
   %&gt;<br />
   &lt;%da.doStartTag(); %&gt;<br />
   
   @jsp.tag name="demographics:personAutocomplete"
   		   description="returns formatted output for use with display tag, prepackaged with table tags."
 */
public class DemographicsAutocomplete extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory
			.getLog(DemographicsAutocomplete.class);
	private String firstName = null;
	private String lastName = null;
	private String hawkId = null;
	private String type = null;
	private String var;
	private boolean useTable = false;
	private boolean useHawkid = false;
	private boolean useObfuscator = false;
	private boolean useDepartment = false;
	/**
	 * Maximum rows for the person query, bound as its last parameter; clear() restores 12 after
	 * each successful write.
	 */
	private int limit = 12;
	

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspTagException {
		// clear() runs only after the output is written, so after an IOException or a
		// JspTagException from fillData the attributes stay set on this handler; the connection is
		// freed in every case.
		try {
			pageContext.getOut().write(this.fillData());
			// Resets every attribute so a reused handler does not carry this call's search into
			// the next one.
			clear();
		} catch (IOException e) {
			log.error("error writing autocomplete data to output", e);
		} finally {
			freeConnection();
		}

		return SKIP_BODY;
	}

	/**
	 * clear all provided variables to null or initial state
	 */
	private void clear() {
		firstName = null;
		lastName = null;
		hawkId = null;
		type = null;
		var = null;
		useTable = false;
		useHawkid = false;
		useObfuscator = false;
		useDepartment = false;
		limit = 12;
	}

	/**
	 * fills data of person search into constructed output element
	 * 
	 * @return String result of the person search
	 */
	private String fillData() throws JspTagException {
		// At least one search field must be set; otherwise an error message, not markup, is
		// written to the page.
		if (hawkId == null && firstName == null && lastName == null) {
			return "error: null input";
		}

		// type picks the output form; a value other than radio, checkbox or json still runs the
		// queries but emits nothing.
		if (type == null) {
			return "error: null type";
		}

		StringBuffer sb = new StringBuffer();
		sb.append("");

		try {
			int pid = 0;
			String dept = "";

			String h = "";
			String f = "";
			String l = "";
			ResultSet rs = null;
			ResultSet rs2 = null;
			PreparedStatement statement = null;
			PreparedStatement statement2 = null;
			// hawkId takes precedence: when it is set, first and last names are ignored even if
			// given.
			if (hawkId == null) {
				// A search runs only when one name has at least three characters; shorter input
				// returns an empty string, so the json form then yields "" rather than [].
				if ((firstName != null && firstName.length() > 2)
						|| (lastName != null && lastName.length() > 2)) {
					// person search
					statement = getConnection()
							.prepareStatement(
									"select hawkid,first_name,last_name,pid from demographics.person where lower(first_name) like lower(?) and lower(last_name) like lower(?) limit ?");

					// Matching is a case-insensitive prefix: "Tom" becomes "Tom%", and a missing
					// name becomes "%" so only the other name filters.
					if (firstName != null) {
						statement.setString(1, firstName + "%");
					} else {
						statement.setString(1, "%");
					}
					if (lastName != null) {
						statement.setString(2, lastName + "%");
					} else {
						statement.setString(2, "%");
					}
					statement.setInt(3, limit);
					rs = statement.executeQuery();
				} else {
					return "";
				}
			} else {
				// Same three-character minimum as the name search, applied to hawkId alone.
				if (hawkId != null && hawkId.length() > 2) {
					// looking for by hawkid only
					statement = getConnection()
							.prepareStatement(
									"select hawkid,first_name,last_name,pid from demographics.person where lower(hawkid) like lower(?) limit ?");

					if (hawkId != null) {
						statement.setString(1, hawkId + "%");
					} else {
						statement.setString(1, "");
					}

					statement.setInt(2, limit);
					rs = statement.executeQuery();
				} else {
					return "";
				}
			}

			int dept_id = 0;
			if (rs != null) {
				// counter gives each row an id, person_0, person_1 and so on, which the table
				// labels reference with for=; numbering restarts on every call.
				int counter = 0;
				String id_var = "";
				String value = "";
				JSONArray json_array = new JSONArray();
				while (rs.next()) {

					id_var = "person_" + counter++;
					h = rs.getString(1);
					f = rs.getString(2);
					l = rs.getString(3);
					pid = rs.getInt(4);

					// super lame way to find person's department
					statement2 = getConnection()
							.prepareStatement(
									"select dep.name, dep.dept_id from demographics.department dep, demographics.appointment app where dep.dept_id = app.dept_id and app.pid = ? and app.prime = true limit 1");
					statement2.setInt(1, pid);
					rs2 = statement2.executeQuery();
					// One lookup per row for the primary appointment's department. A person
					// without one gets an empty name and dept_id 0, reset here so a previous row's
					// values never carry over.
					if (rs2.next()) {
						dept = rs2.getString(1);
						dept_id = rs2.getInt(2);

					} else {
						dept = "";
						dept_id = 0;
					}

					if (this.isUseHawkid()) {
						value = h;
					} else if (!this.isUseHawkid() && this.isUseObfuscator()) {
						int ob = Obfuscator.obfuscateID(pid);
						value = "" + ob;
					} else {
						value = "" + pid;
					}
					
					// The department id is prepended with a space: dept_id 12 and pid 47897 give
					// "12 47897"; without a primary appointment, "0 47897".
					if (isUseDepartment()) {
						value = "" + dept_id + " " + value;
					}

					// Escaped copies serve the HTML forms only; the json branch stores the raw
					// values, since JSONObject does its own quoting.
					String htmlVar = StringEscapeUtils.escapeHtml(var);
					String htmlValue = StringEscapeUtils.escapeHtml(value);
					String htmlFirst = StringEscapeUtils.escapeHtml(f);
					String htmlLast = StringEscapeUtils.escapeHtml(l);
					String htmlHawkid = StringEscapeUtils.escapeHtml(h);
					String htmlDept = StringEscapeUtils.escapeHtml(dept);

					if (type.equals("radio")) {
						// Table layout emits bare <tr> rows, so the caller supplies the
						// surrounding table; each cell's label points at the row's input id.
						if (isUseTable()) {
							sb.append("<tr>");
							sb.append("<td>");
							sb.append("<input type=\"radio\" id='"
									+ id_var
									+ "' name=\""
									+ htmlVar
									+ "\" value="
									+ ("\"" + htmlValue + "\"") + "/>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlFirst
									+ "</label>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlLast
									+ "</label>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlHawkid
									+ "</label>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlDept
									+ "</label>");
							sb.append("</td>");
							sb.append("</tr>");
						} else {
							sb.append("<label class='radio'><input type=\"radio\" name=\""
									+ htmlVar
									+ "\" value="
									+ ("\"" + htmlValue + "\"") + "/>&nbsp;&nbsp;");
							sb.append(htmlFirst + " " + htmlLast + " - " + htmlHawkid + " : " + htmlDept);
							sb.append("</label>");
						}
					} else if (type.equals("checkbox")) {
						if (isUseTable()) {
							sb.append("<tr>");
							sb.append("<td>");
							sb.append("<input type=\"checkbox\" id='"
									+ id_var
									+ "' name=\""
									+ htmlVar
									+ "\" value="
									+ ("\"" + htmlValue + "\"") + "/>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlFirst
									+ "</label>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlLast
									+ "</label>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlHawkid
									+ "</label>");
							sb.append("</td>");
							sb.append("<td>");
							sb.append("<label for='" + id_var + "'>" + htmlDept
									+ "</label>");
							sb.append("</td>");
							sb.append("</tr>");
						} else {
							sb.append("<label class='checkbox'><input type=\"checkbox\" name=\""
									+ htmlVar
									+ "\" value="
									+ ("\"" + htmlValue + "\"") + "/>&nbsp;&nbsp;");
							sb.append(htmlFirst + " " + htmlLast + " - " + htmlHawkid + " : " + htmlDept);
							sb.append("</label>");
						}
					} else if ("json".equals(type)) {
						JSONObject json_object = new JSONObject();
						json_object.put("variable", var);
						json_object.put("value", value);
						json_object.put("first", f);
						json_object.put("last", l);
						json_object.put("hawkid", h);
						json_object.put("department", dept);
						json_array.put(json_object);
					}
					// Closed every iteration because a new department statement is prepared for
					// each row.
					if (rs2 != null)
						rs2.close();
					if (statement2 != null)
						statement2.close();

				} // end of while rs
				if (rs != null)
					rs.close();
				// json output is one array written after all rows, so no matching rows give [].
				if ("json".equals(type)) {
					sb.append(json_array.toString());
				}
				if (statement != null)
					statement.close();
			}

		} catch (Exception e) {
			// Any failure, SQL errors included, is logged and rethrown as JspTagException; the
			// partly built buffer is discarded.
			log.error("error doing demographics person autocomplete", e);
			throw new JspTagException("error doing demographics person autocomplete", e);
		}

		return sb.toString();
	}

	/**
	 * Sets the firstName
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="firstname to be used in queries."
	 * @param firstName
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Gets the current firstName
	 * 
	 * @return firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Sets the lastName
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="lastname to be used in queries."
	 * @param lastName
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Gets the current lastName
	 * 
	 * @return lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Sets the hawkId
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="hawkId to be used in queries."
	 * @param hawkId
	 */
	public void setHawkId(String hawkId) {
		this.hawkId = hawkId;
	}

	/**
	 * Gets the current hawkId
	 * 
	 * @return hawkId
	 */
	public String getHawkId() {
		return hawkId;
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
	 *                description="limit to be used in queries. Defaults to 12."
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
	 * Sets the useTable
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="boolean to tell whether or not the data format is table, or in some other form"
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

	/**
	 * Sets the useHawkid
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="boolean to tell whether or not to use hawkid in primary field."
	 * @param useHawkid
	 */
	public void setUseHawkid(boolean useHawkid) {
		this.useHawkid = useHawkid;
	}

	/**
	 * Gets the current useHawkid value
	 * 
	 * @return useHawkid
	 */
	public boolean isUseHawkid() {
		return useHawkid;
	}

	/**
	 * Sets the useObfuscator option. Whether to use the pid with obfuscator encryption.
	 * 
	 * @param useObfuscator
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="boolean to signify using obfuscator encryption to display value.  Over-ridden if useHawkid is true."
	 */
	public void setUseObfuscator(boolean useObfuscator) {
		this.useObfuscator = useObfuscator;
	}

	/**
	 * Gets the current useObfuscator setting.
	 * 
	 * @return useObfuscator
	 */
	public boolean isUseObfuscator() {
		return useObfuscator;
	}

	/**
	 * Sets the option to use department as part of the value.  Sets value to: dept_id pid
	 * 
	 * @param useDepartment
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="boolean to signify using department id prepended to person's id."
	 */
	public void setUseDepartment(boolean useDepartment) {
		this.useDepartment = useDepartment;
	}

	/**
	 * Gets the current useDepartment setting.
	 * 
	 * @return useDepartment
	 */
	public boolean isUseDepartment() {
		return useDepartment;
	}

}
