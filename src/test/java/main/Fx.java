package main;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts JavaFX and the program's main window once for all tests, as main.Main does, and runs
 * test code on the FX thread.
 */
public final class Fx {

    private static Stage stage;

    /** The main window's stage; the first call starts the program. */
    public static synchronized Stage stage() throws Exception {
        if (stage == null) {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
            stage = call(() -> {
                Stage primary = new Stage();
                new Main().start(primary);
                return primary;
            });
        }
        return stage;
    }

    /** The main window's controller, with the program started. */
    public static MainController window() throws Exception {
        stage();
        return Parameters.getMainContrl();
    }

    public static <T> T call(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void run(Runnable code) throws Exception {
        call(() -> { code.run(); return null; });
    }

    /** Waits until the condition, checked on the FX thread, holds; fails after the time given. */
    public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
            Thread.sleep(20);
        }
    }
}
