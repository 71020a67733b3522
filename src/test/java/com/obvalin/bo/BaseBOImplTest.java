/*
 * Checks BaseBOImpl against a freshly built demo schema. Before every test, setUp points SvrCtx at
 * a temporary folder, rebuilds the schema through Example.open and saves two depts and three users
 * through bo.update, so each test starts from the same rows. Each test then compares what the
 * business object returns with what the JdbcTemplate reads straight from the tables, or with the
 * day's log file. The helpers turn results into strings such as "[Ann, Bob, Cy]", so one assertion
 * checks both the members and their order.
 */
package com.obvalin.bo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvalin.entity.Entity;
import com.obvalin.entity.demo.Dept;
import com.obvalin.entity.demo.User;
import com.obvalin.example.Example;
import com.obvalin.util.PageInfo;
import com.obvalin.util.SvrCtx;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * BaseBO's jobs against the server at DB_URL, on the example's schema demo: Sales holds Ann and Cy,
 * IT holds Bob.
 */
@SuppressWarnings("rawtypes")
public class BaseBOImplTest {

	/**
	 * Each test gets a new folder, which is removed afterwards, so todaysLog only sees lines
	 * written by that test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * All of these are rebuilt by setUp before each test, so a test may change or delete rows
	 * without affecting the others.
	 */
	private BaseBOImpl bo;
	private JdbcTemplate jdbc;
	private Dept sales;
	private User ann;
	private User bob;
	private User cy;

	@Before
	public void setUp() throws Exception {
		// This comes before any use of bo, so every log line it writes lands under the temporary
		// folder that todaysLog reads.
		SvrCtx.setRealPath(folder.getRoot().getPath());
		bo = Example.open();
		jdbc = bo.getJdbcTemplate();
		// The tables are new and use AUTO_INCREMENT, so ids rise in save order: Ann, Bob, Cy. This
		// is why userNames, which orders by id, gives "[Ann, Bob, Cy]".
		sales = dept("Sales");
		Dept it = dept("IT");
		ann = user("Ann", sales);
		bob = user("Bob", it);
		cy = user("Cy", sales);
	}

	/**
	 * The save goes through bo.update, which the tests expect to write the new id back onto the
	 * object.
	 */
	private Dept dept(String name) {
		Dept dept = new Dept();
		dept.setName(name);
		bo.update(dept);
		return dept;
	}

	private User user(String name, Dept dept) {
		User user = new User();
		user.setName(name);
		user.setDept(dept);
		bo.update(user);
		return user;
	}

	/**
	 * Keeps list order: a list of Ann then Cy gives "[Ann, Cy]".
	 */
	private static String names(List users) {
		List names = new ArrayList();
		for (int i = 0; i < users.size(); i++) {
			names.add(((User) users.get(i)).getName());
		}
		return names.toString();
	}

	/**
	 * Reads the table directly, bypassing bo, so it shows what was really stored.
	 */
	private String userNames() {
		return jdbc.queryForList("SELECT name FROM demo.User ORDER BY id", String.class).toString();
	}

	/**
	 * The log file is named by today's date in yyyy-MM-dd form under logs/. The read throws if
	 * nothing has been logged yet.
	 */
	private String todaysLog() throws Exception {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return new String(Files.readAllBytes(new File(folder.getRoot(), "logs/" + date + ".txt").toPath()), "UTF-8");
	}

	@Test
	public void registersTablesByShortAndQualifiedName() throws Exception {
		// A table resolves by its short and its schema-qualified name. The inherited id resolves
		// to Entity's own field.
		assertEquals(User.class, bo.getTabCls("User"));
		assertEquals(User.class, bo.getTabCls("demo.User"));
		assertEquals(User.class.getDeclaredField("name"), bo.getField(User.class, "name"));
		assertEquals(User.class.getDeclaredField("name"), bo.getField("User", "name"));
		assertEquals(Entity.class.getDeclaredField("id"), bo.getField("demo.User", "id"));
	}

	@Test
	public void saveInsertsThenUpdatesTheSameRow() throws Exception {
		// The first save inserted the row under the id set on the object. The dept column holds
		// the Dept's id.
		assertEquals(ann.getId(), jdbc.queryForInt("SELECT id FROM demo.User WHERE name='Ann'"));
		assertNotNull(ann.getCreateDate());
		assertNotNull(ann.getLastModifyDate());
		assertEquals(sales.getId(), jdbc.queryForInt("SELECT dept FROM demo.User WHERE id=?", ann.getId()));
		ann.setName("Anna");
		// A second save of the same object changes its row instead of adding a new one, so there
		// are still three names.
		bo.update(ann);
		assertEquals("[Anna, Bob, Cy]", userNames());
		// Four threads each save 20 depts at once. Each saved Dept must then find its own name
		// under its own id, so ids must not cross between threads.
		final List depts = Collections.synchronizedList(new ArrayList());
		final List errors = Collections.synchronizedList(new ArrayList());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 20; i++) {
							// getName is the thread's name, such as "Thread-3", so each dept name
							// is unique, for example "Thread-3-7".
							depts.add(dept(getName() + "-" + i));
						}
					} catch (RuntimeException e) {
						errors.add(e);
					}
				}
			};
			threads[t].start();
		}
		// Joining first ensures every save is done before the lists are read.
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
		}
		assertEquals("[]", errors.toString());
		for (int i = 0; i < depts.size(); i++) {
			Dept dept = (Dept) depts.get(i);
			assertEquals(dept.getName(), jdbc.queryForObject("SELECT name FROM demo.Dept WHERE id=?", String.class, dept.getId()));
		}
	}

	@Test
	public void findsOneById() {
		User found = (User) bo.find(User.class, Integer.valueOf(bob.getId()));
		assertEquals("Bob", found.getName());
		// The loaded User carries a Dept holding the foreign key's id.
		assertEquals(bob.dept.getId(), found.getDept().getId());
		assertNotNull(found.getCreateDate());
		assertEquals("Cy", ((User) bo.find(cy)).getName());
		// Looking up by table name gives the raw row in column order: id, name, dept, createDate,
		// lastModifyDate.
		Object[] row = (Object[]) bo.find("User", Integer.valueOf(ann.getId()));
		assertEquals(Integer.valueOf(ann.getId()), row[0]);
		assertEquals("Ann", row[1]);
		User dan = user("Dan", null);
		row = (Object[]) bo.find("User", Integer.valueOf(dan.getId()));
		assertEquals(5, row.length);
		// Dan has no dept, so the dept column is null.
		assertNull(row[2]);
		// A missing id gives null rather than an exception.
		assertNull(bo.find(User.class, Integer.valueOf(99)));
	}

	@Test
	public void listsByValueOperatorOrderAndColumns() {
		assertEquals("[Ann, Bob, Cy]", names(bo.finds(User.class)));
		assertEquals("[Bob]", names(bo.finds(User.class, "name", "Bob")));
		// With the operator "like", "y" is expected to select only Cy, the one name that contains
		// it.
		assertEquals("[Cy]", names(bo.finds(User.class, "name", (Object) "y", "like")));
		// ">" with the order "id DESC" gives the users saved after Ann, newest first.
		assertEquals("[Cy, Bob]", names(bo.finds(User.class, "id", Integer.valueOf(ann.getId()), ">", "id DESC")));
		// Selects only the name column, where id equals Bob's id, so each row is a one-element
		// array.
		List rows = bo.finds("User", "name", "id", (Object) Integer.valueOf(bob.getId()));
		assertEquals(1, rows.size());
		assertArrayEquals(new Object[]{"Bob"}, (Object[]) rows.get(0));
		try {
			bo.finds(User.class, "age", "1");
			fail();
		} catch (RuntimeException e) {
			// The server's error message is expected inside the RuntimeException.
			assertTrue(e.getMessage().contains("Unknown column 'age'"));
		}
	}

	@Test
	public void listsByForeignKeyPath() {
		// The dotted path follows User's dept foreign key to Dept's name column.
		assertEquals("[Ann, Cy]", names(bo.finds(User.class, "dept.name", "Sales")));
		try {
			bo.finds(User.class, "boss.name", "Sales");
			fail();
		} catch (RuntimeException e) {
			assertEquals("unknown field boss in User", e.getMessage());
		}
	}

	@Test
	public void pagesInEachFetchType() {
		// Page 2 with a size of 2, over three rows, holds only the third row, Cy. recordCount gets
		// the total, 3.
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageIndex(2);
		pageInfo.setPageSize(2);
		String sql = "SELECT * FROM User ORDER BY id";
		assertEquals("[Cy]", names(bo.finds(sql, new Object[]{}, pageInfo, 0)));
		assertEquals(3, pageInfo.getRecordCount());
		// Fetch type 0 gives User objects, 1 gives Object[] rows with the name at index 1, and 2
		// gives Maps keyed by column name.
		assertEquals("Cy", ((Object[]) bo.finds(sql, new Object[]{}, pageInfo, 1).get(0))[1]);
		assertEquals("Cy", ((Map) bo.finds(sql, new Object[]{}, pageInfo, 2).get(0)).get("name"));
		assertTrue(bo.finds("SELECT * FROM User WHERE name=?", new Object[]{"Zed"}, pageInfo, 0).isEmpty());
	}

	@Test
	public void isExistLeavesTheRowItselfOut() {
		// other is unsaved, so its id is still -1.
		User other = new User();
		other.setName("Ann");
		assertTrue(bo.isExist(other, "name"));
		// Ann's dept is Sales but other's dept is null, so the pair of fields does not match.
		assertFalse(bo.isExist(other, new String[]{"name", "dept"}));
		other.setDept(sales);
		assertTrue(bo.isExist(other, new String[]{"name", "dept"}));
		// Ann's own row is left out, so her name alone does not count as a duplicate.
		assertFalse(bo.isExist(ann, "name"));
		other.setName("Zed");
		assertFalse(bo.isExist(other, "name"));
		// An unknown field is expected to make isExist answer true.
		assertTrue(bo.isExist(other, "age"));
	}

	@Test
	public void deletesOnlyTheirRows() {
		// Deleting an entity resets its id to -1.
		bo.delete(ann);
		assertEquals(-1, ann.getId());
		assertEquals("[Bob, Cy]", userNames());
		bo.delete(User.class, bob.getId());
		assertEquals("[Cy]", userNames());
		// The id may also be passed as a string, with a qualified table name.
		bo.delete("demo.User", String.valueOf(cy.getId()));
		assertEquals("[]", userNames());
		bo.delete(Dept.class, "name", "IT");
		assertEquals("[Sales]", jdbc.queryForList("SELECT name FROM demo.Dept", String.class).toString());
	}

	@Test
	public void executesOnTheQualifiedTableAndLogs() throws Exception {
		// The unqualified table name is expected to be rewritten to demo.User, and the rewritten
		// statement is what gets logged.
		bo.execute("DELETE FROM User WHERE name='Bob'");
		assertEquals("[Ann, Cy]", userNames());
		assertTrue(todaysLog().contains("DELETE FROM demo.User WHERE name='Bob'"));
		bo.execute("UPDATE demo.User SET name='Ann2' WHERE name='Ann'");
		assertEquals("[Ann2, Cy]", userNames());
	}

	@Test
	public void executeOfARefusedStatementThrowsAndLogsTheError() throws Exception {
		try {
			// A refused statement is expected to log both the statement and the server's error
			// before the exception reaches the caller.
			bo.execute("DELETE FROM User WHERE boss=1");
			fail();
		} catch (RuntimeException e) {
			String log = todaysLog();
			assertTrue(log.contains("DELETE FROM demo.User WHERE boss=1"));
			assertTrue(log.contains("Unknown column 'boss'"));
		}
	}

	@Test
	public void logWritesToTodaysFile() throws Exception {
		bo.log("a line of the log");
		assertTrue(todaysLog().contains("a line of the log"));
	}

}
