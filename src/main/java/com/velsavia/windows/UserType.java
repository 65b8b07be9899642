package com.velsavia.windows;

/**
 * Type of user for finding application resources.
 */
public enum UserType
{
	/**
	 * The current user.
	 */
	CURRENT_USER,

	/**
	 * All users.
	 */
	ALL_USERS
}
