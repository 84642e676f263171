/*
 * Tests JsonHelp: writing objects with filter, name and value callbacks or with an exclusion list,
 * null strings written as "", untyped and typed parsing, and bad text giving null or an empty
 * list.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonHelpTest {
	/**
	 * The public no-argument constructor and setters let parsing fill User objects.
	 */
	public static class User {
		private String name, mail;
		public User() {}
		User(String name, String mail) {
			this.name = name;
			this.mail = mail;
		}
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getMail() { return mail; }
		public void setMail(String mail) { this.mail = mail; }
	}

	@Test
	void toJSONStringWithFilters() {
		assertEquals("{\"NAME\":\"a!\"}", JsonHelp.toJSONString(new User("a", "m"),
				(name, value) -> !name.equals("mail"), (name, value) -> name.toUpperCase(), (name, value) -> value + "!"));
	}

	@Test
	void toJSONStringExcludesAndBlanksNulls() {
		// name is excluded by the array, and the null mail comes out as "".
		assertEquals("{\"mail\":\"\"}", JsonHelp.toJSONString(new User("a", null), new String[] {"name"}));
		// mail is expected before name, although name is declared first.
		assertEquals("{\"mail\":\"\",\"name\":\"a\"}", JsonHelp.toJSONString(new User("a", null)));
	}

	@Test
	void parseObjectAndArray() {
		JSONObject object = JsonHelp.parseObject("{\"name\":\"a\"}");
		assertEquals("a", object.getString("name"));
		List<JSONObject> list = JsonHelp.parseArray("[{\"name\":\"a\"},{\"name\":\"b\"}]");
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(list.get(0).getString("name"), list.get(1).getString("name")));
	}

	@Test
	void parseIntoGivenTypes() {
		assertEquals("a", JsonHelp.<User>parseObject("{\"name\":\"a\"}", User.class).getName());
		// The extra classes give the map's key and value types, so the values come back as User
		// instances.
		Map<String, User> map = JsonHelp.parseObject("{\"k\":{\"name\":\"b\"}}", Map.class, String.class, User.class);
		assertEquals("b", map.get("k").getName());
		assertEquals("c", JsonHelp.<User>parseArray("[{\"name\":\"c\"}]", User.class).get(0).getName());
	}

	@Test
	void badTextGivesNullOrEmpty() {
		// Malformed text gives null for an object and an empty list for an array, and null input
		// also gives an empty list.
		assertNull(JsonHelp.parseObject("{bad"));
		assertTrue(JsonHelp.parseArray("[bad").isEmpty());
		assertTrue(JsonHelp.parseArray(null).isEmpty());
	}
}
