/*
 * Checks the OS role manager against small passwd and group files that are written into a fresh
 * temporary folder before each test. The provider is pointed at that folder through the
 * accounts-dir system property, and the @After step clears the property. The tests compare whole
 * arrays, so they also fix the order of results: file order for plain lists, and discovery order
 * for the group and user walks.
 */
package com.ibm.lwi.security.rolemanagers.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;
import com.ibm.lwi.security.interfaces.IGroupInfo;
import com.ibm.lwi.security.interfaces.INotificationEvent;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.interfaces.IUserInfo;
import com.ibm.lwi.security.nativeproviders.LwiNativeProvider;
import com.ibm.lwi.security.rolemanagers.os.notification.NotificationEvent;
import com.ibm.lwi.security.rolemanagers.os.notification.NotificationHandlerTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the role manager on account files of its own: bob and carol are in devs, devs is nested in
 * staff, ops (carol's primary group) is nested in devs and sudo.
 */
public class OSRoleManagerFragmentTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh manager with no
	 * listeners.
	 */
	private final OSRoleManagerFragment manager = new OSRoleManagerFragment();
	private File passwd;

	@Before
	public void writeAccounts() throws IOException {
		// Alice's home is a real folder with a 2x3 PNG .face, so her icon is found; the other
		// homes do not exist, so their icons are null.
		File home = dir.newFolder("alice");
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", new File(home, ".face"));
		passwd = dir.newFile("passwd");
		// Alice's comment field splits on commas into five parts: part 0, "Alice Smith", is her
		// full name and part 4 is her e-mail. Bob's empty field makes both null.
		Files.write(passwd.toPath(), Arrays.asList("root:x:0:0:root:/root:/bin/bash",
				"alice:x:1000:100:Alice Smith,Room 1,,,alice@example.org:" + home + ":/bin/bash",
				"bob:x:1001:100::/nonexistent:/bin/sh", "carol:x:1002:2002:Carol:/nonexistent:/bin/sh"));
		// No user is named devs or ops, so as members they count as nested groups: devs in staff,
		// and ops in devs and sudo.
		Files.write(dir.newFile("group").toPath(), Arrays.asList("root:x:0:", "users:x:100:",
				"staff:x:2000:alice,devs", "devs:x:2001:bob,ops", "ops:x:2002:carol", "sudo:x:27:ops"));
		// The provider reads the files afresh at each call, so the property takes effect at once
		// and the next read sees later appends.
		System.setProperty(LwiNativeProvider.ACCOUNTS_DIR, dir.getRoot().getPath());
	}

	@After
	public void clearAccountsDir() {
		System.clearProperty(LwiNativeProvider.ACCOUNTS_DIR);
	}

	@Test
	public void listsUsersAndGroups() {
		assertArrayEquals(new String[] { "root", "alice", "bob", "carol" }, manager.getUsers());
		// "*o*" becomes ".*" + quoted "o" + ".*", which matches root, bob and carol but not alice.
		assertArrayEquals(new String[] { "root", "bob", "carol" }, manager.getUsers("*o*"));
		// Only '*' is a wildcard, so the dot is literal and no name matches; the manager returns
		// that empty result as null.
		assertNull(manager.getUsers("a.*"));
		assertArrayEquals(new String[] { "root", "users", "staff", "devs", "ops", "sudo" },
				manager.getGroups());
		assertArrayEquals(new String[] { "staff", "sudo" }, manager.getGroups("s*"));
	}

	@Test
	public void groupsOfUser() {
		assertArrayEquals(new String[] { "users", "devs" }, manager.getGroupsByUser("bob", false));
		// The one-argument form includes nested groups: users (primary gid 100) and devs (member
		// list) directly, then staff because it holds devs.
		assertArrayEquals(new String[] { "users", "devs", "staff" }, manager.getGroupsByUser("bob"));
		// Trace: gid 2002 gives ops; devs and sudo hold ops; then staff holds devs.
		assertArrayEquals(new String[] { "ops", "devs", "sudo", "staff" },
				manager.getGroupsByUser("carol", true));
	}

	@Test
	public void usersOfGroup() {
		assertArrayEquals(new String[] { "alice", "bob" }, manager.getUsersByGroup("users", false));
		assertArrayEquals(new String[] { "alice" }, manager.getUsersByGroup("staff", false));
		// With nesting, staff adds bob through devs and carol through ops, whose gid 2002 is her
		// primary group.
		assertArrayEquals(new String[] { "alice", "bob", "carol" },
				manager.getUsersByGroup("staff", true));
	}

	@Test
	public void nestedGroupsOfGroup() {
		assertArrayEquals(new String[] { "devs" }, manager.getGroupsByGroup("staff"));
		// The only member of ops is the user carol, so ops has no nested groups and the empty
		// result is null.
		assertNull(manager.getGroupsByGroup("ops"));
	}

	@Test
	public void groupInfo() {
		IGroupInfo info = manager.getGroupInfo("staff");
		assertEquals("staff", info.getRegisteredName());
		// The group file holds no description, so this stays null.
		assertNull(info.getDescription());
	}

	@Test
	public void userInfoWithIcon() {
		IUserInfo info = manager.getUserInfo("alice");
		assertEquals("alice", info.getRegisteredName());
		assertEquals("Alice Smith", info.getFullName());
		assertEquals("Alice Smith,Room 1,,,alice@example.org", info.getDescription());
		assertEquals("alice@example.org", info.getEmail());
		assertEquals(2, info.getIcon().getWidth(null));
		assertEquals(3, info.getIcon().getHeight(null));
		IUserInfo bob = manager.getUserInfo("bob");
		assertNull(bob.getFullName());
		// Bob's empty comment field gives no full name, and his home /nonexistent has no .face.
		assertNull(bob.getIcon());
	}

	@Test
	public void administrators() {
		assertTrue(manager.isUserAdministrator("root"));
		// carol has uid 1002 but reaches sudo through ops; alice's groups, users and staff, hold
		// no admin group.
		assertTrue(manager.isUserAdministrator("carol"));
		assertFalse(manager.isUserAdministrator("alice"));
	}

	@Test
	public void registeredNames() {
		assertEquals("alice", manager.getUserRegisteredName("alice"));
		assertEquals("devs", manager.getGroupRegisteredName("devs"));
		// devs names only a group, so the user look-up finds nothing.
		assertNull(manager.getUserRegisteredName("devs"));
	}

	/** The only test that starts the notification loop, whose stop request is shared. */
	@Test
	public void notifiesAddedUser() throws Exception {
		final BlockingQueue<INotificationEvent> events = new LinkedBlockingQueue<INotificationEvent>();
		INotificationListener listener = events::add;
		manager.addNotificationListener(listener);
		// The loop must take its first snapshot before dave is written; otherwise dave would
		// already be in it and no ADDED event would follow.
		Thread.sleep(300); // the loop takes its first read
		Files.write(passwd.toPath(), "dave:x:1003:100::/:/bin/sh\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// poll returns null on timeout, so a missed event fails the next line with a
		// NullPointerException.
		INotificationEvent event = events.poll(5, TimeUnit.SECONDS);
		assertEquals(INotificationEvent.ADDED, event.getEventType());
		assertEquals(INotificationEvent.USER, event.getChangeType());
		assertEquals("dave", event.getChangeInfo());
		// A listener that was never added throws the not-found exception, not
		// IllegalStateException, while another listener is registered.
		assertThrows(NotificationListenerNotFoundException.class,
				() -> manager.removeNotificationListener(e -> { }));
		// A listener added after the stopped loop has returned, before it clears the running state,
		// must still get a loop.
		Object lock = field(field(manager, "notificationManager"), "notificationLock");
		// The reflected field names tie this test to private fields, so renaming them breaks it.
		// The 1200 ms sleep spans more than two 500 ms poll intervals.
		synchronized (lock) {
			manager.removeNotificationListener(listener);
			Thread.sleep(1200); // the loop sees the stop and returns
			manager.addNotificationListener(listener);
		}
		// The new loop must read the files before erin is appended, for the same reason as the
		// first sleep.
		Thread.sleep(500);
		Files.write(passwd.toPath(), "erin:x:1004:100::/:/bin/sh\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		event = events.poll(5, TimeUnit.SECONDS);
		assertEquals("erin", event.getChangeInfo());
		// Removing the last listener stops the loop, whose static stop flag is shared with any
		// loop started later.
		manager.removeNotificationListener(listener);
	}

	/**
	 * Looks only at fields declared on the owner's own class, not on its superclasses.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Events are queued by one thread while pool threads run the same task, as the manager does. */
	@Test
	public void deliversEachEventOnceUnderConcurrentRuns() throws InterruptedException {
		final Set<INotificationEvent> delivered = ConcurrentHashMap.newKeySet();
		// Each event has its own name, so 20000 elements in the set means that no event was lost.
		NotificationHandlerTask task = new NotificationHandlerTask(delivered::add);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int i = 0; i < 20000; i++) {
			task.addEvent(new NotificationEvent(INotificationEvent.ADDED, INotificationEvent.USER, "u" + i));
			// Each added event is followed by one run of the same task, so up to four threads run
			// it at once while events are still being queued.
			pool.execute(task);
		}
		pool.shutdown();
		// Fails instead of hanging when the runs do not finish within 30 seconds.
		assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
		assertEquals(20000, delivered.size());
	}

	@Test
	public void rejectsNullAndUnknownNames() {
		IllegalArgumentException exp = assertThrows(IllegalArgumentException.class,
				() -> manager.getGroupsByUser(null));
		// The expected message comes from the bundle, so rewording the bundle entry does not break
		// this test.
		assertEquals(Msg.formatter.getString(Msg.ILLEGAL_USER_NAME_EXP), exp.getMessage());
		assertNull(manager.getUserInfo("nobody"));
		assertNull(manager.getGroupInfo("nobody"));
		// Unknown names give null rather than an empty array or an exception.
		assertNull(manager.getUsersByGroup("nobody", true));
	}

	@Test
	public void notificationErrors() {
		// A fresh manager has never had a listener added, so removal throws IllegalStateException
		// rather than the not-found exception.
		assertThrows(IllegalStateException.class, () -> manager.removeNotificationListener(e -> { }));
		// Neither file can be read in a missing folder, so notifications count as unsupported.
		System.setProperty(LwiNativeProvider.ACCOUNTS_DIR, new File(dir.getRoot(), "none").getPath());
		assertThrows(UnsupportedOperationException.class, () -> manager.addNotificationListener(e -> { }));
	}
}
