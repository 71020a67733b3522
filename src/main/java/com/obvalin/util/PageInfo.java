package com.obvalin.util;

/**
 * The page that a caller asks for, and what the query found. Pages count from 1; a page size of 0
 * only counts the rows.
 */
public class PageInfo {

	private int pageIndex = 1;
	private int pageSize;
	private int recordCount;
	private String sql;
	private Object[] args;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

}
