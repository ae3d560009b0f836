package com.ibm.lwi.security.interfaces;

/**
 * Look-ups of the users and groups of an account registry. A look-up that finds nothing returns
 * null.
 */
public interface IRoleManager {

	/**
	 * @return all user names
	 */
	String[] getUsers();

	/**
	 * @param filter a name pattern where '*' stands for any run of characters
	 * @return the user names that match the filter
	 */
	String[] getUsers(String filter);

	/**
	 * @return all group names
	 */
	String[] getGroups();

	/**
	 * @param filter a name pattern where '*' stands for any run of characters
	 * @return the group names that match the filter
	 */
	String[] getGroups(String filter);

	/**
	 * @return the groups of the user, nested groups included
	 */
	String[] getGroupsByUser(String user);

	/**
	 * @param nested whether the groups that hold the user's groups count too
	 * @return the groups of the user
	 */
	String[] getGroupsByUser(String user, boolean nested);

	/**
	 * @param nested whether the users of the nested groups count too
	 * @return the users of the group
	 */
	String[] getUsersByGroup(String group, boolean nested);

	/**
	 * @return the groups that the group holds as members
	 */
	String[] getGroupsByGroup(String group);

	/**
	 * Returns null when the registry has no group of that name.
	 */
	IGroupInfo getGroupInfo(String name);

	/**
	 * Returns null when the registry has no user of that name; otherwise a detail the account
	 * lacks is null.
	 */
	IUserInfo getUserInfo(String name);

	/**
	 * Whether the user administers the system; the rule comes from the provider behind the
	 * implementation.
	 */
	boolean isUserAdministrator(String username);

	/**
	 * @return the user's name as the registry holds it, or null
	 */
	String getUserRegisteredName(String username);

	/**
	 * @return the group's name as the registry holds it, or null
	 */
	String getGroupRegisteredName(String groupName);
}
