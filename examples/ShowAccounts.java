/*
 * An example that does the part of the program that loads the OS role manager: it creates
 * OSRoleManagerFragment, shows one user and one group, and with SECONDS prints the account change
 * notifications for that long. Run from the project root after mvn -B test:
 *
 *     java -cp target/classes examples/ShowAccounts.java USER GROUP [SECONDS]
 */

import com.ibm.lwi.security.interfaces.IGroupInfo;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.interfaces.IUserInfo;
import com.ibm.lwi.security.rolemanagers.os.OSRoleManagerFragment;

/**
 * Prints one look-up per line, with nothing cached between them; with a third argument it then
 * watches for account changes.
 */
public class ShowAccounts {

	public static void main(String[] args) throws Exception {
		// USER and GROUP are required: fewer than two arguments throw
		// ArrayIndexOutOfBoundsException here.
		String user = args[0];
		String group = args[1];
		OSRoleManagerFragment manager = new OSRoleManagerFragment();

		System.out.println("users: " + text(manager.getUsers()));
		System.out.println("groups: " + text(manager.getGroups()));
		System.out.println("groups of " + user + ": " + text(manager.getGroupsByUser(user)));
		IUserInfo userInfo = manager.getUserInfo(user);
		// getUserInfo returns null for an unknown user, which prints as "none".
		System.out.println("user info of " + user + ": " + (userInfo == null ? "none"
				: "registered name " + text(userInfo.getRegisteredName())
						+ ", full name " + text(userInfo.getFullName())
						+ ", description " + text(userInfo.getDescription())
						+ ", e-mail " + text(userInfo.getEmail())
						+ ", icon " + (userInfo.getIcon() == null ? "none"
								: userInfo.getIcon().getWidth(null) + "x" + userInfo.getIcon().getHeight(null))));
		System.out.println("administrator " + user + ": " + manager.isUserAdministrator(user));
		System.out.println("users of " + group + ", nested included: "
				+ text(manager.getUsersByGroup(group, true)));
		System.out.println("nested groups of " + group + ": " + text(manager.getGroupsByGroup(group)));
		IGroupInfo groupInfo = manager.getGroupInfo(group);
		System.out.println("group info of " + group + ": " + (groupInfo == null ? "none"
				: "registered name " + text(groupInfo.getRegisteredName())
						+ ", description " + text(groupInfo.getDescription())));

		if (args.length > 2) {
			// Any event type other than ADDED or REMOVED prints as CHANGED, and any change type
			// other than USER prints as GROUP.
			INotificationListener listener = event -> System.out.println("event: "
					+ (event.getEventType() == INotificationEvent.ADDED ? "ADDED"
							: event.getEventType() == INotificationEvent.REMOVED ? "REMOVED" : "CHANGED")
					+ " " + (event.getChangeType() == INotificationEvent.USER ? "USER" : "GROUP")
					+ " " + event.getChangeInfo());
			manager.addNotificationListener(listener);
			// SECONDS is whole seconds, for example 10 becomes 10000 ms; text that is not a number
			// throws NumberFormatException.
			Thread.sleep(Long.parseLong(args[2]) * 1000);
			manager.removeNotificationListener(listener);
			// The notification pool's threads would keep the program alive for a while.
			System.exit(0);
		}
	}

	/**
	 * Null prints "none", a String[] is joined with ", " (for example {"a", "b"} gives "a, b"),
	 * and anything else uses toString.
	 */
	private static String text(Object value) {
		return value == null ? "none"
				: value instanceof String[] ? String.join(", ", (String[]) value) : value.toString();
	}
}
