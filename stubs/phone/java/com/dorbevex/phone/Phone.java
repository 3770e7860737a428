// Stand-in for the phone: Robolectric builds AndroidLauncher as Android starts it, then its game
// runs in a desktop window, with Esc as the back key and A and D tilting the accelerometer.
package com.dorbevex.phone;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.dorbevex.ganjadash.AndroidLauncher;

import org.lwjgl.glfw.GLFW;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class Phone {
    // Tilt in degrees that a caller holds the phone at, besides the A and D keys.
    public static volatile float tilt;

    private Phone() {
    }

    // Runs the game until it exits, with player (if any) on its own thread meanwhile.
    public static AndroidLauncher start(final Lwjgl3ApplicationConfiguration config, final Runnable player) {
        final ActivityController<AndroidLauncher> phone = Robolectric.buildActivity(AndroidLauncher.class).setup();
        if (player != null) {
            final Thread thread = new Thread(player, "player");
            thread.setDaemon(true);
            thread.start();
        }
        new Lwjgl3Application(phone.get().gameView, config) {
            @Override
            public Lwjgl3Input createInput(final Lwjgl3Window window) {
                return new PhoneInput(window);
            }
        };
        phone.pause().stop().destroy();
        return phone.get();
    }

    public static Lwjgl3ApplicationConfiguration config() {
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Snow Car");
        config.setWindowedMode(960, 720);
        return config;
    }

    private static final class PhoneInput extends DefaultLwjgl3Input {
        PhoneInput(final Lwjgl3Window window) {
            super(window);
        }

        @Override
        public int getGdxKeyCode(final int lwjglKeyCode) {
            return lwjglKeyCode == GLFW.GLFW_KEY_ESCAPE ? Input.Keys.BACK : super.getGdxKeyCode(lwjglKeyCode);
        }

        @Override
        public boolean isPeripheralAvailable(final Input.Peripheral peripheral) {
            return peripheral == Input.Peripheral.Accelerometer || super.isPeripheralAvailable(peripheral);
        }

        // Gravity of a phone held in landscape, turned by the tilt.
        private double angle() {
            return Math.toRadians(isKeyPressed(Input.Keys.A) ? -30 : isKeyPressed(Input.Keys.D) ? 30 : tilt);
        }

        @Override
        public float getAccelerometerX() {
            return (float) (9.81 * Math.cos(angle()));
        }

        @Override
        public float getAccelerometerY() {
            return (float) (9.81 * Math.sin(angle()));
        }

        @Override
        public float getAccelerometerZ() {
            return 0f;
        }
    }
}
