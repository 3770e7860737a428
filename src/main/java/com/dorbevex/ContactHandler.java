/*
 * Tracks what the car touches during world.step. Each begin or end contact adds or takes one from
 * counters for the rear tires, the front tires and the car body, and copies them into the game's
 * three grounded flags. A hero fixture touching a static body ends the game. Sensor contacts
 * collect attached, visible pickups once each, and a solid touch detaches a snowman. Sounds are
 * skipped while the "mute" preference is true.
 */
package com.dorbevex;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;

/**
 * Reads the world's contacts: which wheels and whether the car's body touch the ground, the hero
 * crashing, and the pickups. Runs inside world.step, so it only sets state and plays sounds.
 */
final class ContactHandler implements ContactListener {
	private SnowCarGame game;
	/**
	 * Counts of contacts still open; a count above zero means that part touches something, so
	 * every begin must be matched by its end.
	 */
	private int rearContacts, frontContacts, carContacts;

	ContactHandler(final SnowCarGame context) {
		game = context;
	}

	@Override
	public final void beginContact(final Contact contact) {
		touch(contact.getFixtureA(), contact.getFixtureB(), 1);
		// Tried in both orders because either fixture may be the car's; touch returns at once
		// unless part is in the car group and other is not.
		touch(contact.getFixtureB(), contact.getFixtureA(), 1);
	}

	@Override
	public final void endContact(final Contact contact) {
		touch(contact.getFixtureA(), contact.getFixtureB(), -1);
		touch(contact.getFixtureB(), contact.getFixtureA(), -1);
	}

	// part is one of the car's own fixtures, other what it touches; step is 1 on begin, -1 on end.
	private void touch(final Fixture part, final Fixture other, final int step) {
		if (part.getFilterData().groupIndex != SceneUtil.CAR_GROUP
				|| other.getFilterData().groupIndex == SceneUtil.CAR_GROUP
				|| !(part.getBody().getUserData() instanceof FallingItem)
				|| !(other.getBody().getUserData() instanceof FallingItem)) {
			return;
		}
		final String name = ((FallingItem) part.getBody().getUserData()).getName();
		final FallingItem item = (FallingItem) other.getBody().getUserData();
		if (!other.isSensor()) {
			// Tires count any non-sensor contact, but the body counts only static ones, so resting
			// on a dynamic body does not ground it.
			final boolean ground = other.getBody().getType() == BodyDef.BodyType.StaticBody;
			if (name.startsWith("tire0_")) {
				rearContacts += step;
			} else if (name.startsWith("tire1_")) {
				frontContacts += step;
			} else if (name.startsWith("car_") && ground) {
				carContacts += step;
			} else if (name.equals("hero") && ground && step > 0) {
				game.onGameOver();
			}
			// Recomputed after every solid contact so the flags follow the counters; begin, begin,
			// end on a rear tire leaves 1 and rearGrounded true.
			game.rearGrounded = rearContacts > 0;
			game.frontGrounded = frontContacts > 0;
			game.bodyGrounded = carContacts > 0;
			if (item.getName().startsWith("snowman") && item.attached && step > 0) {
				item.attached = false;
				play(game.snowmanSound, 0.6f);
			}
		} else if (step > 0 && item.attached && item.isVisible()) {
			if (item.getName().equals("gift")) {
				item.attached = false;
				game.buds++;
				play(SnowCarGame.assetManager.get("sndGift.mp3", Sound.class), 0.6f);
			} else if (item.getName().equals("gas")) {
				item.attached = false;
				SnowCarGame.timeRemaining += 10;
				play(SnowCarGame.assetManager.get("sndGas.mp3", Sound.class), 0.6f);
			} else if (item.getName().equals("star")) {
				item.attached = false;
				item.setVisible(false);
				game.flipMultiplier++;
				game.multiplierCountdown = SnowCarGame.MULTIPLIER_SECONDS;
			}
		}
	}

	private void play(final Sound sound, final float volume) {
		if (!game.prefs.getBoolean("mute", false)) {
			sound.play(volume);
		}
	}

	@Override
	public final void preSolve(final Contact contact, final Manifold oldManifold) {
	}

	@Override
	public final void postSolve(final Contact contact, final ContactImpulse impulse) {
	}
}
