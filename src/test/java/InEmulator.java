import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as MicroEmulator runs the game. The first use starts GMidlet in the headless
 * emulator, with the test classes on the MIDlet's class path, so a test class loaded here sees the
 * very GameCanvas, Sprite and resources that the running MIDlet uses. The tests then run on the
 * emulator's event thread, where paint and the key events run: the game's own frame loop waits
 * there for its next repaint, and each test draws the frames itself with Play.frame().
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    private static final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

    public InEmulator(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws InitializationError {
        try {
            if (MIDletResourceLoader.classLoader == null) {
                String testClasses = new File(InEmulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
                Headless.main(new String[] {"--quiet", "--appclasspath", testClasses, "--appclassloader", "delegating", "GMidlet"});
                // JUnit finds the tests by these annotations, so they must be its own classes.
                MIDletClassLoader loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
                loader.disableClassPreporcessing(Test.class);
                loader.disableClassPreporcessing(RunWith.class);
                Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                tasks.take().run();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                });
            }
            return MIDletResourceLoader.classLoader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    public void run(final RunNotifier notifier) {
        FutureTask<Object> task = new FutureTask<Object>(new Runnable() {
            public void run() {
                InEmulator.super.run(notifier);
            }
        }, null);
        tasks.add(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
