package com.dorvimex;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.User;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android system's and the host's part for the tests and the start: starts the stand-in
 * servers of stubs/, keeps the Facebook SDK off the network, runs the main looper until a result has
 * arrived, and builds the activities and services that the app starts.
 */
public final class TestSupport {

    public static final int BACKEND = 8090, S3 = 443, CAMERA = 3000, MEDIA = 80;

    private TestSupport() {
    }

    /** Starts node on stubs/<name>/server.js unless something already listens on the port. */
    public static synchronized void stub(String name, int port) throws Exception {
        if (listening(port)) return;
        File root = new File(System.getProperty("user.dir"));
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/" + name + "/server.js")
                .directory(root).redirectErrorStream(true)
                .redirectOutput(new File(root, "target/" + name + ".log"));
        final Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
        for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(50);
        if (!listening(port)) throw new IllegalStateException(name + " stand-in did not start");
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stores a signed-in user with a unique e-mail of letters only. */
    public static User signIn(String name) {
        StringBuilder email = new StringBuilder(name.toLowerCase());
        Random random = new Random();
        for (int i = 0; i < 10; i++) email.append((char) ('a' + random.nextInt(26)));
        User user = new User();
        user.setName(name);
        user.setEmail(email + "@example.com");
        new DatabaseController(RuntimeEnvironment.getApplication()).addUser(user);
        return user;
    }

    /** Keeps the Facebook SDK's queued network calls at home. */
    public static void quietFacebook() {
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Builds, as Android would, the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs, as Android would, a service started with the given intent. */
    public static <T extends Service> T run(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Sends a request (JSON body or null) to the backend stand-in; its JSON object answer, with "status" added. */
    public static JSONObject backend(String method, String path, String json) throws Exception {
        HttpURLConnection c = request(method, path, json);
        int status = c.getResponseCode();
        return new JSONObject(read(status < 400 ? c.getInputStream() : c.getErrorStream())).put("status", status);
    }

    /** The answer text of a request (JSON body or null) to the backend stand-in that succeeds. */
    public static String backendText(String method, String path, String json) throws Exception {
        return read(request(method, path, json).getInputStream());
    }

    private static HttpURLConnection request(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BACKEND + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        return c;
    }

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
