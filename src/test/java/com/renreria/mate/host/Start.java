package com.renreria.mate.host;

import com.renreria.stubserver.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start command: starts the stand-in server, then runs the app the way Android would,
 * with Robolectric as the host ({@link AppHost}), following the action file given as the first
 * argument. See README.md for the file's format.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Start <action file>");
            System.exit(2);
        }
        System.setProperty(AppHost.ACTIONS, args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = new StubServer();
        server.start(0);
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[host] failed: " + failure.getTrace());
        }
        server.stop();
        // Robolectric leaves a non-daemon looper thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
