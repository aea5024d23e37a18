/*
 * Runs deadline processing once by creating a Notifications instance and calling processDeadline.
 */
package com.talrarex.util.extension.P0010.plannedTask;

import com.talrarex.util.Notifications;

public class CheckNotifications {
	
	public static void check(){
		Notifications notifications = new Notifications();
		notifications.processDeadline();
		}    
}
