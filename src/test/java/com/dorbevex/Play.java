package com.dorbevex;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.dorbevex.ganjadash.AndroidLauncher;
import com.dorbevex.phone.Phone;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWKeyCallback;

/**
 * Plays the game as a player would: the phone stand-in starts it in a window with fresh
 * preferences, and a script taps, presses keys and looks on from its own thread.
 */
public final class Play {
    public interface Script {
        void play(Play play) throws Exception;
    }

    public SnowCarGame game;
    public AndroidLauncher launcher;
    /**
     * Written on the test thread after Phone.start returns and read on the script thread by
     * untilClosed.
     */
    private volatile boolean closed;
    private volatile Thread gameThread;

    // Runs the script against a newly started game, then closes the window.
    public static AndroidLauncher run(final Script script) throws Throwable {
        final Lwjgl3ApplicationConfiguration config = Phone.config();
        // A new temporary directory per run, so no preferences carry over between runs.
        config.setPreferencesConfig(java.nio.file.Files.createTempDirectory("prefs").toString(), Files.FileType.Absolute);
        final Play play = new Play();
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch finished = new CountDownLatch(1);
        final AndroidLauncher launcher = Phone.start(config, () -> {
            try {
                // Waits until the desktop backend is Gdx.app, since steps are posted through it.
                while (!(Gdx.app instanceof Lwjgl3Application)) {
                    Thread.sleep(10);
                }
                // Recorded so that on, when called from the game thread, runs the step directly
                // instead of waiting on itself.
                play.gameThread = play.on(() -> Thread.currentThread());
                play.game = (SnowCarGame) Gdx.app.getApplicationListener();
                play.launcher = (AndroidLauncher) play.game.platform;
                script.play(play);
            } catch (Throwable t) {
                // Kept and rethrown on the calling thread, so JUnit reports it.
                failure[0] = t;
            }
            // Exit is posted even after a failure, so the window always closes.
            Gdx.app.postRunnable(() -> Gdx.app.exit());
            finished.countDown();
        });
        play.closed = true;
        // Waits at most 70 s, beyond the 60 s limit of any single step.
        finished.await(70, TimeUnit.SECONDS);
        if (failure[0] != null) {
            throw failure[0];
        }
        return launcher;
    }

    // Runs on the game's thread between frames and waits for the answer.
    public <T> T on(final Callable<T> step) throws Exception {
        // Runs inline on the game thread; posting there and then blocking would never finish.
        if (Thread.currentThread() == gameThread) {
            return step.call();
        }
        final CompletableFuture<T> done = new CompletableFuture<T>();
        Gdx.app.postRunnable(() -> {
            try {
                done.complete(step.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get(60, TimeUnit.SECONDS);
    }

    public void frames(final int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each empty step waits until the game loop has run posted work once.
            on(() -> null);
        }
    }

    // The shown actor of that name, else the first one.
    public Actor find(final String name) throws Exception {
        return on(() -> {
            for (Actor actor : SceneUtil.findActors(name, SnowCarGame.stage.getRoot())) {
                if (actor.ascendantsVisible()) {
                    return actor;
                }
            }
            // first() throws when no actor has that name.
            return SceneUtil.findActors(name, SnowCarGame.stage.getRoot()).first();
        });
    }

    // A finger down and up on the middle of the named actor, then two frames.
    public void tap(final String name) throws Exception {
        touch(name);
        frames(2);
    }

    // The same near the named actor's lower left corner, clear of any word on it.
    public void tapEdge(final String name) throws Exception {
        touch(name, 0.03f);
        frames(2);
    }

    public void touch(final String name) throws Exception {
        touch(name, 0.5f);
    }

    public void touch(final String name, final float share) throws Exception {
        on(() -> {
            finger(name, true, share);
            finger(name, false, share);
            return null;
        });
    }

    // A finger put down on (true) or lifted from (false) the middle of the named actor.
    public void finger(final String name, final boolean down) throws Exception {
        finger(name, down, 0.5f);
    }

    // share: where the finger goes across the actor's width and height, 0.5 being its middle.
    public void finger(final String name, final boolean down, final float share) throws Exception {
        on(() -> {
            final Actor actor = find(name);
            // From the actor's local point to stage and then to screen coordinates, as real
            // touches arrive.
            final Vector2 at = SnowCarGame.stage.stageToScreenCoordinates(
                    actor.localToStageCoordinates(new Vector2(actor.getWidth() * share, actor.getHeight() * share)));
            final InputProcessor input = Gdx.input.getInputProcessor();
            // Pointer 0 and button 0, as for a single finger.
            return down ? input.touchDown((int) at.x, (int) at.y, 0, 0) : input.touchUp((int) at.x, (int) at.y, 0, 0);
        });
    }

    // Waits for the game to close its window.
    public void untilClosed() throws InterruptedException {
        // At most 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && !closed; i++) {
            Thread.sleep(50);
        }
        if (!closed) {
            throw new AssertionError("the game did not close");
        }
    }

    // A key of the window's keyboard pressed (true) or released (false), then two frames.
    public void key(final int glfwKey, final boolean down) throws Exception {
        hit(glfwKey, down);
        frames(2);
    }

    public void hit(final int glfwKey, final boolean down) throws Exception {
        on(() -> {
            // The backend's own GLFW key callback is called, as if the window had received the
            // key.
            final Field field = DefaultLwjgl3Input.class.getDeclaredField("keyCallback");
            field.setAccessible(true);
            ((GLFWKeyCallback) field.get(Gdx.input)).invoke(0L, glfwKey, 0, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
            return null;
        });
    }

    public void press(final int glfwKey) throws Exception {
        key(glfwKey, true);
        key(glfwKey, false);
    }

    // Waits until the condition holds on the game's thread, or fails after the given seconds.
    public void until(final Callable<Boolean> condition, final float seconds) throws Exception {
        final long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // No pause between checks; each check waits on the game thread, and at least one is made
        // before the deadline is tested.
        while (!on(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
