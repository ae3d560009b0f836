/*
 * Answers user and group queries about the operating system's accounts by passing each call to the
 * static LwiNativeProvider, and lets listeners subscribe to change notifications through a
 * NotificationManager. Each lookup that takes a user or group name rejects null with
 * IllegalArgumentException and logs entry and exit on the shared package logger. The array lookups
 * turn an empty result into null. The info lookups combine a status code from the provider with
 * follow-up calls for more detail. The notification manager is the only mutable state: the first
 * add creates it, and it must exist before any remove.
 */
package com.ibm.lwi.security.rolemanagers.os;

import com.ibm.lwi.security.exceptions.NotificationListenerNotFoundException;
import com.ibm.lwi.security.impl.GroupInfoImpl;
import com.ibm.lwi.security.impl.UserInfoImpl;
import com.ibm.lwi.security.interfaces.IGroupInfo;
import com.ibm.lwi.security.interfaces.INotificationListener;
import com.ibm.lwi.security.interfaces.INotificationService;
import com.ibm.lwi.security.interfaces.IRoleManager;
import com.ibm.lwi.security.interfaces.IUserInfo;
import com.ibm.lwi.security.nativeproviders.LwiNativeProvider;
import com.ibm.lwi.security.rolemanagers.os.notification.NotificationManager;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * <p>
 * This class is an implementation of the interfaces IRoleManager and
 * INotificationService.
 * </p>
 * 
 * @see com.ibm.lwi.security.interfaces.IRoleManager
 * @see com.ibm.lwi.security.interfaces.INotificationService
 * 
 */
public class OSRoleManagerFragment implements IRoleManager,
        INotificationService {
    public static final String _sccs_id = "@(#)47 1.6.1.11 src/lwi/security/com.ibm.lwi.security.rolemanagers.os/src/com/ibm/lwi/security/rolemanagers/os/OSRoleManagerFragment.java, lwi_security, 53lwi811, 1224A_53lwi811 5/24/12 06:11:56";

    /**
     * The source class name passed to every entering, exiting and throwing log call.
     */
    private static final String CLASS_NAME = OSRoleManagerFragment.class.getName();
    
    /**
     * Only addNotificationListener assigns this field. It is volatile so that a thread reading it
     * outside the lock sees a fully built manager.
     */
    private volatile NotificationManager notificationManager;

    /**
     * Guards creation of notificationManager, so concurrent first subscribers build only one
     * manager.
     */
    private Object lockObject = new Object();

    public OSRoleManagerFragment() {
    }

    
    /**
     * The logger records the raw provider array, but the caller gets null for both an empty and a
     * null array and never an empty array.
     */
    public String[] getUsers() {
        Log.logger.entering(CLASS_NAME, "getUsers");
        String[] users = LwiNativeProvider.getUsers();
        Log.logger.exiting(CLASS_NAME, "getUsers", users);
        return isEmpty(users) ? null : users;
    }

    
    /**
     * Same mapping as getUsers(), with the filter handed to the provider unchecked, so a null
     * filter is passed on as is.
     */
    public String[] getUsers(String filter) {
        Log.logger.entering(CLASS_NAME, "getUsers", "filter: " + filter);
        String[] users = LwiNativeProvider.getUsers(filter);
        Log.logger.exiting(CLASS_NAME, "getUsers", users);
        return isEmpty(users) ? null : users;
    }

    
    /**
     * Same empty-to-null mapping as getUsers().
     */
    public String[] getGroups() {
        Log.logger.entering(CLASS_NAME, "getGroups");
        String groups[] = LwiNativeProvider.getGroups();
        Log.logger.exiting(CLASS_NAME, "getGroups", groups);
        return isEmpty(groups) ? null : groups;
    }

    
    /**
     * The filter is passed to the provider without a null check, as in getUsers(String).
     */
    public String[] getGroups(String filter) {
        Log.logger.entering(CLASS_NAME, "getGroups", "filter: " + filter);
        String groups[] = LwiNativeProvider.getGroups(filter);
        Log.logger.exiting(CLASS_NAME, "getGroups", groups);
        return isEmpty(groups) ? null : groups;
    }

    
    public String[] getGroupsByUser(String user) {
        // The one-argument form always includes nested membership.
        return getGroupsByUser(user, true);
    }

    
    /**
     * Rejects a null user before calling the provider, so the native code never receives a null
     * name from here. An empty result array comes back as null.
     */
    public String[] getGroupsByUser(String user, boolean nested) {
        Log.logger.entering(CLASS_NAME, "getGroupsByUser", new Object[] { "user name: " + user,
                "includeNested: " + nested });
        if (user == null) {
            IllegalArgumentException exp = new IllegalArgumentException(Msg.formatter
                    .getString(Msg.ILLEGAL_USER_NAME_EXP));
            Log.logger.throwing(CLASS_NAME, "getGroupsByUser", exp);
            throw exp;
        }

        String groups[] = LwiNativeProvider.getGroupsByUser(user,
                nested);
        Log.logger.exiting(CLASS_NAME, "getGroupsByUser", groups);
        return isEmpty(groups) ? null : groups;
    }

    
    /**
     * Mirrors getGroupsByUser for the opposite direction, with the same null check and
     * empty-to-null mapping.
     */
    public String[] getUsersByGroup(String group, boolean nested) {
        Log.logger.entering(CLASS_NAME, "getUsersByGroup", new Object[] { "group name: " + group,
                "includeNested: " + nested });
        if (group == null) {
            IllegalArgumentException exp = new IllegalArgumentException(Msg.formatter
                    .getString(Msg.ILLEGAL_GROUP_NAME_EXP));
            Log.logger.throwing(CLASS_NAME, "getUsersByGroup", exp);
            throw exp;
        }

        String users[] = LwiNativeProvider.getUsersByGroup(group, nested);
        Log.logger.exiting(CLASS_NAME, "getUsersByGroup", users);
        return isEmpty(users) ? null : users;
    }

    
    public String[] getGroupsByGroup(String group) {
        // Trace records for this method use the name getGroupGroups, so searches in the log must
        // use that name.
        Log.logger.entering(CLASS_NAME, "getGroupGroups", "group name: " + group);
        if (group == null) {
            IllegalArgumentException exp = new IllegalArgumentException(Msg.formatter
                    .getString(Msg.ILLEGAL_GROUP_NAME_EXP));
            Log.logger.throwing(CLASS_NAME, "getGroupGroups", exp);
            throw exp;
        }

        String groups[] = LwiNativeProvider.getGroupsByGroup(group);
        Log.logger.exiting(CLASS_NAME, "getGroupGroups", groups);
        return isEmpty(groups) ? null : groups;
    }

    
    public IGroupInfo getGroupInfo(String name) {
        Log.logger.entering(CLASS_NAME, "getGroupInfo", "group name: " + name);
        if (name == null) {
            IllegalArgumentException exp = new IllegalArgumentException(Msg.formatter
                    .getString(Msg.ILLEGAL_GROUP_NAME_EXP));
            Log.logger.throwing(CLASS_NAME, "getGroupInfo", exp);
            throw exp;
        }

        // Each call gets a new info object for the provider to write into, so callers never share
        // one.
        GroupInfoImpl info = new GroupInfoImpl();
        // The provider fills info and returns a status code. INFO_FILLED keeps info as filled.
        // INFO_BY_DETAIL needs a separate description lookup. Any other code yields null.
        int res = LwiNativeProvider.getGroupInfo(name, info);
        // Example: if the provider returns INFO_BY_DETAIL and getGroupDescription returns text,
        // the caller gets info with that description. If the status is neither code, the caller
        // gets null.
        if (res == LwiNativeProvider.INFO_BY_DETAIL) {

            // If the description is missing on the INFO_BY_DETAIL path, the whole result is null,
            // not a partly filled info.
            String description = LwiNativeProvider.getGroupDescription(name);
            if (description != null) {
                info.setDescription(description);
            } else {
                info = null;
            }
        } else if (res != LwiNativeProvider.INFO_FILLED) {
            info = null;
        }

        Log.logger.exiting(CLASS_NAME, "getGroupInfo", info);
        return info;
    }

    
    public IUserInfo getUserInfo(String name) {
        Log.logger.entering(CLASS_NAME, "getUserInfo", "user name: " + name);
        if (name == null) {
            IllegalArgumentException exp = new IllegalArgumentException(Msg.formatter
                    .getString(Msg.ILLEGAL_USER_NAME_EXP));
            Log.logger.throwing(CLASS_NAME, "getUserInfo", exp);
            throw exp;
        }

        UserInfoImpl info = new UserInfoImpl();
        // Same status handling as getGroupInfo, with one difference: on INFO_FILLED the result is
        // also null unless the provider set a non-empty registered name.
        int res = LwiNativeProvider.getUserInfo(name, info);
        if (res == LwiNativeProvider.INFO_BY_DETAIL) {
            // On the INFO_BY_DETAIL path the registered name decides. If it is null, the bare info
            // is returned without the extra fields.
            String registeredName = LwiNativeProvider.getUserRegisteredName(name);

            if (registeredName != null) {
                // If the icon bytes are in a format no ImageIO reader knows, read returns null. An
                // IOException also leaves theIcon null. In either case the icon field ends up null
                // while the other fields are still set.
                byte[] icon = LwiNativeProvider.getUserIcon(name);
                Image theIcon = null;
                if (icon != null) {
                    try {
                        theIcon = ImageIO.read(new ByteArrayInputStream(
                                icon));
                    } catch (IOException exp) {
                        // TODO unexpected exception -> Trace!!!
                    }
                }

                // These setters overwrite whatever the provider wrote during getUserInfo. Each
                // value comes from its own native call, made only after the registered name is
                // known to be non-null.
                info.setRegisteredName(registeredName);
                info.setFullName(LwiNativeProvider.getUserFullName(name));
                info.setDescription(LwiNativeProvider.getUserDescription(name));
                info.setEmail(LwiNativeProvider.getUserEmail(name));
                info.setIcon(theIcon);
            }
        } else if (res != LwiNativeProvider.INFO_FILLED || info.getRegisteredName() == null
                || info.getRegisteredName().length() == 0) {
            info = null;
        }

        Log.logger.exiting(CLASS_NAME, "getUserInfo", info);
        return info;
    }

    
    public boolean isUserAdministrator(String username) {
        Log.logger.entering(CLASS_NAME, "isUserAdministrator", "username: " + username);
        // Starts false, but every path either replaces it with the provider's answer or throws.
        boolean res = false;
        if (username != null) {
            res = LwiNativeProvider.isUserAdministrator(username);
        } else {
            // Unlike the name lookups above, this exception carries no message text.
            IllegalArgumentException exp = new IllegalArgumentException();
            Log.logger.throwing(CLASS_NAME, "isUserAdministrator", exp);
            throw exp;
        }
        Log.logger.exiting(CLASS_NAME, "isUserAdministrator", "res: " + res);
        return res;
    }
    
    public void addNotificationListener(INotificationListener listener)
            throws UnsupportedOperationException, IllegalStateException,
            IllegalArgumentException {
    	Log.logger.entering(CLASS_NAME, "addNotificationListener", listener);

		// Platform support is checked first, so where notifications are unsupported no manager is
		// ever created.
		if (!LwiNativeProvider.isNotificationSupported()){
			UnsupportedOperationException x = new UnsupportedOperationException();
			Log.logger.throwing(CLASS_NAME, "addNotificationListener", x);
			throw x;
		}

		// Lazily create the notification manager on first subscription
		if (this.notificationManager == null) {
			synchronized (this.lockObject) {
				if (this.notificationManager == null) {
					this.notificationManager = new NotificationManager();
				}
			}
		}

		// The listener is passed on without a null check here, so any check on it belongs to
		// NotificationManager.
		this.notificationManager.addNotificationListener(listener);

		Log.logger.exiting(CLASS_NAME, "addNotificationListener");
	}

	public void removeNotificationListener(INotificationListener listener)
			throws UnsupportedOperationException, IllegalStateException,
			NotificationListenerNotFoundException {
		
    	Log.logger.entering(CLASS_NAME, "removeNotificationListener", listener);

		if (!LwiNativeProvider.isNotificationSupported()){
			UnsupportedOperationException x = new UnsupportedOperationException();
			Log.logger.throwing(CLASS_NAME, "removeNotificationListener", x);
			throw x;
		}

		// A remove before any add finds no manager and fails with IllegalStateException. A
		// listener unknown to an existing manager is left for the manager to report.
		if (this.notificationManager == null) {
			IllegalStateException x = new IllegalStateException(Msg.formatter
					.getString(Msg.NULL_NOTIFICATION_MGR));
			Log.logger.throwing(CLASS_NAME, "removeNotificationListener", x);
			throw x;
		}

		this.notificationManager.removeNotificationListener(listener);

		Log.logger.exiting(CLASS_NAME, "removeNotificationListener");
	}

    /**
     * Returns true only for a non-null array of length zero. The callers above use it to turn
     * empty results into null while null results pass through as null.
     */
    private boolean isEmpty(String[] strs) {
        return strs != null && strs.length == 0;
    }

	/**
	 * Returns the provider's answer directly, with no empty-string check. getUserInfo, by
	 * contrast, treats an empty registered name as missing on its INFO_FILLED path.
	 */
	public String getUserRegisteredName(String username) {
		Log.logger.entering(CLASS_NAME, "getUserRegisteredName", 
							"user name: "+username);
        if (username == null) {
        	IllegalArgumentException exp = new IllegalArgumentException();
        	Log.logger.throwing(CLASS_NAME, "getUserRegisteredName", exp);
        	throw exp;
		}
		
		String registeredName = LwiNativeProvider.getUserRegisteredName(username);
		Log.logger.exiting(CLASS_NAME, "getUserRegisteredName", registeredName);
		return registeredName;
	}

	
	/**
	 * The group counterpart of getUserRegisteredName. A null name throws an
	 * IllegalArgumentException with no message, and the provider's answer is returned unchanged.
	 */
	public String getGroupRegisteredName(String groupName) {
		Log.logger.entering(CLASS_NAME, "getGroupRegisteredName", 
							"group name: "+groupName);
        if (groupName == null) {
        	IllegalArgumentException exp = new IllegalArgumentException();
        	Log.logger.throwing(CLASS_NAME, "getGroupRegisteredName", exp);
        	throw exp;
		}

		String registeredName = LwiNativeProvider.getGroupRegisteredName(groupName);
		Log.logger.exiting(CLASS_NAME, "getGroupRegisteredName", registeredName);
		return registeredName;
	}
    
}
