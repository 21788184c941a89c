package com.zalterel.pfmuscle.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric hosts the app as a phone would, from the manifest's launcher activity, with the
 * backend and device stand-ins on 127.0.0.1, and prints each screen the app reaches. It ends when the app
 * waits for its user. Not a test: `mvn -B test-compile exec:exec` runs it (README).
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void run() {
            AppHost host = new AppHost();
            host.launch();
            // the splash screen routes after its one-second timer and, with a stored token, a call
            host.run(4000);
            System.out.println("The app waits for its user on " + host.top().getClass().getSimpleName() + ".");
        }
    }
}
