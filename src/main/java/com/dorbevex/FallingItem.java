/*
 * An actor drawn from a TextureRegion whose behaviour each frame depends on its name: "star",
 * "gift" and "gas" get special handling, and any other name with a Box2D body simply mirrors that
 * body. World positions are scaled by 32 and centred on the actor. Attached gifts and gas follow
 * their body, while detached ones rise and fade out. tintScale darkens the drawn colour and
 * baseScale multiplies the actor's own scale.
 */
package com.dorbevex;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;

public final class FallingItem extends Actor {
	boolean attached;
	Body body;
	private float elapsed;
	private Animation animation;
	TextureRegion region;
	float tintScale, baseScaleX, baseScaleY;
	private float spin;
	private boolean growing;

	public FallingItem(final String name) {
		elapsed = 0;
		attached = true;
		tintScale = 1f;
		baseScaleX = baseScaleY = 1f;
		setName(name);

		if (getName().equals("circle")) {
			// determine angle and scale
			setRotation((float) (Math.random() * 360.0));
			setScale((float) (Math.random() * 0.5) + 0.5f);
		} else if (getName().equals("star")) {
			// determine angle, scale, and spin direction
			setRotation((float) (Math.random() * 360));
			setScale((float) (Math.random() * 0.5) + 0.5f);
			// Multiplication binds before the comparison, so spin ends up as exactly -1 or 1,
			// turning the star one degree per act call.
			spin = (float) (2 + Math.random() * 3) * Math.random() > 0.5 ? -1f
					: 1f;
		} else if (getName().equals("gift")) {
			// determine angle, scale, and instruction to bulge or shrink
			setRotation((float) (Math.random() * 360));
			setScale(0.7f + (float) (Math.random() * 0.3f));
			growing = Math.random() > 0.5;
			// Rounding gives an index from 0 to size - 1, with both ends half as likely as the
			// rest; giftRegions must not be empty.
			final int index = (int) Math.round(Math.random()
					* (SnowCarGame.giftRegions.size - 1));
			region = SnowCarGame.giftRegions.get(index);
		} else if (getName().equals("gas")) {
			// Gas stays hidden while more than 30 units of time remain.
			if (SnowCarGame.timeRemaining > 30)
				setVisible(false);
		}
	}

	public FallingItem(final String name, final float x, final float y,
			final TextureRegion textureRegion) {
		elapsed = 0;
		attached = true;
		tintScale = 1f;
		baseScaleX = baseScaleY = 1f;
		region = textureRegion;
		setName(name);

		// Bounds start at (0, 570), sized to the region.
		setBounds(0f, 570f, region.getRegionWidth(), region.getRegionHeight());
	}

	final void setAlpha(final float a) {
		getColor().a = a;
	}

	@Override
	public final void act(final float delta) {
		super.act(delta);
		elapsed += delta;

		if (region != null) {
			// The size is refreshed from the region every frame and the origin is kept centred, so
			// scale and rotation pivot about the middle.
			setSize(region.getRegionWidth(), region.getRegionHeight());
			setOrigin(getWidth() * 0.5f, getHeight() * 0.5f);
		}

		if (getName().equals("star")) {
			setRotation(getRotation() + spin);
			// A star with a body follows it, so a moved segment takes its stars along.
			if (body != null) {
				// Example: a body at (2, 3) with a 40 by 20 actor gives x = 64 - 20 = 44 and y =
				// 96 - 10 = 86.
				setPosition(body.getPosition().x * 32 - getWidth() * 0.5f, body.getPosition().y * 32 - getHeight() * 0.5f);
			}
		} else if (getName().equals("gas")) {
			if (attached) {
				// An attached gas item needs a non-null body, or this throws.
				setPosition(body.getPosition().x * 32 - (getWidth() * 0.5f),
						body.getPosition().y * 32 - getHeight() * 0.5f);
			} else {
				setY(getY() + 10f);
				setAlpha(Math.max(getColor().a - 0.02f, 0f));
			}
		} else if (getName().equals("gift")) {
			if (attached) {
				setPosition(body.getPosition().x * 32 - (getWidth() * 0.5f),
						body.getPosition().y * 32 - getHeight() * 0.5f);
				// The scale swings between 0.7 and 1 in steps of 0.02, so one sweep takes about 15
				// frames.
				if (growing) {
					if (getScaleX() < 1f) {
						setScale(getScaleX() + 0.02f);
					} else {
						growing = false;
					}
				} else {
					if (getScaleX() > 0.7f) {
						setScale(getScaleX() - 0.02f);
					} else {
						growing = true;
					}
				}
			} else {
				setY(getY() + 10f);
				setAlpha(Math.max(getColor().a - 0.02f, 0f));
			}
		} else if (body != null) {
			setPosition(body.getPosition().x * 32 - (getWidth() * 0.5f),
					body.getPosition().y * 32 - getHeight() * 0.5f);
			// The body angle is in radians, but actor rotation is in degrees.
			setRotation((float) Math.toDegrees(body.getAngle()));
		}
	}

	@Override
	public final void draw(final Batch batch, final float parentAlpha) {
		if (region != null) {
			final Color color = getColor();
			batch.setColor(color.r * tintScale, color.g * tintScale, color.b
					* tintScale, color.a * parentAlpha);
			batch.draw(region, getX(), getY(), getOriginX(), getOriginY(),
					getWidth(), getHeight(), getScaleX() * baseScaleX,
					getScaleY() * baseScaleY, getRotation());

			// Only alpha is reset to 1 here; the next draw inherits the actor's untinted RGB.
			batch.setColor(color.r, color.g, color.b, 1);
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		body = null;
		region = null;
		animation = null;

		super.finalize();
	}

	@Override
	public final boolean remove() {
		// Actor.clear drops actions and listeners before the actor leaves its parent.
		clear();
		return super.remove();
	}
}
