package com.obvalin.entity;

import java.util.Date;

/**
 * The base class of every table class: its fields are the id and date columns that every table
 * has. The id is -1 until the row is saved.
 */
public class Entity {

	private int id = -1;
	private Date createDate;
	private Date lastModifyDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getLastModifyDate() {
		return lastModifyDate;
	}

	public void setLastModifyDate(Date lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}

}
