package org.cuckoo.core;

/** Stand-in of the ERP host's scheduler (not the host itself). */
public interface ScheduledAction {
	void onTime(ScheduledActionContext context);
}
