/*
 * Maps demo.Dept: a name column on top of Entity's id and dates.
 */
package com.obvalin.entity.demo;

import com.obvalin.entity.Entity;

/**
 * The example's table demo.Dept.
 */
public class Dept extends Entity {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
