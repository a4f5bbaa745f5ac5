package com.valvilix.provisioning;

import java.net.Socket;

/**
 * A watchdog beside one attempt: when no provisioning information has come after the given seconds,
 * it sets timeOut, and the next send tells MainActivity (message 13) that it is still connecting.
 */
public class Timer implements Runnable {

    public static boolean timeOut = false;

    private final int seconds;

    /**
     * @param socket The attempt's socket.
     * @param attempt The attempt.
     * @param seconds The seconds to wait.
     */
    public Timer(Socket socket, Runnable attempt, int seconds) {
        this.seconds = seconds;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            return;
        }
        if (Transport_Type.provInfo == null)
            timeOut = true;
    }
}
