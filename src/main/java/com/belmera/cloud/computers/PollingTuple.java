/*
 * Bundles a computer's details with a polling thread, a lock object created fresh for each
 * instance, and the time of its last successful poll.
 */
package com.belmera.cloud.computers;

import com.belmera.cloud.nvstream.http.ComputerDetails;

class PollingTuple {
    public final ComputerDetails computer;
    public final Object networkLock;
    public Thread thread;
    
    public long lastSuccessfulPollMs;

    public PollingTuple(ComputerDetails computer, Thread thread) {
        this.computer = computer;
        this.thread = thread;
        this.networkLock = new Object();
    }
}
