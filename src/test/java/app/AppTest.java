/*
 * Base for the app tests under Robolectric. It installs guide files from stubs/packages into the
 * app's guides folder, serves that folder over a local HTTP server whose URL goes into the
 * settings, launches the Device and feeds it commands. gate lets a test hold every server request
 * until it counts down, and waitFor steps the main looper until a screen line appears. stopServer
 * releases the gate before stopping the server, so no request is left blocked.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import device.Device;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Runs the app as the device stand-in does, with a package server on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The folder GuideManager opens sessions from.
     */
    protected final File guides = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guides");
    protected HttpServer server;
    /**
     * volatile because the server thread reads it while the test thread sets it.
     */
    protected volatile CountDownLatch gate;
    protected Device device;

    protected void install(String name, String replace, String by) throws Exception {
        guides.mkdirs();
        String data = Files.readString(new File("stubs/packages", name + ".json").toPath());
        // The replacement lets a test patch one piece of the stub text before it is written.
        Files.writeString(new File(guides, name + ".json").toPath(), data.replace(replace, by));
    }

    protected void serve(String path) throws Exception {
        // Port 0 picks a free port; the real one is read back when the URL is written.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (gate != null) {
                    // Holds the request until the test counts down, or for 10 seconds at most.
                    gate.await(10, TimeUnit.SECONDS);
                }
                // The request path is read under stubs/packages, so a base path such as /missing
                // makes every file absent and every reply a 404.
                File file = new File("stubs/packages", exchange.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                // A length of -1 tells the server there is no body.
                exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        // commit writes at once, so the address is in place before launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("packageServer", "http://localhost:" + server.getAddress().getPort() + path).commit();
    }

    protected Device launch(String... commands) throws Exception {
        device = Device.launch();
        run(commands);
        return device;
    }

    protected List<String> run(String... commands) throws Exception {
        for (String command : commands) {
            device.command(command);
            device.settle();
        }
        return device.screen();
    }

    // Runs the main looper one task at a time until a screen line matches.
    protected boolean waitFor(Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (device.screen().stream().anyMatch(line)) {
                return true;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                // Advancing the clock lets delayed main-thread posts come due, and the real sleep
                // lets the loader and server threads make progress.
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return false;
    }

    @After
    public void stopServer() {
        if (gate != null) {
            gate.countDown();
        }
        if (server != null) {
            server.stop(0);
        }
    }
}
