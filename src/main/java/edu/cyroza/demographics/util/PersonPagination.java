/*
 * JSP tag that serves one page of a searchable, sortable person table as JSON. Tag attributes set
 * the search words, column list, sort index and direction, paging values and echo token.
 * doStartTag calls getJSON, which uses buildStatement twice: once for the page rows and once for
 * the matching total. buildStatement assembles its SQL from generateSearchCriteria and
 * generateSortCriteria and must bind exactly as many values as those fragments leave placeholders.
 * clear then frees the connection and resets part of the state.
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

public class PersonPagination extends DemographicsTagLibBodyTagSupport {

	private static final Log log = LogFactory.getLog(PersonPagination.class);

	private String category = null;
	private int page = 0;
	private int limit = 10;
	private int numberColumns;
	private String search;
	private String columns;
	private int sortColumn;
	private String sortOrder;
	private int echo;
	private String viewUrl;

	/**
	 * Whitelist from client column names to SQL expressions; only values found here reach the
	 * order by text.
	 */
	private final HashMap<String, String> sort_column_map = new HashMap<String, String>();

	public PersonPagination() {
		sort_column_map.put("first", "per.first_name");
		sort_column_map.put("middle", "per.middle_name");
		sort_column_map.put("last", "per.last_name");
		sort_column_map.put("title", "per.title");
	}

	/**
	 * Writes the JSON straight to the response and skips the body. Errors are only logged, leaving
	 * the response empty, and clear runs in finally either way.
	 */
	public int doStartTag() throws JspTagException {
		try {
			String json = getJSON();
			ServletResponse res = pageContext.getResponse();
			res.setContentType("application/json");
			// Uses the same default-charset bytes that toInputStream writes, so the header matches
			// the copied length.
			res.setContentLength(json.getBytes().length);

			OutputStream out = res.getOutputStream();
			InputStream is = IOUtils.toInputStream(json);

			IOUtils.copy(is, out);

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

	/**
	 * With count true it selects count(*) under the same filter, with no ordering or paging.
	 * Placeholders bind in text order: four per search word, then limit and offset.
	 */
	private PreparedStatement buildStatement(boolean count) throws SQLException {
		PreparedStatement stmt = null;
		String selectPart = (count) ? " count(*) " : " per.first_name, per.middle_name, per.last_name, per.title, per.pid ";
		int cnt = 1;
		stmt = getConnection().prepareStatement(
				"select " + selectPart + 
				"from " + 
				"	demographics.person per " +
				"where " + generateSearchCriteria() + " 1=1 " + (count ? "" : 
				"order by " + generateSortCriteria() + " limit ? offset ? "));	
			
				// Must split exactly as generateSearchCriteria does, so each word fills its four
				// like markers with the same lower-cased %word% pattern.
				if (search != null) {
					String[] arr = StringUtils.split(search.trim(), ' ');
					if (arr.length > 0) {
						for (String s : arr) {
								stmt.setString(cnt++, "%"+s.toLowerCase()+"%");
								stmt.setString(cnt++, "%"+s.toLowerCase()+"%");
								stmt.setString(cnt++, "%"+s.toLowerCase()+"%");
								stmt.setString(cnt++, "%"+s.toLowerCase()+"%");
							}
						}
					}
				if (!count) stmt.setInt(cnt++, limit); 
				// page is bound as OFFSET, so it counts rows to skip.
				if (!count) stmt.setInt(cnt++, page);
				
				return stmt;
			}
	
	public static void main(String[] args) {
		PersonPagination pagination = new PersonPagination();
		pagination.setSearch("r");
		System.out.println(pagination.generateSearchCriteria());
	}
	

	/**
	 * Returns a where prefix ending in "and" for the "1=1" buildStatement appends. A null, empty
	 * or all-space search gives " 1=1 and ". Otherwise every word adds four like tests, all joined
	 * by "or". Example: "ann lee" gives eight tests in one group, matching either word in any of
	 * the four columns.
	 */
	private String generateSearchCriteria() {
		String returnS = " 1=1 and ";

		if (search != null) {
			String[] arr = StringUtils.split(search.trim(), ' ');
			if (arr.length > 0) {
				returnS = " ( ";
				for (int i = 0; i < arr.length; i++) {
					returnS += " lower(per.title) like ? or lower(per.middle_name) like ? " +
							" or lower(per.first_name) like ? or lower(per.last_name) like ? or ";
				}
				// Drops the trailing "or " (three characters) left by the last word.
				returnS = StringUtils.substring(returnS, 0, returnS.length() - 3);
				returnS += " ) and ";
			}
		}

		return returnS;
	}

	/**
	 * Runs the page query, then the count query; both totals carry the filtered count.
	 */
	private String getJSON() throws JspTagException, SQLException, JSONException {

		JSONObject job = new JSONObject();
		JSONArray jar = new JSONArray();

		PreparedStatement stmt = buildStatement(false);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			JSONArray tmp_jar = new JSONArray();
			tmp_jar.put(rs.getString(1));
			tmp_jar.put(rs.getString(2));
			tmp_jar.put(rs.getString(3));
			tmp_jar.put(rs.getString(4));
			// Fifth cell is a link to viewUrl whose personId is derived from the pid column.
			tmp_jar.put("<a href=\"" + viewUrl + "?personId=" + Obfuscator.obfuscateID(rs.getInt(5)) + "\">[view]</a>");
			jar.put(tmp_jar);
		}
		rs.close();
		stmt.close();

		int count = 0;
		stmt = buildStatement(true);
		rs = stmt.executeQuery();
		if (rs.next()) {
			count = rs.getInt(1);
		}
		rs.close();
		stmt.close();

		job.put("sEcho", echo);
		job.put("iTotalRecords", count);
		job.put("iTotalDisplayRecords", count);
		job.put("aaData", jar);

		return job.toString();
	}

	/**
	 * The sort name is columns[sortColumn], used only when columns has exactly numberColumns
	 * entries; names absent from sort_column_map fall back to per.last_name. Example:
	 * "first,middle,last,title,link", 5 and 0 give per.first_name asc. columns must be non-null.
	 */
	private String generateSortCriteria() {
		String sort_col = "";
		
		String[] cols = columns.split(",");
		if (cols.length == this.numberColumns) {
			sort_col = cols[this.sortColumn];
		}
		
		sort_col = sort_column_map.get(sort_col);
		if (sort_col == null || "".equals(sort_col)) {
			sort_col = "per.last_name";
		}
		
		// The normalised direction is stored back in sortOrder, so it persists on this instance.
		if (sortOrder == null || "".equals(sortOrder)) {
			sortOrder = "asc";
		} else if (!"asc".equalsIgnoreCase(sortOrder) && !"desc".equalsIgnoreCase(sortOrder)) {
			// only a known direction may reach the SQL text
			sortOrder = "asc";
		}
		
		return " " + sort_col + " " + sortOrder + " ";
	}

	/**
	 * sortColumn, sortOrder, columns, echo and viewUrl are not reset and keep their last values
	 * until set again.
	 */
	private void clear() throws JspTagException {
		freeConnection();

		category = null;
		limit = 10;
		page = 0;
		
		setNumberColumns(0);
		setSearch(null);
		
	}

	/**
	 * @return the page
	 */
	public int getPage() {
		return page;
	}

	/**
	 * @param page
	 *            the page to set
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @param limit
	 *            the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @return the numberColumns
	 */
	public int getNumberColumns() {
		return numberColumns;
	}

	/**
	 * @param numberColumns
	 *            the numberColumns to set
	 */
	public void setNumberColumns(int numberColumns) {
		this.numberColumns = numberColumns;
	}

	/**
	 * @return the search
	 */
	public String getSearch() {
		return search;
	}

	/**
	 * @param search
	 *            the search to set
	 */
	public void setSearch(String search) {
		this.search = search;
	}

	/**
	 * @return the sortColumn
	 */
	public int getSortColumn() {
		return sortColumn;
	}

	/**
	 * @param sortColumn
	 *            the sortColumn to set
	 */
	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	/**
	 * @return the sortOrder
	 */
	public String getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder
	 *            the sortOrder to set
	 */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * @return the columns
	 */
	public String getColumns() {
		return columns;
	}

	/**
	 * @param columns
	 *            the columns to set
	 */
	public void setColumns(String columns) {
		this.columns = columns;
	}

	/**
	 * @return the echo
	 */
	public int getEcho() {
		return echo;
	}

	/**
	 * @param echo
	 *            the echo to set
	 */
	public void setEcho(int echo) {
		this.echo = echo;
	}

	/**
	 * @return the viewUrl
	 */
	public String getViewUrl() {
		return viewUrl;
	}

	/**
	 * @param viewUrl
	 *            the viewUrl to set
	 */
	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
