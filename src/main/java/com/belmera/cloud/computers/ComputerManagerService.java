package com.belmera.cloud.computers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belmera.cloud.nvstream.http.ComputerDetails;

public class ComputerManagerService extends Service {
    // filled by the computer-manager work
    private final ComputerManagerBinder binder = new ComputerManagerBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ComputerManagerBinder extends Binder {
        public boolean addComputerBlocking(ComputerDetails details) throws InterruptedException {
            return false;
        }

        public ComputerDetails getComputer(String uuid) {
            return null;
        }

        public String getUniqueId() {
            return null;
        }

        public void removeComputer(ComputerDetails computer) {
        }

        public void invalidateStateForComputer(String uuid) {
        }

        public void startPolling(ComputerManagerListener listener) {
        }

        public void stopPolling() {
        }

        public void waitForPollingStopped() {
        }

        public void waitForReady() {
        }

        public void stopGameSessionBilling(String uuid, boolean isSpecialUser, boolean sendFinalDeduction) {
        }
    }
}
