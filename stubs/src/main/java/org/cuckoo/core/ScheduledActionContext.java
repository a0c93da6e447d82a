package org.cuckoo.core;

/** Stand-in of the ERP host's scheduler (not the host itself): the context of one tick. */
public class ScheduledActionContext {
}
