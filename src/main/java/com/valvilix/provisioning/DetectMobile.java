package com.valvilix.provisioning;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether a url answers on the mobile network. A Google url that answers sets test2, one that
 * fails counts in counterGoo; any other url that answers sets test1. continueProcess is set once
 * every started check has ended.
 */
public class DetectMobile implements Runnable {

    public static boolean test1 = false;
    public static boolean test2 = false;
    public static int counterGoo = 0;
    public static boolean continueProcess = false;

    private static final int TIMEOUT = 3000;
    private static int running = 0;

    private final String url;

    public DetectMobile(String url) {
        this.url = url;
        synchronized (DetectMobile.class) {
            running++;
            continueProcess = false;
        }
    }

    @Override
    public void run() {
        boolean answered;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            answered = connection.getResponseCode() > 0;
            connection.disconnect();
        } catch (IOException e) {
            answered = false;
        }
        boolean google = url.contains("google");
        synchronized (DetectMobile.class) {
            if (google && answered)
                test2 = true;
            else if (google)
                counterGoo++;
            else if (answered)
                test1 = true;
            continueProcess = --running == 0;
        }
    }
}
