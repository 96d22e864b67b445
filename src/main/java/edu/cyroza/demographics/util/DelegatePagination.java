/*
 * Answers a paged table request with JSON listing the people whose primary appointment is in a
 * department delegated to personId. The category attribute picks one of two queries: "department"
 * lists people found in loki.research and links each to viewUrl, and "department_no_profile" lists
 * people absent from it and links to addUrl; any other value falls back to "department". getJSON
 * runs the built statement twice, once for the page of rows and once for the full count, and
 * doStartTag writes the result straight to the response. All request state lives in the tag's
 * fields, and clear resets part of it after each request.
 */
package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.tagUtil.Obfuscator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelegatePagination extends DemographicsTagLibBodyTagSupport{
	private static final Log log = LogFactory.getLog(DelegatePagination.class);

	private static final String DEPARTMENT = "department";
	private static final String DEPARTMENT_NO_PROFILE = "department_no_profile";

	private int personId = 0;
	private String category = null;
	/**
	 * Bound directly as the SQL offset, so it counts rows to skip, not pages.
	 */
	private int page = 0;
	private int limit = 10;
	private int numberColumns;
	private String search;
	private String columns;
	private int sortColumn;
	private String sortOrder;
	private int echo;
	private String viewUrl;
	private String addUrl;

	/**
	 * Only the keys in this map can reach the ORDER BY clause; each maps a column name from the
	 * request to a qualified SQL column.
	 */
	private final HashMap<String,String> sort_column_map = new HashMap<String,String>();

	public DelegatePagination()
	{
		sort_column_map.put("first_name", "per.first_name");
		sort_column_map.put("last_name", "per.last_name");
		sort_column_map.put("department", "dep.name");
	}
	
	public int doStartTag() throws JspTagException
	{
		try
		{
			String json = getJSON();

			ServletResponse res = pageContext.getResponse();
			
			res.setContentType("application/json");
			// The length comes from the default-charset bytes of json, the same encoding
			// IOUtils.toInputStream uses below, so the header matches the body.
			res.setContentLength(json.getBytes().length);
			
			OutputStream out = res.getOutputStream();
			InputStream is = IOUtils.toInputStream(json);
			IOUtils.copy(is,out);
		}
		catch(IOException e)
		{
			log.error("error getting demographics department json",e);
		}
		catch(SQLException e)
		{
			log.error("error getting demographics department json",e);
		}
		catch(JSONException e)
		{
			log.error("error getting demographics department json",e);
		}
		finally
		{
			// Runs even when building the JSON failed, so the connection is released and category,
			// limit, page, numberColumns and search are reset; the other fields keep their values
			// if the tag instance is reused.
			clear();
		}
		
		return SKIP_BODY;
	}

	/**
	 * A convenience method to prepare a properly populated statement.
	 * @param count - return only the count of possible users
	 */
	private PreparedStatement buildStatement(boolean count) throws SQLException{
		PreparedStatement stmt = null;
		String selectPart = count ? " count(*) " : " per.first_name, per.last_name, dep.name, app.pid ";
		int cnt = 1;

		// Parameters are bound in the order of their placeholders: three per search term first,
		// then personId, then limit and offset. For search "ann smith", this means positions 1 to
		// 6 for the terms, 7 for personId, 8 for limit and 9 for page.
		if (DEPARTMENT.equals(category)){
		    stmt = getConnection().prepareStatement("select "+selectPart+"from " +
                    "	demographics.department dep, demographics.person per, demographics.appointment app, demographics.department_delegate depdel, loki.research res " +
                    "where "+
                    generateSearchCriteria()+
                    "	depdel.pid = ? and " +
                    "	app.dept_id = depdel.dept_id and " +
                    "	app.pid = res.id and " +
                    "	app.prime is true and " +
                    "	per.pid = app.pid and " +
                    "	dep.dept_id = app.dept_id " +
                    (count ? "" : ("order by " + generateSortCriteria() +" limit ? offset ? ")));
		    
			if(search != null) {
				String[] arr = StringUtils.split(search.trim(), ' ');
				if(arr.length > 0){
					for(String s : arr){
						stmt.setString(cnt++,"%"+s.toLowerCase()+"%");
						stmt.setString(cnt++,"%"+s.toLowerCase()+"%");
						stmt.setString(cnt++,"%"+s.toLowerCase()+"%");
					}
				}
			}
			stmt.setInt(cnt++, personId);
			if(!count){
				stmt.setInt(cnt++, limit);
			}
			if(!count){
				stmt.setInt(cnt++, page);
			}
		}
        else if (DEPARTMENT_NO_PROFILE.equals(category)){
	        stmt = getConnection().prepareStatement("select "+selectPart+"from " +
                    "	demographics.department dep, demographics.person per, demographics.appointment app, demographics.department_delegate depdel "+
                    "where "+
                    generateSearchCriteria()+
                    "	depdel.pid = ? and " +
                    "	app.dept_id = depdel.dept_id and " +
                    "	dep.dept_id = app.dept_id and " +
                    "	app.prime is true and " +
                    "	per.pid = app.pid and " +
                    "	app.pid in (select pid from demographics.appointment where dept_id in (select dept_id from demographics.department_delegate where pid = ?) " +
                    "and pid not in ( select res.id from loki.research res,demographics.appointment app where app.dept_id in ( select dept_id " +
                    "from demographics.department_delegate where pid = ? ) and res.id = app.pid )) " +
                    (count ? "" : ("order by " + generateSortCriteria() +" limit ? offset ? ")));
	        
			if(search != null){
				String[] arr = StringUtils.split(search.trim(), ' ');
				if(arr.length > 0){
					for(String s : arr){
						stmt.setString(cnt++,"%"+s.toLowerCase()+"%");
						stmt.setString(cnt++,"%"+s.toLowerCase()+"%");
						stmt.setString(cnt++,"%"+s.toLowerCase()+"%");
					}
				}
			}
			// The department_no_profile query has three personId placeholders: the outer delegate
			// join and the two subqueries.
			stmt.setInt(cnt++, personId);
			stmt.setInt(cnt++, personId);
			stmt.setInt(cnt++, personId);
			if (!count){
				stmt.setInt(cnt++, limit);
			}
			if (!count){
				stmt.setInt(cnt++, page);
			}
		}
        else{
            // After category is set to "department", the recursive call takes the first branch and
            // ends there; getJSON then also builds the assume-delegation links.
            category = DEPARTMENT;
            stmt = buildStatement(count);
        }
		return stmt;
	}

	/**
	 * To limit the result set, considering the search criteria, if there is any data.
	 */
    private String generateSearchCriteria() {
        // With no search terms this always-true clause keeps the WHERE syntax valid before the
        // fixed join conditions.
        String returnS = " 1=1 and ";
        if(search != null){
			// The split must match the one in buildStatement, or placeholders and bound values get
			// out of step; blank or all-space search gives an empty array and keeps the 1=1
			// clause.
			String[] arr = StringUtils.split(search.trim(), ' ');
			if(arr.length > 0){
				returnS = " ( ";
				for(int i = 0; i < arr.length; i++){
					returnS += " lower(dep.name) like ? or lower(per.first_name) like ? or lower(per.last_name) like ? or ";
				}
				// This cuts the trailing "or " left after the last term, so the terms end up ORed:
				// a row qualifies if any term matches the department name, first name or last
				// name.
				returnS = StringUtils.substring(returnS, 0, returnS.length()-3);
				returnS += " ) and ";
			}
		}
        return returnS;
	}

	private String getJSON() throws JspTagException, SQLException, JSONException
	{
		JSONObject job = new JSONObject();
		JSONArray jar = new JSONArray();
		try (PreparedStatement stmt = buildStatement(false)) {
			ResultSet rs = stmt.executeQuery();
			while(rs.next())
			{
			    JSONArray tmp_jar = new JSONArray();
				tmp_jar.put(rs.getString(1));
				tmp_jar.put(rs.getString(2));
				tmp_jar.put(rs.getString(3));
				if (DEPARTMENT_NO_PROFILE.equals(category)){
					tmp_jar.put("<a href=\""+addUrl+"?new_id="+Obfuscator.obfuscateID(rs.getInt(4))+"\">[add&nbsp;research&nbsp;profile]</a>");
				}
				else{
	                tmp_jar.put("<a href=\""+viewUrl+"?delegee="+Obfuscator.obfuscateID(rs.getInt(4))+"\">[assume&nbsp;delegation]</a>");
				}
				jar.put(tmp_jar);
			}
			rs.close();
		}
		int count = 0;
		// The count query has no ORDER BY, limit or offset, so it counts every match for the
		// current search rather than only the current page.
		try (PreparedStatement stmt = buildStatement(true)) {
			ResultSet rs = stmt.executeQuery();
			if(rs.next())
				count = rs.getInt(1);
			rs.close();
		}
		
		// echo is sent back unchanged, and both totals use the filtered count.
		job.put("sEcho", echo);
		job.put("iTotalRecords", count);
		job.put("iTotalDisplayRecords", count);
		job.put("aaData", jar);
		return job.toString();
	}

	private String generateSortCriteria() {
		String sort_col = "";
		// The sort column is looked up only if the comma list has exactly numberColumns entries.
		// For "first_name,last_name,department" with numberColumns 3 and sortColumn 1, this gives
		// last_name, which maps to per.last_name; any unknown name falls back to dep.name.
		String[] cols = columns.split(",");
		if(cols.length == numberColumns)
			sort_col = cols[sortColumn];
		sort_col = sort_column_map.get(sort_col);
		if(sort_col == null || "".equals(sort_col))
			sort_col = "dep.name";
		// The checked value is written back into sortOrder, so it stays in effect for later
		// requests on the same instance.
		if(sortOrder == null || "".equals(sortOrder))
			sortOrder = "asc";
		// the sort direction goes straight into the SQL, so only asc/desc may pass
		else if(!"asc".equalsIgnoreCase(sortOrder) && !"desc".equalsIgnoreCase(sortOrder))
			sortOrder = "asc";
		return " "+sort_col+" "+sortOrder+" ";
	}

	private void clear() throws JspTagException
	{
		freeConnection();
		category = null;
		limit = 10;
		page = 0;
		setNumberColumns(0);
		setSearch(null);
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getNumberColumns() {
		return numberColumns;
	}

	public void setNumberColumns(int numberColumns) {
		this.numberColumns = numberColumns;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}
	
	public int getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public int getEcho() {
		return echo;
	}

	public void setEcho(int echo) {
		this.echo = echo;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAddUrl() {
		return addUrl;
	}

	public void setAddUrl(String addUrl) {
		this.addUrl = addUrl;
	}
}
