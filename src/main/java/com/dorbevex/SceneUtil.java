package com.dorbevex;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Builds screens from their layouts, "<screen>.hmp", JSON objects of this form:
 * {"map_width": 1920, "map_height": 1440, "map_color": "bfe3ff",
 *  "layers": {"<layer>": [actor, ...], ...}, "groups": {"<group>": [actor, ...], ...}}.
 * An actor is {"name": "btnStart", "image": "btnStart.png", "x": 800, "y": 600} in pixels from
 * the bottom left, sized by its image ("gift" takes a region of the gift atlas), with an optional
 * "body": {"type": "static" or "dynamic", "shape": "box", "circle" or "ground", "density",
 * "friction", "restitution", "sensor": true, "car": true, "points": [x0, y0, x1, y1, ...]}.
 * A body sits on the actor's centre at 32 px per metre with the actor as its user data; a ground
 * is a line through "points", in pixels from the actor's corner; the car's own parts ("car") are
 * one group that never collides with itself.
 */
final class SceneUtil {
	/**
	 * A negative group index makes fixtures that share it never collide with each other in Box2D.
	 */
	static final short CAR_GROUP = -1;
	private static ObjectMap<String, TextureRegion> regions = new ObjectMap<String, TextureRegion>();

	private SceneUtil() {
	}

	// One region per loaded texture, shared by every actor that shows it.
	static void init() {
		// Cleared first, so a repeated init keeps no region for a texture that is no longer
		// loaded.
		regions.clear();
		for (String file : SnowCarGame.assetManager.getAssetNames()) {
			if (SnowCarGame.assetManager.getAssetType(file) == Texture.class) {
				regions.put(file, new TextureRegion(SnowCarGame.assetManager.get(file, Texture.class)));
			}
		}
	}

	// Actors of one layer, or of every layer when layer is null.
	static Array<FallingItem> loadActors(String layer, JsonValue layout, Group parent) {
		Array<FallingItem> actors = new Array<FallingItem>();
		// Layers are read in file order, so actors of earlier layers are added to parent first.
		for (JsonValue entries : layout.get("layers")) {
			if (layer == null || layer.equals(entries.name)) {
				for (JsonValue entry : entries) {
					actors.add(loadActor(entry, parent));
				}
			}
		}
		return actors;
	}

	static Group loadGroup(String name, JsonValue layout, Group parent) {
		Group group = new Group();
		group.setName(name);
		// The group starts hidden until its caller shows it.
		group.setVisible(false);
		parent.addActor(group);
		for (JsonValue entry : layout.get("groups").get(name)) {
			loadActor(entry, group);
		}
		return group;
	}

	private static FallingItem loadActor(JsonValue entry, Group parent) {
		String name = entry.getString("name");
		FallingItem actor = new FallingItem(name);
		if (entry.has("image")) {
			actor.region = regions.get(entry.getString("image"));
		}
		// An actor without a known image has zero size, and any body shape built from it is
		// zero-sized too.
		float w = actor.region == null ? 0 : actor.region.getRegionWidth();
		float h = actor.region == null ? 0 : actor.region.getRegionHeight();
		actor.setBounds(entry.getFloat("x"), entry.getFloat("y"), w, h);
		JsonValue b = entry.get("body");
		if (b != null) {
			BodyDef def = new BodyDef();
			def.type = b.getString("type", "static").equals("dynamic") ? BodyDef.BodyType.DynamicBody
					: BodyDef.BodyType.StaticBody;
			// Body centre in metres at 32 px each. For x=800, y=600 and a 64x32 image: (832/32,
			// 616/32) = (26, 19.25).
			def.position.set((actor.getX() + w * 0.5f) / 32f, (actor.getY() + h * 0.5f) / 32f);
			Body body = SnowCarGame.world.createBody(def);
			Shape shape;
			String kind = b.getString("shape", "box");
			if (kind.equals("circle")) {
				shape = new CircleShape();
				// Radius is half the smaller side in metres, so /2 then /32 = /64. For a 64x48
				// image: 48/64 = 0.75 m.
				shape.setRadius(Math.min(w, h) / 64f);
			} else if (kind.equals("ground")) {
				float[] points = b.get("points").asFloatArray();
				// Points come in x,y pairs; an odd trailing value is dropped by the integer
				// division.
				Vector2[] vertices = new Vector2[points.length / 2];
				for (int i = 0; i < vertices.length; i++) {
					// Points are relative to the actor's corner and are moved to the body centre.
					// For w=200, x=0 gives -100/32 = -3.125 m.
					vertices[i] = new Vector2((points[i * 2] - w * 0.5f) / 32f, (points[i * 2 + 1] - h * 0.5f) / 32f);
				}
				shape = new ChainShape();
				((ChainShape) shape).createChain(vertices);
			} else {
				shape = new PolygonShape();
				((PolygonShape) shape).setAsBox(w / 64f, h / 64f);
			}
			FixtureDef fixture = new FixtureDef();
			fixture.shape = shape;
			fixture.density = b.getFloat("density", 1f);
			fixture.friction = b.getFloat("friction", 0.5f);
			fixture.restitution = b.getFloat("restitution", 0f);
			fixture.isSensor = b.getBoolean("sensor", false);
			if (b.getBoolean("car", false)) {
				fixture.filter.groupIndex = CAR_GROUP;
			}
			body.createFixture(fixture);
			// createFixture copies the shape, so it can be disposed straight after.
			shape.dispose();
			// ContactHandler casts this user data back to FallingItem.
			body.setUserData(actor);
			actor.body = body;
		}
		// The actors that MenuInputListener handles get the shared listener.
		if (name.startsWith("btn") || name.startsWith("control") || name.startsWith("deal") || name.equals("store")) {
			actor.addListener(SnowCarGame.buttonListener);
		}
		parent.addActor(actor);
		return actor;
	}

	// Every actor of that name below root.
	static Array<Actor> findActors(String name, Group root) {
		Array<Actor> found = new Array<Actor>();
		// Depth first: each match comes before the matches inside its own children.
		for (Actor actor : root.getChildren()) {
			if (name.equals(actor.getName())) {
				found.add(actor);
			}
			if (actor instanceof Group) {
				found.addAll(findActors(name, (Group) actor));
			}
		}
		return found;
	}

	static String capitalize(String text) {
		// An empty string is returned unchanged.
		return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	static String decapitalize(String text) {
		return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
	}

	static String[] capitalizeAll(String[] texts) {
		String[] result = new String[texts.length];
		for (int i = 0; i < texts.length; i++) {
			result[i] = capitalize(texts[i]);
		}
		return result;
	}

	static int indexOf(String[] texts, String text) {
		for (int i = 0; i < texts.length; i++) {
			if (texts[i].equals(text)) {
				return i;
			}
		}
		// -1 means no entry equals text.
		return -1;
	}
}
