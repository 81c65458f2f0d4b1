/*
 * Callback the polling service calls with a host's details after each poll.
 */
package com.belmera.cloud.computers;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public interface ComputerManagerListener {
    void notifyComputerUpdated(ComputerDetails details);
}
