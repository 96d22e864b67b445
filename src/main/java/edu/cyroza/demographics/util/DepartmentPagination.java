package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* This class provides JSON out put info for use with jquery datatables for a department search
* 
* usage:
* 
 * <pre>
 *    &lt;demographics:departmentPagination
		numberColumns="${numberColumns}"
		columns="${columns}" 
		echo="${echo}"
		sortColumn="${sortColumn}"
		sortOrder="${sortOrder}"
		search="${search}"
		redUrl="${redUrl}"
		greenUrl="${greenUrl}"
		limit="${limit}"
		page="${page}"
		/&gt;
 * </pre>
 * 
 * 
 * And the rendering of the page is performed via JQuery in the html head section.
 * 
 * Note that the echo value is final in the list of arguments to the datatable.  It is used to send back through
 * to the user interface in order to ensure that the datatables know which request is the most recent/relevant
 * 
 *	   $(document).ready(function() {
		$('#tblPersonSearch').dataTable( {
		"bProcessing": true,
		"bServerSide": true,
		"oLanguage": {
			"sSearch": "Search all entries:"
		},
		"sPaginationType": "full_numbers",
		"bJQueryUI": true,
		"sAjaxSource": "yourHomeController.do?method=getDepartmentSearchGreenJson",
		"aoColumns": [
			{ "sName": "field1" },
			{ "sName": "field2" },
			{ "sName": "field3" },
			{ "sName": "field4" },
			{ "sName": "field5" },
			{ "sName": "field6" },
			{ "sName": "field7" }
	    ]});
		});
		
		&lt;table id="tblPersonSearch" class="display"&gt;
		<thead>
		 <tr>
		 <th>Id</th>
		 <th>Name</th>
		 <th>count</th>
		 <th>photo</th>
		 <th>cluster</th>
		 <th>summary</th>
		 <th>action</th>
		 </tr>
		 </thead>
    </table>
 *
  
@jsp.tag name="demographics:departmentPagination"
description="returns json information for general department search and display"
* 
* implements javax.servlet.jsp.tagext.BodyTag
*/
public class DepartmentPagination  extends DemographicsTagLibBodyTagSupport {
	private static final Log log = LogFactory
			.getLog(DepartmentPagination.class);
	
	/**
	 * Row offset, not a page number: with limit 10 the third page is page=20.
	 */
	private int page = 0;
	private int limit = 10;
	
	private int numberColumns;
	private String search;
	private String columns;
	private int sortColumn;
	private String sortOrder;
	
	private int echo;
	
	private String redUrl;
	private String greenUrl;
	
	private String viewUrl;
	
	/**
	 * Maps a column key from columns to the SQL expression ordered by; keys not in the map fall
	 * back to dep.name.
	 */
	private final HashMap<String, String> sort_column_map = new HashMap<>();

	public DepartmentPagination() {
		
		// each column as the query orders by it: the people count and the checks of Functions, for every department
		String everyoneHas = "not exists (select 1 from demographics.person, demographics.appointment app where person.pid = app.pid"
				+ " and app.dept_id = dep.dept_id and app.prime is true and person.pid not in ";
		sort_column_map.put("id", "dep.dept_id");
		sort_column_map.put("name", "dep.name");
		sort_column_map.put("count", "(select count(*) from demographics.person, demographics.appointment app where person.pid = app.pid"
				+ " and app.dept_id = dep.dept_id and app.prime is true)");
		// Holds when no person with a primary appointment lacks a matching row, so a department
		// with nobody in it also counts as true.
		sort_column_map.put("photo", everyoneHas + "(select id from loki.photo where id = person.pid))");
		sort_column_map.put("cluster", everyoneHas + "(select id from loki.author_cluster where valid and id = person.pid))");
		sort_column_map.put("summary", everyoneHas + "(select id from loki.research where id = person.pid and "
				+ "loki.research.description is not null and loki.research.description != ''))");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspTagException {
		
		try {
				
			// A JspTagException is not caught here and propagates; clear() still runs through
			// finally.
			pageContext.getOut().write(this.getJSON());
						
		} catch (IOException e) {
			log.error("error getting demographics department json", e);
		} catch (SQLException e) {
			log.error("error getting demographics department json", e);
		} catch (JSONException e) {
			log.error("error getting demographics department json", e);
		} finally {
			clear();
		}
		return SKIP_BODY;
	}
	
	private String getJSON() throws JspTagException, SQLException, JSONException {

		JSONObject job = new JSONObject();

		String sort_col = "";
		// The key is taken only when columns has exactly numberColumns entries: columns
		// "id,name,count", numberColumns 3 and sortColumn 2 give "count".
		String cols[] = columns.split(",");
		if (cols.length == numberColumns) {
			sort_col = cols[sortColumn];
		}

		if (sort_col == null || "".equals(sort_col)) {
			sort_col = "name";
		}

		// the sort column and order are written into the query text, so only plain identifiers and asc/desc pass
		if (!sort_col.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			sort_col = "name";
		}
		
		// sortOrder is normalized in place because compareTo reads the same field when the page is
		// sorted again in memory.
		if (sortOrder == null || "".equals(sortOrder)) {
			sortOrder = "asc";
		}

		if (!"asc".equalsIgnoreCase(sortOrder) && !"desc".equalsIgnoreCase(sortOrder)) {
			sortOrder = "asc";
		}
		
		int cnt = 1;
		
		JSONArray jar = new JSONArray();

		ArrayList<DepartmentBean> d_beans = new ArrayList<>();
		
		// dep.dept_id as the last ordering key keeps rows with equal sort values in a fixed order,
		// so limit/offset pages neither overlap nor skip rows.
		PreparedStatement stmt = getConnection()
				.prepareStatement("select dep.dept_id, dep.name from demographics.department dep where "
				+ ((!"".equals(search) && search != null) ? " lower(name) like ? "
						: " 1=1 "
				) + " order by " + sort_column_map.getOrDefault(sort_col, "dep.name") + " " + sortOrder + ", dep.dept_id limit ? offset ? ");
		
		// Placeholders are numbered through cnt because the search one exists only for a non-empty
		// search; this test must match the one in the query text. The search matches anywhere in
		// the name, ignoring case.
		if (search != null && !"".equals(search)) {
			stmt.setString(cnt++, "%" + search.toLowerCase() + "%");
		}

		stmt.setInt(cnt++, limit);
		stmt.setInt(cnt++, page);

		ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				
				int dept_id = rs.getInt(1);
				String name = rs.getString(2);
				
				// Departments with a null name are dropped, so a page can hold fewer than limit
				// rows while the totals still count them.
				if (name != null) {
					// Each kept row costs four further lookups through Functions.
					d_beans.add(new DepartmentBean(dept_id, name, peopleCount(dept_id), checkPhoto(dept_id), checkSummary(dept_id), checkCluster(dept_id), sort_col));
				}
			}
			
			rs.close();
			stmt.close();
			
			// Re-sorts only this page with Java comparisons, such as String.compareTo for names;
			// for an unmapped key compareTo returns 0 and the stable sort keeps the database
			// order.
			Collections.sort(d_beans);
			
			for (DepartmentBean db : d_beans) {
				jar.put(db.toJsonObject());
			}
	
			// sEcho goes back unchanged so the client can drop responses to older requests.
			job.put("sEcho", echo);
			// The total ignores the search; the display total counts only name matches.
			job.put("iTotalRecords", totalDepartments(null));
			job.put("iTotalDisplayRecords", totalDepartments(search));
			job.put("aaData", jar);
			
		return job.toString();
	}

	/**
	 * @return total number of departments, or of those whose name matches the search
	 * @throws SQLException
	 */
	private int totalDepartments(String search) throws SQLException {
		int count = 0;
		PreparedStatement stat = getConnection().prepareStatement("select count(*) from demographics.department"
				+ ((search != null && !"".equals(search)) ? " where lower(name) like ?" : ""));
		// Same substring pattern as the page query, so the display total agrees with the filtered
		// rows.
		if (search != null && !"".equals(search)) {
			stat.setString(1, "%" + search.toLowerCase() + "%");
		}
		ResultSet crs = stat.executeQuery();
		if (crs.next()) {
			count = crs.getInt(1);
		}
		stat.close();
		return count;
	}

	/**
	 * @param dept_id
	 * @throws JspTagException
	 */
	private Boolean checkCluster(int dept_id) throws JspTagException {
		return Functions.departmentHasClusters(dept_id);
	}

	/**
	 * @param dept_id
	 * @throws JspTagException
	 */
	private Boolean checkSummary(int dept_id) throws JspTagException {
		return Functions.departmentHasDescriptions(dept_id);
	}

	/**
	 * @param dept_id
	 * @throws JspTagException
	 */
	private Boolean checkPhoto(int dept_id) throws JspTagException {
		return Functions.departmentHasPhotos(dept_id);
	}

	/**
	 * @param dept_id
	 * @throws JspTagException
	 */
	private int peopleCount(int dept_id) throws JspTagException {
		return Functions.personCountByDepartment(dept_id);
	}

	/**
	 * 	clear all provided variables to null or initial state
	 * 	
	 * @throws JspTagException
	 */
	private void clear() throws JspTagException {
		// connection must always be freed
		freeConnection();

		// Only limit, page, numberColumns and search are reset; columns, sortColumn, sortOrder,
		// echo and the URLs keep their last values until set again.
		limit = 10;
		page = 0;
		this.setNumberColumns(0);
		this.setSearch(null);
	}
	
	/**
	 * One department row, and also the in-memory sort key, using its own sort column name and the
	 * outer sortOrder.
	 */
	class DepartmentBean implements Comparable<DepartmentBean>  {
		
		int id;
		String name;
		Integer count;
		Boolean photo;
		Boolean summary;
		Boolean cluster;
		String sort_column;
		
		public DepartmentBean(int id, String name, Integer count, Boolean photo, Boolean summary, Boolean cluster, String sort_column) {
			super();
			this.id = id;
			this.name = name;
			this.count = count;
			this.photo = photo;
			this.summary = summary;
			this.cluster = cluster;
			this.sort_column = sort_column;
		}
		
		/**
		 * Produces one datatables row as an array: name, count, photo, summary, cluster, view
		 * link.
		 */
		public JSONArray toJsonObject() {
			
			JSONArray jar = new JSONArray();
			
			// Escaped before spaces become &nbsp;, so the entity itself is not escaped; names then
			// do not wrap.
			jar.put(name == null ? "" : StringUtils.replace(StringEscapeUtils.escapeHtml(name), " ", "&nbsp;"));
			jar.put(count);
			// true shows the greenUrl image, false the redUrl one.
			jar.put((photo ? "<img alt=\"no\" src=\"" + greenUrl + "\" height=\"16\"/>" : "<img alt=\"no\" src=\"" + redUrl + "\" height=\"16\"/>"));
			jar.put((summary ? "<img alt=\"no\" src=\"" + greenUrl + "\" height=\"16\"/>" : "<img alt=\"no\" src=\"" + redUrl + "\" height=\"16\"/>"));
			jar.put((cluster ? "<img alt=\"no\" src=\"" + greenUrl + "\" height=\"16\"/>" : "<img alt=\"no\" src=\"" + redUrl + "\" height=\"16\"/>"));
			jar.put("<a href=\"" + viewUrl + "?deptId=" + id + "\">[view]</a>");
			
			return jar;
		}
		
		@Override
		public int compareTo(DepartmentBean o) {
			// desc reverses every comparison by multiplying it by -1.
			int direction = "desc".equalsIgnoreCase(sortOrder) ? -1 : 1;
			if ("id".equals(sort_column)) {
				return direction * Integer.compare(id, o.id);
			} else if ("name".equals(sort_column)) {
				return direction * name.compareTo(o.name);
			} else if ("count".equals(sort_column)) {
				return direction * count.compareTo(o.count);
			} else if ("photo".equals(sort_column)) {
				return direction * photo.compareTo(o.photo);
			} else if ("summary".equals(sort_column)) {
				return direction * summary.compareTo(o.summary);
			} else if ("cluster".equals(sort_column)) {
				return direction * cluster.compareTo(o.cluster);
			}
			return 0;
		}
	}
	
	/**
	 * Offset of the first row returned
	 * 
	 * @return
	 */
	public int getPage() {
		return page;
	}
	
	/**
	 * Offset of the first row returned
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 *                description="offset of the first row returned"
	 * @param page
	 */
	public void setPage(int page) {
		this.page = page;
	}
	
	public int getLimit() {
		return limit;
	}

	/**
	 * Amount of rows provided at once
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="limit should match iDisplayLength from json call"
	 * @param limit
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	/**
	 * Variable count related to the columns parameter.  Should be equal so that all columns sent between server and client are
	 * the same.
	 * 
	 * @return
	 */
	public int getNumberColumns() {
		return numberColumns;
	}

	/**
	 * The count of the columns.  Should be a set size based off of what the array it is given represents in columns
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 *                description="number of columns"
	 */
	public void setNumberColumns(int numberColumns) {
		this.numberColumns = numberColumns;
	}

	/**
	 * sSearch needs to be sent to signify searchable
	 * 
	 * @return
	 */
	public String getSearch() {
		return search;
	}
	
	/**
	 * 
	 * @jsp.attribute required="false" rtexprvalue="true"
	 *                description="Common search variable for aggregate search query across information."
	 * @param search
	 */
	public void setSearch(String search) {
		this.search = search;
	}
	
	/**
	 * Integer value related to the column information.  Note that this refers to an index based off of the array provided in the columns
	 * attribute. 
	 * 
	 * @return
	 */
	public int getSortColumn() {
		return sortColumn;
	}

	/**
	 * Column index related to the value array provided in columns.
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true" 
 * 				 description="sorted column index"
	 * @param sortColumn
	 */
	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}
	
	/**
	 * sort order can be asc or desc values intended
	 * 
	 * @return
	 */
	public String getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sort order, intended asc or desc values
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 *                description="sort order"
	 * @param sortOrder
	 */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * This symbolic string array includes key values that are used by the javascript as an array of values that correlate to
	 * the column index noted also via sortColumn.  Thus, the reason only key values that are able to be furthered processed
	 * are noted herein.
	 * 
	 * 
	 * @return
	 */
	public String getColumns() {
		return columns;
	}

	/**
	 * Column virtual array of sorting string(s) by number related to the sortColumn number.
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true" 
			 description="sorting columns"
	 * @param columns
	 */
	public void setColumns(String columns) {
		this.columns = columns;
	}

	public int getEcho() {
		return echo;
	}

	/**
	 * sEcho - to be sent back to the client in order to ensure that the information returned relates to the correct
	 * ajax call being made (in cases where multiple calls big fail over)
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true" 
			 description="echo string sent back to client for purpose of syncing calls"
	 * @param echo
	 */
	public void setEcho(int echo) {
		this.echo = echo;
	}
	
	public String getRedUrl() {
		return redUrl;
	}

	/**
	 * Url to find red light for boolean true/false values, preferable image file
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 * 				description="red url for use with boolean false values"
	 * @param redUrl
	 */
	public void setRedUrl(String redUrl) {
		this.redUrl = redUrl;
	}

	public String getGreenUrl() {
		return greenUrl;
	}

	/**
	 * Url to find green light for boolean true/false values, preferable image file
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 * 				description="green url for use with boolean true values"
	 * @param greenUrl
	 */
	public void setGreenUrl(String greenUrl) {
		this.greenUrl = greenUrl;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	/**
	 * Url to find standardized view action for an id
	 * 
	 * @jsp.attribute required="true" rtexprvalue="true"
	 * 				description="url of the view action for a department id"
	 * @param viewUrl
	 */
	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}
}
