package com.ibm.lwi.security.nativeproviders;

import com.ibm.lwi.security.impl.GroupInfoImpl;
import com.ibm.lwi.security.impl.UserInfoImpl;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.rolemanagers.os.notification.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * <p>
 * The OS account provider of the role manager. On Linux it reads the account files passwd and
 * group (formats of passwd(5) and group(5)) from the folder that the system property
 * lwi.security.accounts.dir names, /etc when it is unset, afresh at each call. An empty field
 * counts as absent, and a look-up finds nothing while the files cannot be read.
 * </p>
 * 
 * A member of a group that names a group and no user is a nested group.
 */
public class LwiNativeProvider {

	/** The system property that names the folder of the account files. */
	public static final String ACCOUNTS_DIR = "lwi.security.accounts.dir";

	/**
	 * Both names are resolved against ACCOUNTS_DIR at every read, so a change to the property
	 * applies to the next call.
	 */
	private static final String PASSWD = "passwd";
	private static final String GROUP = "group";

	/* Fields of a passwd line and of a group line */
	private static final int NAME = 0;
	/**
	 * passwd fields are name:password:uid:gid:gecos:home:shell; for "bob:x:1001:100::..." the gid
	 * at index 3 is "100".
	 */
	private static final int PW_UID = 2;
	private static final int PW_GID = 3;
	private static final int PW_GECOS = 4;
	private static final int PW_HOME = 5;
	/**
	 * group fields are name:password:gid:members, with members separated by commas.
	 */
	private static final int GR_GID = 2;
	private static final int GR_MEMBERS = 3;

	/* Parts of the comment (GECOS) field */
	private static final int GECOS_FULL_NAME = 0;
	/**
	 * GECOS parts are separated by commas; in "A,B,,,C" part 4 is "C", and that part is read as
	 * the e-mail.
	 */
	private static final int GECOS_OTHER = 4;

	/** Status of getGroupInfo: the info is filled. */
	public static final int INFO_FILLED = 0;
	/** Status of getUserInfo: the account exists and its details are asked for one by one. */
	public static final int INFO_BY_DETAIL = 100;
	/** Status of both: there is no such account. */
	private static final int NOT_FOUND = 1;

	/** Groups whose members administer the system. */
	private static final List<String> ADMIN_GROUPS = Arrays.asList("sudo", "wheel", "admin");

	/** Time between two reads of the notification loop, in milliseconds. */
	private static final long POLL_INTERVAL = 500;

	/** Set to ask the running notification loop to stop. */
	private static volatile boolean stopRequested = false;

	/* Fully qualifed java class from which log messages are produced. */
	private static final String CLASS_NAME = LwiNativeProvider.class.getName();

	public static String[] getUsers() {
		return getUsers(null);
	}

	/**
	 * @param filter '*' stands for any run of characters, every other character for itself; null
	 *            matches all
	 * @return the matching user names, in file order
	 */
	public static String[] getUsers(String filter) {
		Log.logger.entering(CLASS_NAME, "getUsers", "filter: " + filter);
		// The file is read on every call, so the result always reflects the current contents.
		String[] users = names(entries(PASSWD), filter);
		Log.logger.exiting(CLASS_NAME, "getUsers", users);
		return users;
	}

	public static String[] getGroups() {
		return getGroups(null);
	}

	/**
	 * @param filter as for {@link #getUsers(String)}
	 * @return the matching group names, in file order
	 */
	public static String[] getGroups(String filter) {
		Log.logger.entering(CLASS_NAME, "getGroups", "filter: " + filter);
		String[] groups = names(entries(GROUP), filter);
		Log.logger.exiting(CLASS_NAME, "getGroups", groups);
		return groups;
	}

	/**
	 * The user's primary group, then each group whose member list names the user; when nested,
	 * also each group that holds one of those as a nested group, at any depth.
	 */
	public static String[] getGroupsByUser(String user, boolean nested) {
		Log.logger.entering(CLASS_NAME, "getGroupsByUser", new Object[] { "user name: " + user,
				"includeNested: " + nested });
		List<String[]> users = entries(PASSWD);
		List<String[]> groups = entries(GROUP);
		List<String> result = new ArrayList<String>();
		// An unknown user gives an empty array.
		String[] account = find(users, user);
		if (account != null) {
			String gid = field(account, PW_GID);
			// Only the first group with the primary gid counts. An empty gid field gives no
			// primary group.
			for (String[] group : groups) {
				if (gid != null && gid.equals(field(group, GR_GID))) {
					result.add(group[NAME]);
					break;
				}
			}
			// addNew keeps the primary group first and drops a group that is already in the list.
			for (String[] group : groups) {
				if (members(group).contains(user)) {
					addNew(result, group[NAME]);
				}
			}
			// The result list is its own queue: each group found is looked up in turn.
			for (int i = 0; nested && i < result.size(); i++) {
				for (String[] group : groups) {
					if (nestedGroups(group, users, groups).contains(result.get(i))) {
						addNew(result, group[NAME]);
					}
				}
			}
		}
		String[] res = result.toArray(new String[result.size()]);
		Log.logger.exiting(CLASS_NAME, "getGroupsByUser", res);
		return res;
	}

	/**
	 * The users whose primary group is the group and the users that its member list names; when
	 * nested, also the users of its nested groups, at any depth.
	 */
	public static String[] getUsersByGroup(String group, boolean nested) {
		Log.logger.entering(CLASS_NAME, "getUsersByGroup", new Object[] { "group name: " + group,
				"includeNested: " + nested });
		List<String[]> users = entries(PASSWD);
		List<String[]> groups = entries(GROUP);
		List<String> result = new ArrayList<String>();
		List<String[]> todo = new ArrayList<String[]>();
		String[] start = find(groups, group);
		if (start != null) {
			todo.add(start);
		}
		for (int i = 0; i < todo.size(); i++) {
			String gid = field(todo.get(i), GR_GID);
			List<String> members = members(todo.get(i));
			for (String[] account : users) {
				if (gid != null && gid.equals(field(account, PW_GID))
						|| members.contains(account[NAME])) {
					addNew(result, account[NAME]);
				}
			}
			if (nested) {
				for (String name : nestedGroups(todo.get(i), users, groups)) {
					// Never null: nestedGroups returns only names that find already locates in the
					// same groups list.
					String[] inner = find(groups, name);
					if (!todo.contains(inner)) {
						todo.add(inner);
					}
				}
			}
		}
		String[] res = result.toArray(new String[result.size()]);
		Log.logger.exiting(CLASS_NAME, "getUsersByGroup", res);
		return res;
	}

	/**
	 * @return the nested groups of the group
	 */
	public static String[] getGroupsByGroup(String group) {
		Log.logger.entering(CLASS_NAME, "getGroupsByGroup", "group name: " + group);
		List<String[]> groups = entries(GROUP);
		String[] entry = find(groups, group);
		// An unknown group gives an empty array.
		List<String> result = entry == null ? Collections.<String> emptyList()
				: nestedGroups(entry, entries(PASSWD), groups);
		String[] res = result.toArray(new String[result.size()]);
		Log.logger.exiting(CLASS_NAME, "getGroupsByGroup", res);
		return res;
	}

	/**
	 * Sets the registered name of an existing group.
	 * 
	 * @return INFO_FILLED when the group exists, else NOT_FOUND
	 */
	public static int getGroupInfo(String name, GroupInfoImpl info) {
		Log.logger.entering(CLASS_NAME, "getGroupInfo", "group name: " + name);
		String[] group = find(entries(GROUP), name);
		int res = NOT_FOUND;
		if (group != null) {
			info.setRegisteredName(group[NAME]);
			res = INFO_FILLED;
		}
		Log.logger.exiting(CLASS_NAME, "getGroupInfo", res);
		return res;
	}

	/**
	 * The group file holds no description.
	 * 
	 * @return null
	 */
	public static String getGroupDescription(String name) {
		Log.logger.entering(CLASS_NAME, "getGroupDescription", "group name: " + name);
		Log.logger.exiting(CLASS_NAME, "getGroupDescription", null);
		return null;
	}

	/**
	 * Fills nothing: each detail of the user has a method of its own.
	 * 
	 * @return INFO_BY_DETAIL when the user exists, else NOT_FOUND
	 */
	public static int getUserInfo(String name, UserInfoImpl info) {
		Log.logger.entering(CLASS_NAME, "getUserInfo", "user name: " + name);
		// The info object is left untouched; callers fetch each detail with its own method.
		int res = find(entries(PASSWD), name) != null ? INFO_BY_DETAIL : NOT_FOUND;
		Log.logger.exiting(CLASS_NAME, "getUserInfo", res);
		return res;
	}

	/**
	 * @return the name as the passwd file holds it, or null when there is no such user
	 */
	public static String getUserRegisteredName(String name) {
		Log.logger.entering(CLASS_NAME, "getUserRegisteredName", "user name: " + name);
		String[] account = find(entries(PASSWD), name);
		String res = account == null ? null : account[NAME];
		Log.logger.exiting(CLASS_NAME, "getUserRegisteredName", res);
		return res;
	}

	/**
	 * @return the name as the group file holds it, or null when there is no such group
	 */
	public static String getGroupRegisteredName(String name) {
		Log.logger.entering(CLASS_NAME, "getGroupRegisteredName", "group name: " + name);
		String[] group = find(entries(GROUP), name);
		String res = group == null ? null : group[NAME];
		Log.logger.exiting(CLASS_NAME, "getGroupRegisteredName", res);
		return res;
	}

	/**
	 * @return the first part of the user's comment field
	 */
	public static String getUserFullName(String name) {
		Log.logger.entering(CLASS_NAME, "getUserFullName", "user name: " + name);
		String res = gecosPart(name, GECOS_FULL_NAME);
		Log.logger.exiting(CLASS_NAME, "getUserFullName", res);
		return res;
	}

	/**
	 * @return the user's whole comment field
	 */
	public static String getUserDescription(String name) {
		Log.logger.entering(CLASS_NAME, "getUserDescription", "user name: " + name);
		String res = userField(name, PW_GECOS);
		Log.logger.exiting(CLASS_NAME, "getUserDescription", res);
		return res;
	}

	/**
	 * @return the fifth part ("other") of the user's comment field
	 */
	public static String getUserEmail(String name) {
		Log.logger.entering(CLASS_NAME, "getUserEmail", "user name: " + name);
		String res = gecosPart(name, GECOS_OTHER);
		Log.logger.exiting(CLASS_NAME, "getUserEmail", res);
		return res;
	}

	/**
	 * @return the bytes of .face in the user's home directory, or null when there is none
	 */
	public static byte[] getUserIcon(String name) {
		Log.logger.entering(CLASS_NAME, "getUserIcon", "user name: " + name);
		// An empty or missing home field gives no icon.
		String home = userField(name, PW_HOME);
		File face = home == null ? null : new File(home, ".face");
		byte[] icon = null;
		// A missing .face, or one that is a directory, gives null. A read failure is logged at
		// FINE and also gives null.
		if (face != null && face.isFile()) {
			try {
				icon = Files.readAllBytes(face.toPath());
			} catch (IOException exp) {
				Log.logger.logp(Level.FINE, CLASS_NAME, "getUserIcon", home, exp);
			}
		}
		Log.logger.exiting(CLASS_NAME, "getUserIcon", icon);
		return icon;
	}

	/**
	 * @return true for uid 0, or when the user's groups, nested included, hold sudo, wheel or
	 *         admin
	 */
	public static boolean isUserAdministrator(String name) {
		Log.logger.entering(CLASS_NAME, "isUserAdministrator", "username: " + name);
		String[] account = find(entries(PASSWD), name);
		// The uid is compared as text, so only exactly "0" counts. The nested group walk runs only
		// when the uid is not 0, and an unknown user is false.
		boolean res = account != null && ("0".equals(field(account, PW_UID))
				|| !Collections.disjoint(ADMIN_GROUPS, Arrays.asList(getGroupsByUser(name, true))));
		Log.logger.exiting(CLASS_NAME, "isUserAdministrator", "res: " + res);
		return res;
	}

	/**
	 * @return true when both account files can be read
	 */
	public static boolean isNotificationSupported() {
		Log.logger.entering(CLASS_NAME, "isNotificationSupported");
		boolean res = read(PASSWD) != null && read(GROUP) != null;
		Log.logger.exiting(CLASS_NAME, "isNotificationSupported", "res: " + res);
		return res;
	}

	/**
	 * The notification loop: blocks, and every half second reads the account files again and
	 * sends the manager an event for each user or group added, removed or changed since the last
	 * read.
	 * 
	 * @return false at once when the files cannot be read, else true once a stop is asked for
	 */
	public static boolean startNotificaion(NotificationManager manager) {
		Log.logger.entering(CLASS_NAME, "startNotificaion", manager);
		// The first read is the baseline, so accounts that exist at start raise no events.
		Map<String, String> users = snapshot(PASSWD);
		Map<String, String> groups = snapshot(GROUP);
		boolean res = users != null && groups != null;
		// The stop is checked once per round, so it takes effect within about one POLL_INTERVAL
		// plus a read.
		while (res && !stopRequested) {
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException exp) {
				// Restores the interrupt flag for the caller; res stays true.
				Thread.currentThread().interrupt();
				break;
			}
			Map<String, String> newUsers = snapshot(PASSWD);
			Map<String, String> newGroups = snapshot(GROUP);
			// A round in which a file cannot be read is skipped.
			if (newUsers != null && newGroups != null) {
				notifyChanges(manager, INotificationEvent.USER, users, newUsers);
				notifyChanges(manager, INotificationEvent.GROUP, groups, newGroups);
				// The baseline moves only after a round that read both files, so a change made
				// during unreadable rounds is still reported against the last good read.
				users = newUsers;
				groups = newGroups;
			}
		}
		Log.logger.exiting(CLASS_NAME, "startNotificaion", "res: " + res);
		return res;
	}

	/**
	 * @param stop true asks the running notification loop to stop, false withdraws that request
	 */
	public static void stopNotificaion(boolean stop) {
		Log.logger.entering(CLASS_NAME, "stopNotificaion", "stop: " + stop);
		stopRequested = stop;
		Log.logger.exiting(CLASS_NAME, "stopNotificaion");
	}

	/*
	 * Reads an account file, each line split into its fields; null when the file cannot be read.
	 * Blank lines and comments are passed over.
	 */
	private static List<String[]> read(String file) {
		File path = new File(System.getProperty(ACCOUNTS_DIR, "/etc"), file);
		List<String[]> entries = new ArrayList<String[]>();
		try {
			String text = new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8);
			// Lines end at "\n", so a "\r" stays in the last field. split drops trailing empty
			// strings, so a final newline adds no entry.
			for (String line : text.split("\n")) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					// The limit -1 keeps trailing empty fields, so "root:x:0:" gives four fields
					// with an empty member list.
					entries.add(line.split(":", -1));
				}
			}
		} catch (IOException exp) {
			Log.logger.logp(Level.FINE, CLASS_NAME, "read", path.getPath(), exp);
			return null;
		}
		return entries;
	}

	/*
	 * The entries of an account file, none when it cannot be read.
	 */
	private static List<String[]> entries(String file) {
		List<String[]> entries = read(file);
		// An unreadable file counts as empty, so look-ups find nothing instead of failing.
		return entries == null ? Collections.<String[]> emptyList() : entries;
	}

	/*
	 * Each line of an account file by its name; null when the file cannot be read.
	 */
	private static Map<String, String> snapshot(String file) {
		List<String[]> entries = read(file);
		if (entries == null) {
			return null;
		}
		// Keeps file order, so events follow it. If two lines share a name, the later line wins.
		Map<String, String> lines = new LinkedHashMap<String, String>();
		for (String[] entry : entries) {
			// The whole line is the value, so a change to any field, the shell included, counts as
			// CHANGED.
			lines.put(entry[NAME], String.join(":", entry));
		}
		return lines;
	}

	private static void notifyChanges(NotificationManager manager, int objectType,
			Map<String, String> before, Map<String, String> after) {
		// Removals and changes are sent first, then additions in the new file's order.
		for (Map.Entry<String, String> entry : before.entrySet()) {
			String line = after.get(entry.getKey());
			if (line == null) {
				manager.handleNotificaion(INotificationEvent.REMOVED, objectType, entry.getKey());
			} else if (!line.equals(entry.getValue())) {
				manager.handleNotificaion(INotificationEvent.CHANGED, objectType, entry.getKey());
			}
		}
		for (String name : after.keySet()) {
			if (!before.containsKey(name)) {
				manager.handleNotificaion(INotificationEvent.ADDED, objectType, name);
			}
		}
	}

	/*
	 * The names of the entries that match the filter, where '*' stands for any run of characters.
	 */
	private static String[] names(List<String[]> entries, String filter) {
		Pattern pattern = null;
		if (filter != null) {
			StringBuilder regex = new StringBuilder();
			// The limit -1 keeps empty ends: "*o*" becomes "", "o", "" and the pattern becomes
			// .*o.*. Every part is quoted, so "a.*" means a literal "a." followed by anything, and
			// "" matches only an empty name.
			for (String part : filter.split("\\*", -1)) {
				regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
			}
			pattern = Pattern.compile(regex.toString());
		}
		List<String> names = new ArrayList<String>();
		for (String[] entry : entries) {
			// matches requires the whole name, so "s*" selects names that start with s.
			if (pattern == null || pattern.matcher(entry[NAME]).matches()) {
				names.add(entry[NAME]);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private static String[] find(List<String[]> entries, String name) {
		for (String[] entry : entries) {
			// The match is exact and case-sensitive; a null name never matches.
			if (entry[NAME].equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/*
	 * A field of an entry; null when it is empty or missing.
	 */
	private static String field(String[] entry, int index) {
		// An index past the end of a short line gives null instead of an exception.
		return index < entry.length && entry[index].length() > 0 ? entry[index] : null;
	}

	/*
	 * A field of the user's passwd line; null when there is no such user or the field is empty.
	 */
	private static String userField(String user, int index) {
		String[] account = find(entries(PASSWD), user);
		return account == null ? null : field(account, index);
	}

	private static String gecosPart(String user, int part) {
		String gecos = userField(user, PW_GECOS);
		// The limit -1 keeps the part positions; a comment field of "Carol" has no part 4, so the
		// result is null.
		return gecos == null ? null : field(gecos.split(",", -1), part);
	}

	private static List<String> members(String[] group) {
		List<String> members = new ArrayList<String>();
		String list = field(group, GR_MEMBERS);
		// The empty names that ",," produces are skipped.
		for (String member : list == null ? new String[0] : list.split(",")) {
			if (member.length() > 0) {
				members.add(member);
			}
		}
		return members;
	}

	/*
	 * The members of a group that name a group and no user.
	 */
	private static List<String> nestedGroups(String[] group, List<String[]> users,
			List<String[]> groups) {
		List<String> nested = new ArrayList<String>();
		for (String member : members(group)) {
			// A name that is both a user and a group counts as a user member, not as a nested
			// group.
			if (find(groups, member) != null && find(users, member) == null) {
				nested.add(member);
			}
		}
		return nested;
	}

	private static void addNew(List<String> names, String name) {
		if (!names.contains(name)) {
			names.add(name);
		}
	}
}
