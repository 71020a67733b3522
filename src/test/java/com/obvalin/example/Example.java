/*
 * Builds the demo schema on the server named by the DB_URL environment variable, then runs
 * BaseBOImpl through a save, find, list, page and delete. open must run first: it recreates the
 * tables and returns a BaseBOImpl that is wired to the JdbcTemplate and knows the table classes.
 * Both main and the tests build on it.
 */
package com.obvalin.example;

import com.obvalin.bo.BaseBOImpl;
import com.obvalin.entity.demo.Dept;
import com.obvalin.entity.demo.User;
import com.obvalin.util.PageInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Saves, finds, lists, pages and deletes rows of the schema demo on the server at DB_URL.
 */
public class Example {

	/**
	 * Creates the schema demo anew and returns a BaseBOImpl that knows its table classes.
	 */
	public static BaseBOImpl open() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(System.getenv("DB_URL"), "root", ""));
		// The schema is dropped first, so every call starts from empty tables and fresh ids.
		jdbc.execute("DROP SCHEMA IF EXISTS demo");
		jdbc.execute("CREATE SCHEMA demo");
		// These column names match Entity's createDate and lastModifyDate fields.
		String dates = "createDate DATETIME, lastModifyDate DATETIME";
		jdbc.execute("CREATE TABLE demo.Dept (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), " + dates + ")");
		jdbc.execute("CREATE TABLE demo.User (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), dept INT, " + dates + ")");
		BaseBOImpl bo = new BaseBOImpl();
		bo.setJdbcTemplate(jdbc);
		// The tests expect this call to register User and Dept by their short and their qualified
		// names.
		bo.setEntity(new File(User.class.getResource("").toURI()), "com/obvalin");
		return bo;
	}

	public static void main(String[] args) throws Exception {
		BaseBOImpl bo = open();
		Dept sales = new Dept();
		sales.setName("Sales");
		bo.update(sales);
		Dept it = new Dept();
		it.setName("IT");
		bo.update(it);
		String[][] users = {{"Ann", "Sales"}, {"Bob", "IT"}, {"Cy", "Sales"}};
		for (int i = 0; i < users.length; i++) {
			User user = new User();
			user.setName(users[i][0]);
			user.setDept(users[i][1].equals("Sales") ? sales : it);
			bo.update(user);
			System.out.println("saved: User " + user.getId() + " " + user.getName());
		}

		// Id 1 is Ann, the first user saved into the new table.
		User found = (User) bo.find(User.class, Integer.valueOf(1));
		System.out.println("found: User " + found.getId() + " " + found.getName() + ", dept " + found.getDept().getId());

		List sold = bo.finds(User.class, "dept.name", "Sales");
		for (int i = 0; i < sold.size(); i++) {
			System.out.println("in Sales: " + ((User) sold.get(i)).getName());
		}

		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageIndex(2);
		pageInfo.setPageSize(2);
		// Page 2 with a size of 2, over three users, prints only the third row, with the total of
		// 3.
		List page = bo.finds("SELECT id, name FROM User ORDER BY id", new Object[]{}, pageInfo, 1);
		for (int i = 0; i < page.size(); i++) {
			System.out.println("page 2 of " + pageInfo.getRecordCount() + " rows: " + Arrays.toString((Object[]) page.get(i)));
		}

		// Deleting Ann leaves 2 users.
		bo.delete(found);
		System.out.println("deleted: User 1; left: " + bo.finds(User.class).size());
	}

}
