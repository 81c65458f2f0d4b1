package com.belmera.cloud.utils;

import android.app.Activity;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;

public class ServerHelper {
    // filled by the stream-start work
    public static ComputerDetails.AddressTuple getCurrentAddressFromComputer(ComputerDetails computer) {
        return computer.activeAddress;
    }

    public static void doStart(Activity parent, NvApp app, ComputerDetails computer,
                               ComputerManagerService.ComputerManagerBinder managerBinder) {
    }

    public static void doQuit(Activity parent, ComputerDetails computer, NvApp app,
                              ComputerManagerService.ComputerManagerBinder managerBinder, Runnable onComplete) {
    }

    public static void doNetworkTest(Activity parent) {
    }
}
