package com.obvalin.entity.demo;

import com.obvalin.entity.Entity;

/**
 * The example's table demo.User, with a foreign key to demo.Dept; a foreign key must be public.
 */
public class User extends Entity {

	private String name;
	public Dept dept;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Dept getDept() {
		return dept;
	}

	public void setDept(Dept dept) {
		this.dept = dept;
	}

}
