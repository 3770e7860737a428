/*
 * Runs a libGDX snow-driving game. create loads every asset synchronously, reads saved progress
 * from Preferences and opens the main menu. After that, render either animates a menu screen or
 * simulates a round with a Box2D car, rider, hat and bag. Each screen is rebuilt by showScreen
 * from a JSON layout file, always after resetRound has queued the old world's bodies and joints
 * and emptied the stage. Within this class, world.destroyBody and world.destroyJoint are only
 * called at the end of render, which drains two static queues once the world is unlocked. Rounds
 * end through finishLevel or onGameOver, which record the score, count towards interstitials and,
 * on level completion, unlock items listed by name in a dash-joined Preferences string.
 */
package com.dorbevex;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.List.ListStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane.ScrollPaneStyle;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox.SelectBoxStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields are package-visible and need no instance, so other classes in the package can
 * reach the stage, world, asset manager, shared input listener and remaining time; create assigns
 * all of them before the first screen is shown.
 */
public final class SnowCarGame extends ApplicationAdapter {

  /**
   * Every region of gift.atlas, fetched once in create after the asset manager has finished
   * loading.
   */
  static Array<TextureAtlas.AtlasRegion> giftRegions;
  /**
   * Seconds left in the round, set to 50 when a game screen opens. render scales the progress line
   * by timeRemaining / 50, so 25 seconds draws a half-length bar. Tilt steering only runs while it
   * is at least 3, and the score screens of finishLevel and onGameOver only appear while it is not
   * 0.
   */
  static int timeRemaining;
  /**
   * Ratio of real screen pixels to the 1920x1440 virtual screen, set in resize. render multiplies
   * HUD margins by it before converting them with screenToStageCoordinates, so a 10 px margin
   * stays 10 virtual pixels at any resolution.
   */
  private static float screenScale;
  /**
   * Queue of bodies to remove; render destroys them and clears the queue only when
   * world.isLocked() is false, so nothing is removed during a step or contact callback.
   */
  private static Array<Body> bodiesToDestroy;
  /**
   * Queue of joints to remove, drained in render before the body queue.
   */
  private static Array<Joint> jointsToDestroy;
  static Stage stage;
  static World world;
  static AssetManager assetManager;
  static InputListener buttonListener;
  /**
   * Seconds of the multiplier countdown. A star restarts it, and when it runs out the flip
   * multiplier drops one step.
   */
  static int MULTIPLIER_SECONDS = 4;
  static int SEGMENT_COUNT = 15;
  private static float baseTorque = 1.256F;
  /**
   * Per-second countdown task; a new instance is created and scheduled for every game screen and
   * cancelled by finishLevel, onGameOver and resetRound.
   */
  public Timer.Task timer;
  public Timer.Task multiplierTimer;
  /**
   * Rider actor. Its attached flag gates driving, steering and flip scoring in render, and
   * finishLevel and onGameOver clear it, so each of them acts at most once per round.
   */
  FallingItem hero;
  FallingItem rearTire;
  FallingItem progressOver;
  FallingItem progressLine;
  FallingItem progressBg;
  Group timeUpGroup;
  Sound snowmanSound;
  float elapsedTime;
  /**
   * Pattern "#.##" prints at most two decimals and drops trailing zeros: 12.5 gives "12.5" and 3.0
   * gives "3".
   */
  DecimalFormat cashFormat;
  /**
   * Names of every unlockable item, each prefixed by "-", for example "-pink-f1". Lookups use
   * String.contains, so any name that is part of this string counts as unlockable.
   */
  String allItemIds;
  /**
   * Id of the chosen hat, mirrored in the "hat" preference; cycleSelection can replace it when the
   * saved id is locked.
   */
  String selectedHat;
  String selectedCar;
  String selectedTire;
  /**
   * Item catalogues keyed by ItemInfo name, loaded from the matching array in items.json.
   */
  HashMap<String, ItemInfo> carItems;
  HashMap<String, ItemInfo> hatItems;
  HashMap<String, ItemInfo> tireItems;
  private boolean signedIn;
  private boolean hasAccelerometer;
  private BitmapFont titleFont;
  private String mapColor;
  private SpriteBatch batch;
  private Viewport viewport;
  private FallingItem finishFlag;
  private FallingItem leftControl;
  private FallingItem rightControl;
  private FallingItem signInButton;
  private FallingItem signOutButton;
  private FallingItem maxLabel;
  private TextButton carsTab;
  private TextButton hatsTab;
  private TextButton tiresTab;
  private String wheelState;
  private WheelJoint rearWheelJoint;
  private WheelJoint frontWheelJoint;
  private Joint hatJoint;
  private Joint bagJoint;
  private Joint heroJoint;
  private FallingItem carActor;
  private FallingItem bagActor;
  private FallingItem hatActor;
  private FallingItem frontTire;
  private FallingItem carSelector;
  /**
   * Dialogs announcing newly unlocked items, built by finishLevel; showScreen("main") takes the
   * next one, one per visit.
   */
  Iterator<Dialog> pendingDialogs;
  Dialog pendingDialog;
  Dialog tuningDialog;
  /**
   * Read together with campaignDialog in showScreen("campaigns"): a dialog is shown only while
   * this flag is false, otherwise dialog and flag are cleared.
   */
  boolean campaignDialogShown;
  boolean storeDialogShown;
  Dialog campaignDialog;
  Dialog storeDialog;
  /**
   * Wheel and body ground-contact flags read by render to decide normal driving, flipping or
   * stabilised states and to build wheelState.
   */
  boolean rearGrounded;
  boolean frontGrounded;
  boolean bodyGrounded;
  TextButton buyButton;
  float countdownDelay;
  private BitmapFont smallFont;
  /**
   * Angular-velocity ceiling computed each braking frame from the car's max speed, its horizontal
   * speed and its tilt.
   */
  private float targetSpeed;
  private OrthographicCamera camera;
  private JsonValue layout;
  private float mapWidth;
  private float mapHeight;
  /**
   * Drive layout read from the "drive" preference every game frame: 0 drives both tyres, 1 only
   * the front tyre and 2 only the rear tyre.
   */
  private int driveMode;
  private float torqueFactor;
  private int highScore;
  /**
   * Rotation in radians accumulated from angular velocity over the round; once its magnitude
   * reaches 4.71 (about three quarters of a turn) a flip is scored and it restarts at 0.
   */
  private float flipRotation;
  /**
   * Item ids in the iteration order of their HashMap key sets; cycleSelection steps through them
   * in this order when skipping locked items.
   */
  private String[] hatIds;
  private String[] carIds;
  private String[] tireIds;
  /**
   * Ids shown in the tuning select boxes, rebuilt by buildItemImages to hold items that are not
   * unlockable or are already unlocked.
   */
  private ArrayList carChoices;
  private ArrayList hatChoices;
  private ArrayList tireChoices;
  /**
   * The eight campaign level buttons in level order, so index 0 is btnLevel1.
   */
  private Array levelButtons;
  /**
   * Tuning-screen images keyed by "car_", "hat_" or "tire_" plus the id, as built by
   * buildItemImages.
   */
  private HashMap itemImages;
  /**
   * Reused for each HUD conversion from screen to stage coordinates in render.
   */
  private Vector2 scratchPoint;
  /**
   * One entry per campaign level: a lock button for a locked level, or null so later indices still
   * line up with levelButtons.
   */
  private Array<ImageButton> lockButtons;
  private FallingItem hatSelector;
  private FallingItem tireSelector;
  private FallingItem carSlot;
  private FallingItem tireSlot;
  private FallingItem hatSlot;
  /**
   * Created once in create and added to the stage again by each screen that uses them, so their
   * text and style survive stage.clear().
   */
  private PersistentLabel scoreLabel;
  private PersistentLabel dealerLabel;
  private PersistentLabel flipLabel;
  private SelectBox carSelect;
  private SelectBox hatSelect;
  private SelectBox tireSelect;
  private SelectBoxStyle selectBoxStyle;
  private LabelStyle labelStyle;
  private Group gameOverGroup;
  private Group levelCompleteGroup;
  /**
   * Number of segments appended by advanceBackground in the current round; from the third one
   * onward the start segment is moved forward too.
   */
  private int bgSegments;
  /**
   * Actors of the opening stretch of an endless round ("bg" plus "start" layout entries).
   */
  private Array<FallingItem> startBgActors;
  /**
   * Actors of the newest segment; advanceBackground moves them to oldBgActors when it appends
   * another.
   */
  private Array<FallingItem> levelBgActors;
  /**
   * Actors of the segment before the newest one, removed with their bodies on the next
   * advanceBackground call.
   */
  private Array<FallingItem> oldBgActors;
  /**
   * Grows by 4032 for each segment from the third on; render subtracts it from the upper clamp of
   * the root's x, so the view cannot scroll back into removed ground.
   */
  private float scrollOffset;
  private TextureAtlas numberAtlas;
  private Sound gameOverSound;
  private ParticleEffect snowEffect;
  boolean accelerating;
  boolean braking;
  Preferences prefs;
  Skin uiSkin;
  Music bgMusic;
  boolean frozen;
  FallingItem noCashLabel;
  FallingItem soundButton;
  FallingItem fourWdButton;
  FallingItem frontDriveButton;
  FallingItem rearDriveButton;
  FallingItem muteButton;
  FallingItem pauseButton;
  Group pauseGroup;
  int score;
  /**
   * Cash and buds are saved by saveScore together with the score; cashFormat shows cash with up to
   * two decimals.
   */
  float cash;
  int buds;
  private String scorePrefix = "Score : ";
  /**
   * Reused each frame for the accelerometer vector, normalised to unit length before any angle is
   * taken.
   */
  private float[] accelBuffer = new float[3];
  private boolean stabilized = false;
  private boolean flipping = false;
  float budPrice = 0.15F;
  int idleTicks = 0;
  int levelPrice = 0;
  /**
   * Name of the current screen, or "" between resetRound and the end of showScreen. While it is
   * "", render only clears the frame and drains the destroy queues.
   */
  String screenId = "";
  private int adCounter = 0;
  /**
   * An interstitial is shown after every third finished round. This is counted by adCounter,
   * which finishLevel and onGameOver share.
   */
  private int adInterval = 3;
  /**
   * Device tilt in degrees, clamped to -35..35 and passed to steeringTorque; reset to 0 when a
   * round ends.
   */
  private float steerInput = 0;
  /**
   * Points per flip are 1000 times this value; both finishLevel and onGameOver set it back to 1.
   */
  int flipMultiplier = 1;
  int multiplierCountdown = 0;
  /**
   * -1 means an endless round on game.hmp; any other value selects a campaign level on levels.hmp
   * with a finish flag and a level-complete group.
   */
  int levelIndex = -1;
  /**
   * Category listed by the store screen: "car", "hat", or any other value for tyres.
   */
  String storeCategory = "car";
  GameEventListener platform;

  /**
   * Only stores the platform callbacks; every other field is set in create, which libGDX calls
   * before render.
   */
  public SnowCarGame(GameEventListener platform) {
    this.platform = platform;
  }

  // Torque applied to the car body while the device is tilted.
  private float steeringTorque(float angle, boolean flipping) {
    // The factor is stored in a field as well as used here: 1.256 + 0.035 = 1.291 normally, 1.256
    // + 0.095 = 1.351 when the parameter says flipping.
    torqueFactor = (flipping ? 0.095f : 0.035f) + baseTorque;
    float om;
    // Each branch stops adding torque once the body already spins fast enough that way. Example,
    // not flipping: angle -20 with angular velocity 0.5, which is at most 0.839, gives 800 × 1.291
    // = 1032.8. Angle 20 with velocity -0.5 gives -1600 × 1.291 = -2065.6. Angles between -17 and
    // 17 give 0, even though render calls this from 15 up.
    if (angle < -17 && carActor.body.getAngularVelocity() <= 0.65f * torqueFactor) {
      om = 800f * torqueFactor;
    } else if (angle > 17 && carActor.body.getAngularVelocity() >= -0.65f * torqueFactor) {
      om = -1600f * torqueFactor;
    } else {
      om = 0f;
    }
    // The 1.5x boost is keyed off the field this.flipping, not the parameter. getAngle() is in
    // radians, so the 20 degrees here are turned into radians.
    if (!this.flipping || !(Math.abs(carActor.body.getAngle()) >= 20f * MathUtils.degreesToRadians)) {
      // With the boost, 1032.8 becomes 1549.2.
      return om;
    } else {
      return om * 1.5f;
    }
  }

  /**
   * The order matters. Fonts, styles and item catalogues come first; then every asset is queued
   * and loaded with finishLoading, so the later assetManager.get calls find them. Preferences are
   * defaulted next, and world and stage are built before showScreen("main"), which needs both.
   */
  @Override
  public final void create () {
    batch = new SpriteBatch();
    buttonListener = new MenuInputListener(this);
    bodiesToDestroy = new Array<Body>();
    jointsToDestroy = new Array<Joint>();


    assetManager = new AssetManager();


    Gdx.input.setCatchBackKey(true);
    startBgActors = new Array<FallingItem>();
    levelBgActors = new Array<FallingItem>();
    oldBgActors = new Array<FallingItem>();
    // Checked once; without an accelerometer render never reads tilt and never applies steering
    // torque.
    hasAccelerometer = Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer);
    carChoices = new ArrayList();
    hatChoices = new ArrayList();
    tireChoices = new ArrayList();



    smallFont = new BitmapFont();
    smallFont.getData().setScale(3f, 3f);

    // The generator is disposed right after use; the generated titleFont stays and is disposed in
    // dispose.
    FreeTypeFontGenerator craftFontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("Pacifico.ttf"));
    FreeTypeFontParameter craftParameter = new FreeTypeFontParameter();
    craftParameter.size = 60;
    craftParameter.borderWidth = 8;
    titleFont = craftFontGenerator.generateFont(craftParameter);
    craftFontGenerator.dispose();

    labelStyle = new LabelStyle();
    labelStyle.font = titleFont;
    scoreLabel = new PersistentLabel(scorePrefix, labelStyle);
    dealerLabel = new PersistentLabel("Buds: 0; Cash: $0", labelStyle);
    flipLabel = new PersistentLabel("", labelStyle);

    selectBoxStyle = new SelectBoxStyle();
    selectBoxStyle.font = titleFont;
    selectBoxStyle.background = new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("p64_0.png"))));
    selectBoxStyle.scrollStyle = new ScrollPaneStyle();
    selectBoxStyle.scrollStyle.background = new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("p320_0.png"))));
    selectBoxStyle.listStyle = new ListStyle();
    selectBoxStyle.listStyle.font = titleFont;
    selectBoxStyle.listStyle.selection = new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("p320_0.png"))));
    selectBoxStyle.listStyle.background = new TextureRegionDrawable(new TextureRegion(new Texture(Gdx.files.internal("p320_0.png"))));

    cashFormat = new DecimalFormat("#.##");


    uiSkin = new Skin(Gdx.files.internal("uiskin.json"), new TextureAtlas(Gdx.files.internal("uiskin.atlas")));
    uiSkin.getFont("default-font").getData().setScale(3.5f);

    // Each call reads and parses items.json again and takes one of its three top-level arrays.
    carItems = loadItemMap("cars");
    hatItems = loadItemMap("hats");
    tireItems = loadItemMap("tires");

    hatIds = hatItems.keySet().toArray(new String[hatItems.size()]);
    carIds = carItems.keySet().toArray(new String[carItems.size()]);
    tireIds = tireItems.keySet().toArray(new String[tireItems.size()]);

    // Built once; unlocking changes only the "unlockedItems" preference, never this string.
    allItemIds = collectUnlockableIds(carItems.values(), hatItems.values(), tireItems.values());

    assetManager.load("info-xxl.png", Texture.class);
    assetManager.load("alert.png", Texture.class);
    assetManager.load("arrow.png", Texture.class);
    assetManager.load("cutTree.png", Texture.class);
    assetManager.load("bag.png", Texture.class);
    assetManager.load("car_cool.png", Texture.class);
    assetManager.load("water.png", Texture.class);
    assetManager.load("water_256.png", Texture.class);
    assetManager.load("hat_cap.png", Texture.class);
    assetManager.load("hat_pimp.png", Texture.class);
    assetManager.load("hat_santa.png", Texture.class);
    assetManager.load("hat_irish.png", Texture.class);
    assetManager.load("hat_wings.png", Texture.class);
    assetManager.load("hat_gasmask.png", Texture.class);
    assetManager.load("hat_santa_t.png", Texture.class);
    assetManager.load("hat_cap_t.png", Texture.class);
    assetManager.load("hat_pimp_t.png", Texture.class);
    assetManager.load("hat_irish_t.png", Texture.class);
    assetManager.load("hat_wings_t.png", Texture.class);
    assetManager.load("hat_gasmask_t.png", Texture.class);
    assetManager.load("hat_pirate.png", Texture.class);
    assetManager.load("hat_pirate_t.png", Texture.class);
    assetManager.load("hat_f1.png", Texture.class);
    assetManager.load("hat_f1_t.png", Texture.class);
    assetManager.load("bg.png", Texture.class);
    assetManager.load("btnBack.png", Texture.class);
    assetManager.load("btnLeaders.png", Texture.class);
    assetManager.load("btnTuning.png", Texture.class);

    assetManager.load("btnMute.png", Texture.class);
    assetManager.load("btnMutePause.png", Texture.class);
    assetManager.load("btnPause.png", Texture.class);
    assetManager.load("btn4WD.png", Texture.class);
    assetManager.load("btn2WDf.png", Texture.class);
    assetManager.load("btn2WDb.png", Texture.class);
    assetManager.load("car_pink.png", Texture.class);
    assetManager.load("car_black.png", Texture.class);
    assetManager.load("car_green.png", Texture.class);
    assetManager.load("mainTitle.png", Texture.class);

    assetManager.load("btnQuit.png", Texture.class);
    assetManager.load("btnQuitPause.png", Texture.class);
    assetManager.load("btnRestart.png", Texture.class);
    assetManager.load("btnRestartPause.png", Texture.class);
    assetManager.load("btnResumePause.png", Texture.class);
    assetManager.load("btnLevel1.png", Texture.class);
    assetManager.load("btnLevel2.png", Texture.class);
    assetManager.load("btnLevel3.png", Texture.class);
    assetManager.load("btnLevel4.png", Texture.class);
    assetManager.load("btnLevel5.png", Texture.class);
    assetManager.load("btnLevel6.png", Texture.class);
    assetManager.load("btnLevel7.png", Texture.class);
    assetManager.load("btnLevel8.png", Texture.class);
    assetManager.load("btnLevelLocked.png", Texture.class);

    assetManager.load("btnSignIn.png", Texture.class);
    assetManager.load("btnSignOut.png", Texture.class);

    assetManager.load("btnCampaign.png", Texture.class);
    assetManager.load("btnClassic.png", Texture.class);

    assetManager.load("btnSound.png", Texture.class);
    assetManager.load("btnSoundPause.png", Texture.class);
    assetManager.load("btnStart.png", Texture.class);
    assetManager.load("car_classic.png", Texture.class);
    assetManager.load("circle.png", Texture.class);
    assetManager.load("control.png", Texture.class);
    assetManager.load("gas.png", Texture.class);
    assetManager.load("gift.atlas", TextureAtlas.class);
    assetManager.load("groupPause.png", Texture.class);
    assetManager.load("hero.png", Texture.class);
    assetManager.load("house0.png", Texture.class);
    assetManager.load("house1.png", Texture.class);
    assetManager.load("house2.png", Texture.class);
    assetManager.load("main.png", Texture.class);
    assetManager.load("main2.jpg", Texture.class);
    assetManager.load("number.atlas", TextureAtlas.class);
    assetManager.load("flagFinish.png", Texture.class);

    assetManager.load("p1008.png", Texture.class);
    assetManager.load("p128_0.png", Texture.class);
    assetManager.load("p128_1.png", Texture.class);
    assetManager.load("p128_2.png", Texture.class);
    assetManager.load("p128_3.png", Texture.class);
    assetManager.load("p128_4.png", Texture.class);
    assetManager.load("p160_0.png", Texture.class);
    assetManager.load("p256_0.png", Texture.class);
    assetManager.load("p256_1.png", Texture.class);
    assetManager.load("p256_2.png", Texture.class);
    assetManager.load("p256_3.png", Texture.class);
    assetManager.load("p256_4.png", Texture.class);
    assetManager.load("p256_5.png", Texture.class);
    assetManager.load("p256_6.png", Texture.class);
    assetManager.load("p256_7.png", Texture.class);
    assetManager.load("p320_0.png", Texture.class);
    assetManager.load("p512_0.png", Texture.class);
    assetManager.load("p512_1.png", Texture.class);
    assetManager.load("p512_2.png", Texture.class);
    assetManager.load("p512_3.png", Texture.class);
    assetManager.load("p512_4.png", Texture.class);
    assetManager.load("p512_5.png", Texture.class);
    assetManager.load("p512_6.png", Texture.class);
    assetManager.load("p512_7.png", Texture.class);
    assetManager.load("p64_0.png", Texture.class);
    assetManager.load("p64_1.png", Texture.class);
    assetManager.load("p64_2.png", Texture.class);
    assetManager.load("p64_3.png", Texture.class);
    assetManager.load("p640_64.png", Texture.class);
    assetManager.load("p768_0.png", Texture.class);
    assetManager.load("p768_1.png", Texture.class);
    assetManager.load("p768_2.png", Texture.class);
    assetManager.load("p768_3.png", Texture.class);
    assetManager.load("p768_4.png", Texture.class);
    assetManager.load("p768_5.png", Texture.class);
    assetManager.load("p768_6.png", Texture.class);
    assetManager.load("p768_7.png", Texture.class);
    assetManager.load("progressBg.png", Texture.class);
    assetManager.load("progressLine.png", Texture.class);
    assetManager.load("progressOver.png", Texture.class);
    assetManager.load("settingsbg.png", Texture.class);

    assetManager.load("sndBg.mp3", Music.class);
    assetManager.load("sndBtn.mp3", Sound.class);
    assetManager.load("sndEmpty.mp3", Sound.class);
    assetManager.load("sndGameOver.mp3", Sound.class);
    assetManager.load("sndGas.mp3", Sound.class);
    assetManager.load("sndGift.mp3", Sound.class);
    assetManager.load("sndGo.mp3", Sound.class);
    assetManager.load("sndSnowman.mp3", Sound.class);
    assetManager.load("sndSpring.mp3", Sound.class);
    assetManager.load("sndTimeUp.mp3", Sound.class);

    assetManager.load("snow.png", Texture.class);
    assetManager.load("snowman0.png", Texture.class);
    assetManager.load("snowman1.png", Texture.class);
    assetManager.load("snowman2.png", Texture.class);
    assetManager.load("snowman3.png", Texture.class);
    assetManager.load("snowman4.png", Texture.class);
    assetManager.load("snowman5.png", Texture.class);
    assetManager.load("star.png", Texture.class);
    assetManager.load("store.png", Texture.class);


    assetManager.load("tire_classic.png", Texture.class);
    assetManager.load("tire_blue.png", Texture.class);
    assetManager.load("tire_r8.png", Texture.class);


    assetManager.load("tire_classic_t.png", Texture.class);
    assetManager.load("tire_blue_t.png", Texture.class);
    assetManager.load("tire_r8_t.png", Texture.class);
    assetManager.load("txtGameOver.png", Texture.class);
    assetManager.load("txtCarTuning.png", Texture.class);
    assetManager.load("txtHatTuning.png", Texture.class);
    assetManager.load("txtTiresTuning.png", Texture.class);

    assetManager.load("txtDriveTuning.png", Texture.class);
    assetManager.load("txtScore.png", Texture.class);
    assetManager.load("txtLevelComplete.png", Texture.class);
    assetManager.load("txtSellBuds.png", Texture.class);
    assetManager.load("txtGetCash.png", Texture.class);
    assetManager.load("deal.png", Texture.class);
    assetManager.load("dealer.png", Texture.class);
    assetManager.load("dialogBg.png", Texture.class);

    assetManager.load("txt10.png", Texture.class);
    assetManager.load("txt100.png", Texture.class);
    assetManager.load("txtMax.png", Texture.class);
    assetManager.load("txtNoCash.png", Texture.class);
    assetManager.load("txtTime.png", Texture.class);
    // Blocks until every queued texture, atlas, sound and music file is loaded, so the get calls
    // below cannot miss.
    assetManager.finishLoading();



    SceneUtil.init();

    prefs = Gdx.app.getPreferences("preferences");
    if (!prefs.contains("unlockedItems")) {
      prefs.putString("unlockedItems", "");
    }
    // One character per campaign level, read by position in the campaigns screen where '0' means
    // locked; this default locks every level but the first.
    if (!prefs.contains("campaign1")) {
      prefs.putString("campaign1", "10000000");
    }


    prefs.flush();

    // Takes the higher of the saved high score and the platform's best, with 0 when neither
    // exists. Example: saved 1200, platform 900 gives 1200; saved 800, platform 900 gives 900.
    if (!prefs.contains("highScore") && platform.getBestScore() <= 0) {
      highScore = 0;
    } else if (prefs.getInteger("highScore") > platform.getBestScore()) {
      highScore = prefs.getInteger("highScore");
    } else {
      highScore = platform.getBestScore();
    }
    // The drive mode is reset to 0 (both wheels) at every launch, so a tuning choice lasts only
    // this run.
    prefs.putInteger("drive", 0);
    if (!prefs.contains("hat")) {
      prefs.putString("hat", "cap");
      selectedHat = "cap";
    } else {
      selectedHat = prefs.getString("hat");
    }
    if (!prefs.contains("car")) {
      prefs.putString("car", "classic");
      selectedCar = "classic";
    } else {
      selectedCar = prefs.getString("car");
    }
    if (!prefs.contains("tire")) {
      prefs.putString("tire", "classic");
      selectedTire = "classic";
    } else {
      selectedTire = prefs.getString("tire");
    }

    // The best stored score is resubmitted to the platform at each launch.
    if (prefs.contains("score")) {
      platform.submitScore(prefs.getInteger("score"));
    }
    if (prefs.contains("buds")) {
      buds = prefs.getInteger("buds");
    }
    if (prefs.contains("cash")) {
      cash = prefs.getFloat("cash");
    }
    prefs.flush();

    // 60x45 world units over a 1920x1440 virtual screen gives 32 pixels per unit, the factor
    // behind every /32f conversion here.
    camera = new OrthographicCamera(60f, 45f);
    viewport = new FillViewport(1920, 1440);
    // Gravity of -10.5 units per second squared; the second argument lets resting bodies sleep.
    world = new World(new Vector2(0f, -10.5f), true);
    world.setContactListener(new ContactHandler(this));
    stage = new Stage(viewport, batch);
    // Input goes straight to the stage, so every game control works through actor listeners.
    Gdx.input.setInputProcessor(stage);
    bgMusic = assetManager.get("sndBg.mp3", Music.class);
    playMusic();

    snowEffect = new ParticleEffect();
    snowEffect.load(Gdx.files.internal("snowEffect"), Gdx.files.internal(""));

    // Emitter sits on the top edge of the virtual screen, so flakes fall across the whole view.
    snowEffect.setPosition(0f, 1440f);
    giftRegions = assetManager.get("gift.atlas", TextureAtlas.class)
        .getRegions();
    numberAtlas = assetManager.get("number.atlas", TextureAtlas.class);
    showScreen("main");
  }

  /**
   * Ends a campaign round when the rider passes the finish flag. The attached check makes it run
   * once per round. Unlike onGameOver it keeps the rider, bag and hat joints, so the rider stays
   * in the car. Unlock dialogs are only built here, not shown; showScreen("main") shows them
   * later.
   */
  private void finishLevel() {
    if (hero.attached) {
      flipMultiplier = 1;
      hero.attached = false;
      steerInput = 0;
      timer.cancel();
      fadeOutHud();
      rearWheelJoint.enableMotor(false);
      frontWheelJoint.enableMotor(false);

      // With no time left the score screen, high-score save, score submission, ad counting and
      // unlocks are all skipped.
      if (timeRemaining != 0) {
        if (!prefs.getBoolean("mute", false)) {
          gameOverSound.play(0.5f);
        }
        if (score > highScore) {
          highScore = score;
          prefs.putInteger("highScore", highScore);
          prefs.flush();
        }
        platform.unlockAchievements(highScore);
        saveScore(score);
        platform.submitScore(score);
        adCounter++;
        showScore(levelCompleteGroup);
        // An interstitial is shown after every third finished round, counting both game-overs
        // and level completions.
        if (adCounter >= adInterval) {
          platform.showInterstitial();
          adCounter = 0;
        }
        scoreLabel.setVisible(false);
        ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
        // Unlocks every "level_complete" item whose unlock parameter is at most levelIndex.
        // Example: finishing level 3 unlocks an item with parameter 2 if it is not yet unlocked,
        // and one dialog per such item is queued.
        String[] unlocked = unlockItems("level_complete", levelIndex, carItems.values());
        for (int i = 0; i < unlocked.length; i++) {
          dialogs.add(createNewItemDialog(unlocked[i], "car", uiSkin));
        }
        unlocked = unlockItems("level_complete", levelIndex, hatItems.values());
        for (int i = 0; i < unlocked.length; i++) {
          dialogs.add(createNewItemDialog(unlocked[i], "hat", uiSkin));
        }
        unlocked = unlockItems("level_complete", levelIndex, tireItems.values());
        for (int i = 0; i < unlocked.length; i++) {
          dialogs.add(createNewItemDialog(unlocked[i], "tire", uiSkin));
        }
        this.pendingDialogs = dialogs.iterator();
      }
    }
  }

  /**
   * Needs signInButton and signOutButton to be assigned already; showScreen finds them on the
   * main, chooseGame and campaigns screens and then calls this again with the stored state.
   */
  public final void setSignedIn(boolean state) {
    this.signedIn = state;
    signInButton.setVisible(!state);
    signOutButton.setVisible(state);
  }

  /**
   * Clears the previous screen's state, queues all the world's joints and bodies for destruction,
   * then calls render once with screenId "" so render only clears the frame and, if the world is
   * unlocked, destroys the queued objects. The stage is cleared last. Setting mapColor to null
   * leaves the last clear colour in effect.
   */
  private void resetRound () {
    screenId = "";
    mapColor = null;
    frozen = false;
    accelerating = false;
    braking = false;
    score = 0;

    bagJoint = null;

    rearWheelJoint = null;
    heroJoint = null;
    // The car's body goes with the world's bodies below, and the next round counts its flips anew.
    carActor = null;
    flipRotation = 0;


    bgSegments = 0;
    scrollOffset = 0;
    startBgActors.clear();
    levelBgActors.clear();
    oldBgActors.clear();
    if (timer != null) {
      timer.cancel();
    }
    if (gameOverSound != null) {
      gameOverSound.stop();
    }
    // Fills the destroy queues with everything the world currently holds, so the next screen
    // starts with an empty world.
    if (world != null) {
      world.clearForces();
      world.getJoints(jointsToDestroy);
      world.getBodies(bodiesToDestroy);
    }

    render();
    stage.clear();
  }

  @Override
  public final void render () {
    // Parsed each frame from the layout's hex colour; with no map colour the clear colour stays as
    // it was.
    if (mapColor != null) {
      Color clearColor = Color.valueOf(mapColor);
      Gdx.gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, 1);
    }
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    if (!screenId.equals("game")) {

      if (!screenId.isEmpty()) {

        // Back key moves one menu level up, and on the main screen exits the app.
        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK)) {
          if (screenId.equals("main")) {
            Gdx.app.exit();
          } else if (screenId.equals("tuning") || screenId.equals("dealer")) {
            showScreen("main");
          } else if (screenId.equals("chooseGame")) {
            showScreen("main");
          } else if (screenId.equals("campaigns")) {
            showScreen("chooseGame");
          }
        }
        if (screenId.equals("dealer")) {
          dealerLabel.setVisible(true);
          // The dealer totals label is placed just above the txtMax actor's position, with its y
          // scaled by 1.15. Both are children of the root, so no conversion is needed.
          dealerLabel.setPosition(maxLabel.getX(), maxLabel.getY() * 1.15f);
          dealerLabel.setStoredText("Buds: " + buds + "; Cash: $" + cashFormat.format(cash));
        } else {
          dealerLabel.setVisible(false);
        }



        // Centres a layout smaller than the virtual screen. Example: mapWidth 1600 gives root x
        // (1920 − 1600) / 2 = 160.
        stage.getRoot().setPosition((1920 - mapWidth) * 0.5f, (1440 - mapHeight) * 0.5f);
        if (carActor != null) {
          // Root x 0 gives camera x 960 / 32 = 30 units, half the camera width. On menus carActor
          // is null after resetRound, so y also comes from the root.
          camera.position.set((960 - stage.getRoot().getX()) / 32f,
              carActor.body.getPosition().y, 0);
        } else {
          camera.position.set((960 - stage.getRoot().getX()) / 32f,
              (720 - stage.getRoot().getY()) / 32f, 0);
        }

        camera.update();
        // Fixed step of 1/30 s with 8 velocity and 3 position iterations, whatever the real frame
        // time.
        world.step(0.033333335f, 8, 3);

        if (screenId.equals("tuning")) {
          // addActor moves each already-added image to the end of the root's children, so the item
          // previews draw over the layout each frame, and the tuning dialog is then raised above
          // them.
          Iterator<Image> itemIt = itemImages.values().iterator();
          do {
            if (!itemIt.hasNext()) {
              break;
            }
            stage.addActor(itemIt.next());
          } while (true);

          if (tuningDialog != null) {
            tuningDialog.toFront();
          }
          // Select box items are capitalised, so the comparison decapitalises the choice. A change
          // goes through cycleSelection, which shows the matching preview and may skip to an
          // unlocked id, and the result is saved.
          if (!selectedCar.equals(SceneUtil.decapitalize((String) carSelect.getSelected()))) {
            selectedCar = cycleSelection(carIds, "car_" + SceneUtil.decapitalize((String) carSelect.getSelected()), itemImages);
            prefs.putString("car", selectedCar);
            prefs.flush();
          }
          if (!selectedHat.equals(SceneUtil.decapitalize((String) hatSelect.getSelected()))) {
            selectedHat = cycleSelection(hatIds, "hat_" + SceneUtil.decapitalize((String) hatSelect.getSelected()), itemImages);
            prefs.putString("hat", selectedHat);
            prefs.flush();
          }
          if (!selectedTire.equals(SceneUtil.decapitalize((String) tireSelect.getSelected()))) {
            selectedTire = cycleSelection(tireIds, "tire_" + SceneUtil.decapitalize((String) tireSelect.getSelected()), itemImages);
            prefs.putString("tire", selectedTire);
            prefs.flush();
          }
        }

        // The action delta is capped at 1/30 s: a 0.2 s frame after a stall still advances actions
        // by only 0.033 s.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f));
        stage.draw();
        batch.begin();

        // Snow is drawn after the stage so it falls in front of the UI; its fixed 0.015 s delta
        // makes the snowfall rate independent of frame time.
        snowEffect.draw(batch, 0.015f);

        batch.end();
      }
    } else {
      // When frozen, physics, controls and HUD placement are skipped but the stage and snow are
      // still drawn, so the pause overlay stays visible.
      if (!frozen) {
        // Both wheels down, or one wheel down with a body angle of at most 15: normal driving.
        // Both wheels off and not bodyGrounded: flipping and stabilized. Any other airborne case:
        // stabilized only. getAngle() is in radians, so the 15 degrees are turned into radians.
        if (frontGrounded && rearGrounded) {
          flipping = false;
          stabilized = false;
        } else if ((frontGrounded || rearGrounded) && Math.abs(carActor.body.getAngle()) <= 15f * MathUtils.degreesToRadians) {
          flipping = false;
          stabilized = false;
        } else if (!frontGrounded && !rearGrounded && !bodyGrounded) {
          flipping = true;
          stabilized = true;
        } else {

          flipping = false;
          stabilized = true;
        }
        scratchPoint = null;

        // wheelState is shown only as text in the score label.
        if (rearGrounded && frontGrounded) {
          wheelState = "grounded";
        } else if (rearGrounded) {
          wheelState = "tire0";
        } else if (frontGrounded) {
          wheelState = "tire1";
        } else {
          wheelState = "flying";
        }
        scoreLabel.setStoredText(scorePrefix + score +
                ";   High:" +
                (score > highScore ? score : highScore) + "\nBuds: " + buds + "  " + wheelState);

        // Read every frame so a drive change made elsewhere takes effect at once.
        driveMode = prefs.getInteger("drive");

        if (hero.attached) {
          // Pedals have no effect once time is up or while the car is airborne and flipping.
          if (timeRemaining != 0 && (accelerating || braking) && !flipping) {
            if (accelerating) {
              if (driveMode == 0) {
                // Each frame adds 4 rad/s to both tyres up to 35. Example: 33 becomes min(37, 35)
                // = 35. The single-axle modes add 6 instead.
                rearTire.body.setAngularVelocity(Math.min(rearTire.body.getAngularVelocity() + 4f, 35f));
                frontTire.body.setAngularVelocity(Math.min(frontTire.body.getAngularVelocity() + 4f, 35f));
              } else if (driveMode == 1) {
                frontTire.body.setAngularVelocity(Math.min(frontTire.body.getAngularVelocity() + 6f, 35f));
              } else if (driveMode == 2) {
                rearTire.body.setAngularVelocity(Math.min(rearTire.body.getAngularVelocity() + 6f, 35f));
              }
            } else if (braking) {
              // Braking sets a speed ceiling. On flat ground the fallback scales the car's max
              // speed by horizontal speed: baseSpeed 20 and vx −8 give 20 × 8 / 10 = 16, clamped
              // to 20 / 5 = 4 .. 30. Tilted 30–75° while not stabilised, the ceiling is baseSpeed
              // × angle / 15, so 45° gives 60. Each tyre then loses 4 (or 6) rad/s per frame
              // unless the ceiling is lower: current 10 gives min(6, 16) = 6.
              float rotationDeg = (float) Math.toDegrees(carActor.body.getAngle());
              float vx = carActor.body.getLinearVelocity().x;

              int baseSpeed = carItems.get(selectedCar).getMaxSpeed();
              float fallback = (float) MathUtils.clamp(baseSpeed * Math.abs(vx) / 10f, baseSpeed / 5, baseSpeed * 1.5);

              targetSpeed = (rotationDeg >= 30f && rotationDeg <= 75f && !stabilized
                  ? baseSpeed * rotationDeg / 15f
                  : fallback);
              if (driveMode == 0) {
                rearTire.body.setAngularVelocity(Math.min(rearTire.body.getAngularVelocity() - 4f, targetSpeed));
                frontTire.body.setAngularVelocity(Math.min(frontTire.body.getAngularVelocity() - 4f, targetSpeed));
              } else if (driveMode == 1) {
                frontTire.body.setAngularVelocity(Math.min(frontTire.body.getAngularVelocity() - 6f, targetSpeed));
              } else if (driveMode == 2) {
                rearTire.body.setAngularVelocity(Math.min(rearTire.body.getAngularVelocity() - 6f, targetSpeed));
              }
            }
          }
          // Campaign rounds end as soon as the rider's x reaches the finish flag's x.
          if (levelIndex != -1 && hero.getX() >= finishFlag.getX()) {
            finishLevel();
          }

          // The normalised gravity vector gives yAngle, the angle from the device's z axis; only
          // between 25 and 155 degrees is the device upright enough to read a lean. The lean is
          // −(atan2(x, y) − 90): x 1, y 0 gives 0, and x 0.94, y 0.34 gives about −(70 − 90) = 20.
          if (hasAccelerometer && timeRemaining >= 3) {
            accelBuffer[0] = Gdx.input.getAccelerometerX();
            accelBuffer[1] = Gdx.input.getAccelerometerY();
            accelBuffer[2] = Gdx.input.getAccelerometerZ();

            float translate = (float) Math.sqrt(accelBuffer[0] * accelBuffer[0] + accelBuffer[1] * accelBuffer[1] + accelBuffer[2] * accelBuffer[2]);
            accelBuffer[0] /= translate;
            accelBuffer[1] /= translate;
            accelBuffer[2] /= translate;
            int yAngle = (int) Math.round(Math.toDegrees(Math.acos(accelBuffer[2])));
            if (yAngle >= 25 && yAngle <= 155) {
              float angle = (float) Math.toDegrees(Math.atan2(accelBuffer[0], accelBuffer[1]));
              angle -= 90;
              angle *= -1;
              steerInput = angle;
            } else {
              steerInput = 0;
            }
            steerInput = MathUtils.clamp(steerInput, -35, 35);

            // A dead zone of ±15 degrees; beyond it steeringTorque itself picks the sign and size.
            if (steerInput < -15) {
              carActor.body.applyTorque(steeringTorque(steerInput, flipping), false);
            } else if (steerInput > 15) {
              carActor.body.applyTorque(steeringTorque(steerInput, flipping), false);
            }
          }
          // One step lasts 1/30 s, so angular velocity / 30 is the rotation added this frame.
          // Either direction counts, and both are labelled "Backflip!". Example: with multiplier
          // 2, one flip adds 2000. The label appears at once and fades over 0.5 s after 2 s.
          flipRotation += carActor.body.getAngularVelocity() / 30f;
          if (Math.abs(flipRotation) >= 4.71f) {
            score += flipMultiplier * 1000;
            flipLabel.setStoredText("Backflip!");
            flipLabel.addAction(Actions.sequence(Actions.delay(0), Actions.alpha(1)));
            flipLabel.setVisible(true);
            flipLabel.addAction(Actions.sequence(Actions.delay(2f), Actions.alpha(
                0, 0.5f)));
            flipRotation = 0;
          }
        }
        // Keeps the rider 560 px from the left edge, clamped so neither map edge scrolls into
        // view. Example: mapWidth 4032, no gutters, hero x 1000 gives 560 − 1000 = −440, inside
        // −2112..0.
        if (mapWidth < 1920) {
          stage.getRoot().setX((1920 - mapWidth) * 0.5f);
        } else {
          stage.getRoot().setX(MathUtils.clamp(560 - hero.getX(), 1920 - mapWidth + viewport.getLeftGutterWidth() / screenScale,
                  -viewport.getLeftGutterWidth() / screenScale - scrollOffset));
        }
        if (mapHeight < 1440) {
          stage.getRoot().setY((1440 - mapHeight) * 0.5f);
        } else {
          stage.getRoot().setY(MathUtils.clamp(720 - hero.getY(), 1440 - mapHeight * 2 + viewport.getTopGutterHeight() / screenScale,
                  -viewport.getTopGutterHeight()
                  / screenScale));
        }

        // The camera follows the scrolled root: root x −440 gives (960 + 440) / 32 = 43.75 units.
        camera.position.set((960 - stage.getRoot().getX()) / 32f,
                (720 - stage.getRoot().getY()) / 32f, 0);
        camera.update();

        // Placing overlay groups at the negative root offset cancels the scroll, so they stay
        // fixed on screen.
        pauseGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
        gameOverGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
        if (levelIndex != -1) {
          levelCompleteGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
        }
        timeUpGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());

        // Screen coordinates have y pointing down, so (0, height) is the bottom-left corner.
        // Subtracting the root offset turns the stage point into a position inside the scrolled
        // root, which is what keeps the controls pinned to the screen corners.
        scratchPoint = stage.screenToStageCoordinates(new Vector2(0, Gdx.graphics.getHeight()));

        leftControl.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());

        if (!leftControl.isVisible()) {
          leftControl.setVisible(true);
        }
        scratchPoint = stage.screenToStageCoordinates(new Vector2(Gdx.graphics.getWidth() - rightControl.getWidth() * screenScale, Gdx.graphics.getHeight()));
        rightControl.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());
        if (!rightControl.isVisible()) {
          rightControl.setVisible(true);
        }

        // Pause button sits 20 px in from the top-right corner, with both margins scaled by
        // screenScale.
        scratchPoint = stage.screenToStageCoordinates(new Vector2(Gdx.graphics.getWidth() - (pauseButton.getWidth() + 20) * screenScale, (pauseButton.getHeight() + 20) * screenScale));
        pauseButton.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());

        // Physics steps only after the camera and HUD positions are set from the previous step's
        // state, and actions run after the step.
        world.step(0.033333335f, 8, 3);

        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f));
        scratchPoint = stage.screenToStageCoordinates(new Vector2(10 * screenScale, (progressBg.getHeight() + 10) * screenScale));
        progressBg.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());
        progressOver.setPosition(progressBg.getX(), progressBg.getY());
        scratchPoint = stage.screenToStageCoordinates(new Vector2(17 * screenScale, (progressLine.getHeight() + 17) * screenScale));
        progressLine.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());

        // Origin 0,0 makes the bar shrink toward its left end; 25 seconds left gives scale 0.5.
        progressLine.setOrigin(0, 0);
        progressLine.setScaleX(timeRemaining / 50f);
        scratchPoint = stage.screenToStageCoordinates(new Vector2(progressBg.getWidth() * 1.5f * screenScale, scoreLabel.getHeight() * 2 * screenScale));
        scoreLabel.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());
        scratchPoint = stage.screenToStageCoordinates(new Vector2(10 * screenScale, progressBg.getHeight() * 3 * screenScale));
        flipLabel.setPosition(scratchPoint.x - stage.getRoot().getX(), scratchPoint.y - stage.getRoot().getY());
      }

      // Drawing runs even when frozen.
      stage.draw();

      batch.begin();
      snowEffect.draw(batch, 0.015f);

      batch.end();

      if (levelIndex == -1) {
              // Appends a segment once less than 100 px of map remains beyond the 1920 px view.
              // Example: mapWidth 4032 and root x −2100 give 1932, which is below 2020.
              if (mapWidth + stage.getRoot().getX() < 2020) {
                advanceBackground();
              }

      }

    }
    if (!world.isLocked()) {
      // Joints go before bodies: Box2D removes a body's joints when the body is destroyed, so
      // destroying such a joint afterwards would touch a freed joint.
      for (Joint joint : jointsToDestroy) {
        world.destroyJoint(joint);
      }
      for (Body body : bodiesToDestroy) {
        world.destroyBody(body);
      }
      jointsToDestroy.clear();
      bodiesToDestroy.clear();
    }
  }

  /**
   * Builds the score from number.atlas regions named by single digits, for example "2", "3", "5",
   * "0" for 2350, centres them, then pops in every child of the group, layout actors included.
   * Child i starts growing after 2 + 0.2 × i seconds, so child 3 waits 2.6 s, and each grows with
   * an elastic 1 s scale.
   */
  final void showScore(Group group) {
    String digits = String.valueOf(score);
    Array<FallingItem> digitActors = new Array<FallingItem>();
    int totalWidth = 0;
    for (int i = 0; i < digits.length(); i++) {
      FallingItem digit = new FallingItem("", 0f, 570f, numberAtlas.findRegion(digits.substring(i, i + 1)));
      digitActors.add(digit);
      group.addActor(digit);
      totalWidth = (int) (totalWidth + digit.getWidth());
    }
    // Center the digits horizontally
    float x = (1920f - totalWidth) / 2f;
    // Example: digits totalling 400 px wide start at (1920 − 400) / 2 = 760.
    for (int i = 0; i < digitActors.size; i++) {
      digitActors.get(i).setX(x);
      x += digitActors.get(i).getWidth();
    }
    group.setVisible(true);
    SnapshotArray<Actor> children = group.getChildren();
    for (int i = 0; i < children.size; i++) {
      children.get(i).setScale(0f, 0f);
      children.get(i).addAction(Actions.sequence(Actions.delay(i * 0.2f + 2f),
          Actions.scaleBy(1f, 1f, 1f, Interpolation.elasticOut)));
    }
  }

  /**
   * Every call starts with resetRound, so each screen is built from an empty stage and world.
   * Menus read "<screen>.hmp"; the game reads game.hmp or levels.hmp. An unknown name leaves an
   * empty stage with screenId set to it.
   */
  final void showScreen(String screen) {
    resetRound();
    screenId = screen;

    if (screen.equals("main")) {
      layout = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));
      SceneUtil.loadActors(null, layout, stage.getRoot());


      platform.setBannerVisible(false);
      signInButton = (FallingItem) SceneUtil.findActors("btnSignIn", stage.getRoot()).first();
      signOutButton = (FallingItem) SceneUtil.findActors("btnSignOut", stage.getRoot()).first();



      // Buttons were just recreated from the layout, so the stored sign-in state is applied to
      // them again.
      setSignedIn(signedIn);

      soundButton = (FallingItem) SceneUtil.findActors("btnSound", stage.getRoot()).first();
      muteButton = (FallingItem) SceneUtil.findActors("btnMute", stage.getRoot()).first();

      // When muted, the sound button is shown so the player can turn sound back on; otherwise the
      // mute button is shown.
      if (prefs.getBoolean("mute", false)) {
        muteButton.setVisible(false);
        soundButton.setVisible(true);
      } else {
        soundButton.setVisible(false);
        muteButton.setVisible(true);
      }

      SceneUtil.findActors("mainTitle", stage.getRoot()).first();

      mapWidth = layout.getInt("map_width", 0);
      mapHeight = layout.getInt("map_height", 0);

      // Each visit to the main screen shows at most one queued dialog and advances the iterator by
      // one.
      if (pendingDialogs != null && pendingDialogs.hasNext()) {
        pendingDialog = pendingDialogs.next();
        pendingDialog.show(stage);
      }
    } else if (screen.equals("chooseGame")) {
      layout = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));
      SceneUtil.loadActors(null, layout, stage.getRoot());


      platform.setBannerVisible(false);
      signInButton = (FallingItem) SceneUtil.findActors("btnSignIn", stage.getRoot()).first();
      signOutButton = (FallingItem) SceneUtil.findActors("btnSignOut", stage.getRoot()).first();
      setSignedIn(signedIn);
      SceneUtil.findActors("btnCampaign", stage.getRoot()).first();
      SceneUtil.findActors("btnClassic", stage.getRoot()).first();

      soundButton = (FallingItem) SceneUtil.findActors("btnSound", stage.getRoot()).first();
      muteButton = (FallingItem) SceneUtil.findActors("btnMute", stage.getRoot()).first();

      if (prefs.getBoolean("mute", false)) {
        muteButton.setVisible(false);
        soundButton.setVisible(true);
      } else {
        soundButton.setVisible(false);
        muteButton.setVisible(true);
      }

     SceneUtil.findActors("mainTitle", stage.getRoot()).first();

      mapWidth = layout.getInt("map_width", 0);
    } else if (screen.equals("campaigns")) {
      layout = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));
      SceneUtil.loadActors(null, layout, stage.getRoot());

      // The banner shows on the campaigns and game screens and hides elsewhere.
      platform.setBannerVisible(true);
      signInButton = (FallingItem) SceneUtil.findActors("btnSignIn", stage.getRoot()).first();
      signOutButton = (FallingItem) SceneUtil.findActors("btnSignOut", stage.getRoot()).first();
      setSignedIn(signedIn);
      levelButtons = new Array();
      levelButtons.add(SceneUtil.findActors("btnLevel1", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel2", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel3", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel4", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel5", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel6", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel7", stage.getRoot()).first());
      levelButtons.add(SceneUtil.findActors("btnLevel8", stage.getRoot()).first());

      // Locked levels get a lock button in place of the level button
      lockButtons = new Array<ImageButton>();
      // Reads one character per level, so a "campaign1" string shorter than eight characters
      // throws here. The lock button takes the hidden level button's place; it is named with the
      // 0-based index, while its image gets the 1-based level number.
      for (int lIdx = 0; lIdx < 8; lIdx++) {
        if (prefs.getString("campaign1").charAt(lIdx) == '0') {
          ((FallingItem) levelButtons.get(lIdx)).setVisible(false);
          lockButtons.add(new ImageButton(new TextureRegionDrawable(new TextureRegion(assetManager.get("btnLevelLocked.png", Texture.class)))));
          lockButtons.get(lIdx).setPosition(((FallingItem) levelButtons.get(lIdx)).getX(), ((FallingItem) levelButtons.get(lIdx)).getY());
          lockButtons.get(lIdx).setName("lvlLocked" + lIdx);
          lockButtons.get(lIdx).getImage().setName("lvlLocked" + (lIdx + 1));
          lockButtons.get(lIdx).addListener(buttonListener);
          stage.addActor(lockButtons.get(lIdx));
        } else {
          lockButtons.add(null);
        }
      }
      soundButton = (FallingItem) SceneUtil.findActors("btnSound", stage.getRoot()).first();
      muteButton = (FallingItem) SceneUtil.findActors("btnMute", stage.getRoot()).first();

      if (prefs.getBoolean("mute", false)) {
        muteButton.setVisible(false);
        soundButton.setVisible(true);
      } else {
        soundButton.setVisible(false);
        muteButton.setVisible(true);
      }

    SceneUtil.findActors("mainTitle", stage.getRoot()).first();

      mapWidth = layout.getInt("map_width", 0);
      mapHeight = layout.getInt("map_height", 0);
      // A campaign dialog is shown only while its flag is false. Otherwise dialog and flag are
      // cleared, so nothing shows again until a new dialog is assigned.
      if (campaignDialog != null && !campaignDialogShown) {
        campaignDialog.show(stage);
      } else {
        campaignDialog = null;
        campaignDialogShown = false;
      }

    } else if (screen.equals("tuning")) {
      layout = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));
      SceneUtil.loadActors(null, layout, stage.getRoot());
      carSlot = (FallingItem) SceneUtil.findActors("car", stage.getRoot()).first();
      tireSlot = (FallingItem) SceneUtil.findActors("tire", stage.getRoot()).first();
      hatSlot = (FallingItem) SceneUtil.findActors("hat", stage.getRoot()).first();
      platform.setBannerVisible(false);
      // The preview images are placed at the car, tyre and hat slots, so the slots must be found
      // first. cycleSelection then moves any locked saved choice to an unlocked one before the
      // choice is saved.
      itemImages = buildItemImages(hatIds, tireIds, carIds, stage);
      selectedHat = cycleSelection(hatIds, "hat_" + selectedHat, itemImages);
      prefs.putString("hat", selectedHat);
      selectedTire = cycleSelection(tireIds, "tire_" + selectedTire, itemImages);
      prefs.putString("tire", selectedTire);
      selectedCar = cycleSelection(carIds, "car_" + selectedCar, itemImages);
      prefs.putString("car", selectedCar);
      prefs.flush();



      carSelector = (FallingItem) SceneUtil.findActors("carSel", stage.getRoot()).first();
      hatSelector = (FallingItem) SceneUtil.findActors("hatSel", stage.getRoot()).first();
      tireSelector = (FallingItem) SceneUtil.findActors("tireSel", stage.getRoot()).first();


      SceneUtil.findActors("btnInfoHat", stage.getRoot()).first();
      SceneUtil.findActors("btnInfoHat", stage.getRoot()).first();
      SceneUtil.findActors("btnInfoHat", stage.getRoot()).first();
      fourWdButton = ((FallingItem) SceneUtil.findActors("btn4WD", stage.getRoot()).first());
      rearDriveButton = ((FallingItem) SceneUtil.findActors("btn2WDb", stage.getRoot()).first());
      frontDriveButton = ((FallingItem) SceneUtil.findActors("btn2WDf", stage.getRoot()).first());

      // Exactly one drive button is visible; any value other than 0 or 1 shows the rear-drive
      // button.
      if (prefs.getInteger("drive") == 0) {
        fourWdButton.setVisible(true);
        frontDriveButton.setVisible(false);
        rearDriveButton.setVisible(false);
      } else if (prefs.getInteger("drive") == 1) {
        fourWdButton.setVisible(false);
        frontDriveButton.setVisible(true);
        rearDriveButton.setVisible(false);
      } else {
        fourWdButton.setVisible(false);
        frontDriveButton.setVisible(false);
        rearDriveButton.setVisible(true);
      }

      carSelect = new SelectBox(uiSkin);
      hatSelect = new SelectBox(uiSkin);
      tireSelect = new SelectBox(uiSkin);
      carSelect.setSize(250, 100);
      hatSelect.setSize(250, 100);
      tireSelect.setSize(250, 100);
      carSelect.setName("selectCar");
      hatSelect.setName("selectHat");
      tireSelect.setName("selectTire");
      carSelect.setPosition(carSelector.getX(), carSelector.getY());
      hatSelect.setPosition(hatSelector.getX(), hatSelector.getY());
      tireSelect.setPosition(tireSelector.getX(), tireSelector.getY());
      carSelect.toFront();
      hatSelect.toFront();
      tireSelect.toFront();
      // The choice lists were just rebuilt by buildItemImages, so the boxes offer only items that
      // are usable.
      carSelect.setItems(SceneUtil.capitalizeAll((String[]) carChoices.toArray(new String[carChoices.size()])));
      hatSelect.setItems(SceneUtil.capitalizeAll((String[]) hatChoices.toArray(new String[hatChoices.size()])));
      tireSelect.setItems(SceneUtil.capitalizeAll((String[]) tireChoices.toArray(new String[tireChoices.size()])));
      // The items are capitalised, so the saved ids are selected by their capitalised names.
      carSelect.setSelected(SceneUtil.capitalize(selectedCar));
      hatSelect.setSelected(SceneUtil.capitalize(selectedHat));
      tireSelect.setSelected(SceneUtil.capitalize(selectedTire));
      carSelect.addListener(buttonListener);
      hatSelect.addListener(buttonListener);
      tireSelect.addListener(buttonListener);
      tireSelect.addListener(buttonListener);
      stage.addActor(carSelect);
      stage.addActor(hatSelect);
      stage.addActor(tireSelect);
    } else if (screen.equals("dealer")) {
      layout = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));
      SceneUtil.loadActors(null, layout, stage.getRoot());
      platform.setBannerVisible(false);



      noCashLabel = (FallingItem) SceneUtil.findActors("txtNoCash", stage.getRoot()).first();
      maxLabel = (FallingItem) SceneUtil.findActors("txtMax", stage.getRoot()).first();
      noCashLabel.setVisible(false);
      stage.getRoot().addActor(dealerLabel);
    } else if (screen.equals("store")) {
      layout = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));
      SceneUtil.loadActors(null, layout, stage.getRoot());
      platform.setBannerVisible(false);
      // Tab labels get names, which the shared listener receives when a tab is touched.
      Table categoryTable = new Table();
      carsTab = new TextButton("Cars", uiSkin, "default");
      hatsTab = new TextButton("Hats", uiSkin, "default");
      tiresTab = new TextButton("Tires", uiSkin, "default");

      carsTab.setSize(300,150);
      hatsTab.setSize(300,150);
      tiresTab.setSize(300,150);
      carsTab.getLabel().setName("btnStoreCar");
      hatsTab.getLabel().setName("btnStoreHat");
      tiresTab.getLabel().setName("btnStoreTire");
      carsTab.addListener(buttonListener);
      hatsTab.addListener(buttonListener);
      tiresTab.addListener(buttonListener);
      categoryTable.add(carsTab);
      categoryTable.add(hatsTab);
      categoryTable.add(tiresTab);
      categoryTable.setX(((FallingItem) SceneUtil.findActors("btnTire", stage.getRoot()).first()).getX());
      categoryTable.setY(((FallingItem) SceneUtil.findActors("btnTire", stage.getRoot()).first()).getY());
      stage.addActor(categoryTable);
      // Only items of the current category that are sold in the store and are still locked.
      String[] buyables = lockedStoreItems(storeCategory);

      Texture texture;
      Table vTable = new Table();
      vTable.defaults().height(325f).width(266f);
      boolean lastItem = false;
      // Cells are 266x325. lastItem toggles each pass, so a new row starts after every second
      // item: 5 items give rows of 2, 2 and 1.
      for (int index = 0; index < buyables.length; index++) {
        int price = 0;
        Table iconTable = new Table();
        if ("car".equals(storeCategory)) {
          // Cars use their full image and hats and tyres use their "_t" thumbnail; the price is
          // the item's unlock parameter.
          texture = assetManager.get("car_" + carItems.get(buyables[index]).getName() + ".png", Texture.class);
          price = carItems.get(buyables[index]).getUnlockParam();
        } else if ("hat".equals(storeCategory)) {
          texture = assetManager.get("hat_" + hatItems.get(buyables[index]).getName() + "_t.png", Texture.class);
          price = hatItems.get(buyables[index]).getUnlockParam();
        } else {
          texture = assetManager.get("tire_" + tireItems.get(buyables[index]).getName() + "_t.png", Texture.class);
          price = tireItems.get(buyables[index]).getUnlockParam();
        }

        ImageButton icon = new ImageButton(new TextureRegionDrawable(new TextureRegion(texture)));
        icon.getImage().setScaling(Scaling.none);
        icon.getImage().setName("Store_" + storeCategory + "_" + buyables[index]);
        icon.addListener(buttonListener);
        iconTable.add(icon);
        iconTable.row();
        iconTable.add(new Label("$" + price, uiSkin));
        vTable.add(iconTable).expand().fill();
        // Two items per row
        if (lastItem) {
          vTable.row();
        }
        lastItem = !lastItem;
      }

      // The grid scrolls inside an 800x650 panel with the dialog background, placed 700 px below
      // the tabs.
      TextureRegion bgRegion = new TextureRegion(assetManager.get("dialogBg.png", Texture.class));
      ScrollPane scrollPane = new ScrollPane(vTable);
      Table container = new Table();
      container.setBackground(new TextureRegionDrawable(bgRegion));
      container.setFillParent(false);
      container.setSize(800, 650);
      container.add(scrollPane).fill().expand();
      container.setX(((FallingItem) SceneUtil.findActors("btnCar", stage.getRoot()).first()).getX());
      container.setY(categoryTable.getY() - 700);
      container.toFront();
      stage.addActor(container);
      if (storeDialog != null && !storeDialogShown) {
        storeDialog.show(stage);
      } else {
        storeDialog = null;
        storeDialogShown = false;
      }
    } else if (screen.equals("game")) {

      // New timer tasks are created each round. The countdown restarts every round, but the
      // multiplier task is only scheduled if its instance is not already scheduled.
      timer = new CountdownTask(this);
      // Campaign rounds and endless rounds use separate layout files.
      multiplierTimer = new LevelTimerTask(this);
      if (levelIndex == -1) {
        layout = new JsonReader().parse(Gdx.files.internal("game.hmp"));
      } else {
        layout = new JsonReader().parse(Gdx.files.internal("levels.hmp"));
      }


      platform.setBannerVisible(true);
      snowmanSound = assetManager.get("sndSnowman.mp3", Sound.class);
      gameOverSound = assetManager.get("sndGameOver.mp3", Sound.class);





      // Endless rounds load the shared background and the start stretch; campaign levels above 0
      // load the background and that level's entries, for example "level_3".
      if (levelIndex == -1) {
        startBgActors = SceneUtil.loadActors("bg", layout, stage.getRoot());
        startBgActors.addAll(SceneUtil.loadActors("start", layout, stage.getRoot()));
      } else if (levelIndex > 0) {
        levelBgActors = SceneUtil.loadActors("bg", layout, stage.getRoot());
        levelBgActors.addAll(SceneUtil.loadActors("level_" + (levelIndex), layout, stage.getRoot()));
        levelBgActors.reverse();
      }
      // One segment is 4032 px wide; advanceBackground widens the map by that much each time.
      mapWidth = 4032;
      score = 0;
      timeRemaining = 50;
      // First tick after 1 s, then one per second.
      Timer.schedule(timer, 1f, 1f);
      if (!multiplierTimer.isScheduled()) {
        Timer.schedule(multiplierTimer, 1f, 1f);
      }

      // Actors are chosen by layout names built from the saved ids, for example "car_classic" and
      // "tire0_classic" for the rear tyre or "tire1_classic" for the front one.
      bagActor = SceneUtil.loadActors("bag", layout, stage.getRoot()).first();
      hero = SceneUtil.loadActors("hero", layout, stage.getRoot()).first();
      carActor = SceneUtil.loadActors("car_" + selectedCar, layout, stage.getRoot())
          .first();
      hatActor = SceneUtil.loadActors("hat_" + selectedHat, layout, stage.getRoot()).first();
      frontTire = SceneUtil.loadActors("tire1_" + selectedTire, layout, stage.getRoot())
          .first();
      rearTire = SceneUtil.loadActors("tire0_" + selectedTire, layout, stage.getRoot())
          .first();

      if (levelIndex != -1) {
        finishFlag = SceneUtil.loadActors("flagFinish", layout, stage.getRoot()).first();
      }

      progressBg = SceneUtil.loadActors("progressBg", layout, stage.getRoot()).first();
      progressLine = SceneUtil.loadActors("progressLine", layout, stage.getRoot()).first();
      progressOver = SceneUtil.loadActors("progressOver", layout, stage.getRoot()).first();

      stage.getRoot().addActor(scoreLabel);
      stage.getRoot().addActor(flipLabel);
      flipLabel.setVisible(false);
      // Wheel anchors come from the tyre item in pixels divided by 32, with the rear one mirrored
      // to negative x. For the "cool" car the rear anchor moves 30 px further back and the front
      // one 55 px further forward. Example: anchor x 64 gives rear −2 units normally, −94 / 32 =
      // −2.9375 on the cool car, and front 119 / 32 = 3.72.
      WheelJointDef wheelDef = new WheelJointDef();
      wheelDef.bodyA = carActor.body;
      wheelDef.bodyB = rearTire.body;
      if ("cool".equals(selectedCar)) {
        wheelDef.localAnchorA.set((tireItems.get(selectedTire).getAnchorX()
          + 30) * -1 / 32f, tireItems.get(selectedTire).getAnchorY() / 32f);
      } else {
        wheelDef.localAnchorA.set(tireItems.get(selectedTire).getAnchorX()
          * -1 / 32f, tireItems.get(selectedTire).getAnchorY() / 32f);
      }
      wheelDef.localAnchorB.set(0, 0);
      // Vertical suspension in the car's frame with a 7 Hz spring and 0.5 damping; render drives
      // the tyres by setting their angular velocity directly.
      wheelDef.localAxisA.set(0, 1);
      wheelDef.frequencyHz = 7f;
      wheelDef.dampingRatio = 0.5f;
      wheelDef.maxMotorTorque = carItems.get(selectedCar).getMaxTorque();
      wheelDef.motorSpeed = carItems.get(selectedCar).getMaxSpeed();
      wheelDef.collideConnected = true;
      rearWheelJoint = (WheelJoint) world.createJoint(wheelDef);


      // The same definition object is reused and every field the rear joint set is set again.
      wheelDef.bodyA = carActor.body;
      wheelDef.bodyB = frontTire.body;
      if ("cool".equals(selectedCar)) {
        wheelDef.localAnchorA.set((tireItems.get(selectedTire).getAnchorX()
            + 55) / 32f, tireItems.get(selectedTire).getAnchorY() / 32f);
      } else {
        wheelDef.localAnchorA.set(tireItems.get(selectedTire).getAnchorX()
            / 32f, tireItems.get(selectedTire).getAnchorY() / 32f);
      }
      wheelDef.localAnchorB.set(0, 0);
      wheelDef.localAxisA.set(0, 1);
      wheelDef.frequencyHz = 7f;
      wheelDef.dampingRatio = 0.5f;
      wheelDef.maxMotorTorque = carItems.get(selectedCar).getMaxTorque();
      wheelDef.motorSpeed = carItems.get(selectedCar).getMaxSpeed();
      wheelDef.collideConnected = true;
      frontWheelJoint = (WheelJoint) world.createJoint(wheelDef);

      // The rider hangs on a wheel joint with a diagonal axis. The revolute joint below limits the
      // lean between −60 and 0 degrees; it is not stored in a field.
      WheelJointDef heroDef = new WheelJointDef();
      heroDef.bodyA = carActor.body;
      heroDef.bodyB = hero.body;
      heroDef.localAnchorA.set(-0.1875f, 1.03125f);
      heroDef.localAnchorB.set(-0.625f, 0.15625f);
      heroDef.localAxisA.set(0.2f, 0.2f);
      heroDef.collideConnected = true;
      heroJoint = world.createJoint(heroDef);

      RevoluteJointDef leanDef = new RevoluteJointDef();

      leanDef.bodyA = carActor.body;
      leanDef.bodyB = hero.body;
      leanDef.localAnchorA.set(-0.34375f, -0.46875f);
      leanDef.localAnchorB.set(-0.71875f, -1.375f);
      leanDef.collideConnected = true;
      leanDef.lowerAngle = (float) Math.toRadians(-60f);
      leanDef.upperAngle = (float) Math.toRadians(0f);
      leanDef.enableLimit = true;
      world.createJoint(leanDef);

      // The hat is welded to the rider at the hat item's anchor and the bag is welded to the car
      // at fixed pixel offsets. hatJoint and bagJoint, with heroJoint, are kept so onGameOver can
      // release them.
      WeldJointDef weldDef = new WeldJointDef();
      weldDef.bodyA = hero.body;
      weldDef.bodyB = hatActor.body;
      weldDef.localAnchorA.set(hatItems.get(selectedHat).getAnchorX()
          / 32f, hatItems.get(selectedHat).getAnchorY() / 32f);
      weldDef.localAnchorB.set(0, 0);
      weldDef.collideConnected = true;
      hatJoint = world.createJoint(weldDef);

      weldDef.bodyA = carActor.body;
      weldDef.bodyB = bagActor.body;
      weldDef.localAnchorA.set(-77 / 32f, -1 / 32f);
      weldDef.localAnchorB.set(-35 / 32f, -10 / 32f);
      weldDef.collideConnected = true;
      bagJoint = world.createJoint(weldDef);

      leftControl = SceneUtil.loadActors("controlLeft", layout, stage.getRoot()).first();
      rightControl = SceneUtil.loadActors("controlRight", layout, stage.getRoot()).first();
      pauseButton = SceneUtil.loadActors("btnPause", layout, stage.getRoot()).first();
      gameOverGroup = SceneUtil.loadGroup("groupGameOver", layout, stage.getRoot());
      // Only campaign levels have a level-complete group; render and finishLevel check levelIndex
      // before using it.
      if (levelIndex != -1) {
        levelCompleteGroup = SceneUtil.loadGroup("groupLevelComplete", layout, stage.getRoot());
      }



      timeUpGroup = SceneUtil.loadGroup("groupTimeUp", layout, stage.getRoot());
      pauseGroup = SceneUtil.loadGroup("groupPause", layout, stage.getRoot());

      // The pause group has its own sound and mute buttons, which replace the menu ones for this
      // round.
      soundButton = (FallingItem) pauseGroup.findActor("btnSoundPause");
      muteButton = (FallingItem) pauseGroup.findActor("btnMutePause");

      if (prefs.getBoolean("mute", false)) {
        muteButton.setVisible(false);
        soundButton.setVisible(true);
      } else {
        soundButton.setVisible(false);
        muteButton.setVisible(true);
      }



      scoreLabel.setVisible(true);

      if (!prefs.getBoolean("mute", false)) {
        assetManager.get("sndGo.mp3", Sound.class).play(0.3f);
      }

      mapHeight = layout.getInt("map_height", 0);

      // Without "map_color" this stays null and render keeps the previous clear colour.
      mapColor = layout.getString("map_color", null);
      // Invisible full-stage catcher carrying the shared listener and keyboard focus, so both
      // touches and key presses reach the listener.
      FallingItem touchArea = new FallingItem("");
      stage.addActor(touchArea);
      touchArea.addListener(buttonListener);
      stage.setKeyboardFocus(touchArea);
      // Draws the new round right away instead of waiting for the next frame.
      render();
    }
  }





  /**
   * Stores the value only if it beats the saved score, for example a saved 500 stays against 300,
   * while buds and cash are saved on every call. The result is always true.
   */
  public final boolean saveScore(int value) {

    if (!prefs.contains("score") || value > prefs.getInteger("score")) {
      prefs.putInteger("score", value);
    }

    prefs.putInteger("buds", buds);
    prefs.putFloat("cash", cash);
    prefs.flush();


    return true;
  }

  // The best score loaded from the leaderboard becomes the high score when it is higher.
  public final void setBestScore(int best) {
    highScore = Math.max(highScore, best);
  }

  /**
   * Ends a round by crash. Unlike finishLevel it queues the rider, bag and hat joints, so those
   * parts fall away from the car after the next render drains the queue, and it builds no unlock
   * dialogs. The attached check stops the joints from being queued twice.
   */
  final void onGameOver() {
    if (hero.attached) {
      flipMultiplier = 1;
      hero.attached = false;
      steerInput = 0;
      frontWheelJoint.enableMotor(false);
      rearWheelJoint.enableMotor(false);
      jointsToDestroy.add(heroJoint);
      jointsToDestroy.add(bagJoint);
      jointsToDestroy.add(hatJoint);

      timer.cancel();
      fadeOutHud();
      if (timeRemaining != 0) {
        if (!prefs.getBoolean("mute", false)) {
          gameOverSound.play(0.5f);
        }
        if (score > highScore) {
          highScore = score;
          prefs.putInteger("highScore", highScore);
          prefs.flush();
        }
        platform.unlockAchievements(highScore);
        saveScore(score);
        platform.submitScore(score);
        // Shares adCounter with finishLevel, so game-overs and level completions count toward the
        // same interstitial.
        adCounter++;
        showScore(gameOverGroup);
        if (adCounter >= adInterval) {
          platform.showInterstitial();
          adCounter = 0;
        }
        scoreLabel.setVisible(false);
      }
    }
  }

  /**
   * Removing the shared listener stops the pedals and pause button from reacting at once. Each HUD
   * element then fades over 0.2 s before its hide action runs.
   */
  final void fadeOutHud() {
    leftControl.removeListener(buttonListener);
    rightControl.removeListener(buttonListener);
    pauseButton.removeListener(buttonListener);
    progressBg.addAction(Actions.sequence(Actions.alpha(0f, 0.2f), new HideProgressBgAction(
        this)));

    progressLine.addAction(Actions.sequence(Actions.alpha(0f, 0.2f),
        new HideProgressLineAction(this)
    ));

    progressOver.addAction(Actions.sequence(Actions.alpha(0f, 0.2f),
        new HideProgressOverAction(this)
    ));

    pauseButton.addAction(Actions.sequence(Actions.alpha(0f, 0.2f), new HidePauseButtonAction(
        this)
    ));
  }

  /**
   * resetRound runs first so render can destroy the remaining bodies and joints while the world
   * still exists; world.dispose comes last.
   */
  @Override
  public final void dispose() {
    resetRound();
    batch.dispose();
    stage.dispose();
    assetManager.clear();
    assetManager.dispose();
    snowEffect.dispose();
    smallFont.dispose();
    titleFont.dispose();

    uiSkin.dispose();
    if (world != null) {
      world.dispose();
    }
    System.gc();
  }



  @Override
  public final void pause() {
    bgMusic.pause();
    super.pause();
  }

  /**
   * FillViewport covers the window, so one screen dimension may overflow. Example: a 1280x720
   * window scales by max(1280/1920, 720/1440) = 0.667, giving a 1280x960 screen and screenScale
   * 0.667.
   */
  @Override
  public final void resize(int width, int height) {
    super.resize(width, height);
    viewport.update(width, height);
    screenScale = Math.max(((float) viewport.getScreenWidth()) / 1920, ((float) viewport
            .getScreenHeight()) / 1440);
  }

  @Override
  public final void resume() {
    super.resume();
    // update returns true when nothing is left to load; otherwise loading is finished
    // synchronously before the music is restarted.
    if (!assetManager.update()) {
      assetManager.finishLoading();
    }
    playMusic();
  }

  /**
   * Music loops at 30% volume and is started only when not muted.
   */
  final void playMusic() {
    if (!prefs.getBoolean("mute", false)) {
      bgMusic.setVolume(.3f);
      bgMusic.setLooping(true);
      bgMusic.play();
    }
  }



  // Appends a random segment after the current one and drops the oldest one.
  private void advanceBackground() {

    // The segment two steps back is removed, with its bodies queued for destruction rather than
    // destroyed during the frame.
    for (int i = 0; i < oldBgActors.size; i++) {
      if (oldBgActors.get(i).body != null) {
        bodiesToDestroy.add(oldBgActors.get(i).body);
      }
      oldBgActors.get(i).remove();
    }
    oldBgActors = levelBgActors;
    // Picks segment 0..14 by rounding, so 0 and 14 each come up with odds 1/28 and every other
    // number with 1/14.
    int level = (int) Math.round(Math.random() * 14);
    levelBgActors = SceneUtil.loadActors("bg", layout, stage.getRoot());
    levelBgActors.addAll(SceneUtil.loadActors("" + level, layout, stage.getRoot()));
    levelBgActors.reverse();
    // Reversing and then moving each actor to z-index 0 leaves the new actors at the back of the
    // root in their load order. Each actor is shifted right by the current map width: in pixels
    // without a body, or in units with one (8064 px is 252 units).
    for (int i = 0; i < levelBgActors.size; i++) {
      levelBgActors.get(i).setZIndex(0);
      if (levelBgActors.get(i).body == null) {
        levelBgActors.get(i).setX(levelBgActors.get(i).getX() + mapWidth);
      } else {
        levelBgActors.get(i).body.setTransform(mapWidth / 32f +
            levelBgActors.get(i).body.getPosition().x, levelBgActors.get(i).body.getPosition().y,
            levelBgActors.get(i).body.getAngle());
      }
    }
    mapWidth += 4032;
    bgSegments++;
    // From the third segment on, the start stretch jumps forward 4032 px (126 units), and
    // scrollOffset grows so the view cannot scroll back behind it.
    if (bgSegments >= 3) {
      scrollOffset += 4032;
      for (int i = 0; i < startBgActors.size; i++) {
        if (startBgActors.get(i).body == null) {
          startBgActors.get(i).setX(startBgActors.get(i).getX() + 4032);
        } else {
          startBgActors.get(i).body.setTransform(126f + startBgActors.get(i).body.getPosition().x, startBgActors.get(i).body.getPosition().y,
                  startBgActors.get(i).body.getAngle());
        }
      }
    }
  }

  // Skips locked items and shows only the image of the selected one.
  private String cycleSelection(String[] ids, String key, HashMap images) {
    // The key is category and id joined by "_"; splitting it drops the "_", so it is added back to
    // rebuild image keys such as "car_pink". An id containing "_" would split wrongly.
    String[] selectionPair = key.split("_");
    selectionPair[0] = selectionPair[0] + "_";
    while (allItemIds.contains(selectionPair[1]) && !prefs.getString("unlockedItems")
        .contains(selectionPair[1])) {
      // Steps to the next id in ids order, wrapping at the end, while the current id is unlockable
      // but not unlocked. Example: ids classic, cool, pink with cool locked turns "car_cool" into
      // "car_pink". At least one usable id must exist, or this loop does not end.
      int nextIndex = SceneUtil.indexOf(ids, selectionPair[1]) + 1;
      if (nextIndex >= ids.length) {
        nextIndex = 0;
      }
      key = selectionPair[0] + ids[nextIndex];
      selectionPair = key.split("_");
      selectionPair[0] = selectionPair[0] + "_";
    }

    for (int i = 0; i < ids.length; i++) {

      if (ids[i].equals(selectionPair[1])) {
        ((Image) images.get(selectionPair[0] + ids[i])).setVisible(true);
      } else {
        ((Image) images.get(selectionPair[0] + ids[i])).setVisible(false);
      }


    }
    // Returns the bare id, not the prefixed key.
    return selectionPair[1];
  }

  /**
   * Rebuilds the three choice lists, then creates one hidden, named image per id at its slot
   * position and adds it to the stage. Hats and tyres use "_t" thumbnails and cars use their full
   * image; cycleSelection later makes one image per category visible.
   */
  private HashMap buildItemImages(String[] hats, String[] tires, String[] cars,
                                  Stage stage) {
    HashMap images = new HashMap();
    Image image = null;
    hatChoices = new ArrayList();
    carChoices = new ArrayList();
    tireChoices = new ArrayList();
    for (int i = 0; i < hats.length; i++) {
      if (!allItemIds.contains(hats[i])
          || prefs.getString("unlockedItems").contains(hats[i])) {
        hatChoices.add(hats[i]);
      }
    }
    for (int i = 0; i < cars.length; i++) {
      if (!allItemIds.contains(cars[i])
          || prefs.getString("unlockedItems").contains(cars[i])) {
        carChoices.add(cars[i]);
      }
    }
    for (int i = 0; i < tires.length; i++) {
      if (!allItemIds.contains(tires[i])
          || prefs.getString("unlockedItems").contains(tires[i])) {
        tireChoices.add(tires[i]);
      }
    }
    for (int i = 0; i < hats.length; i++) {
      image = new Image(assetManager.get("hat_" + hats[i] + "_t.png", Texture.class));
      image.setName("hat_" + hats[i]);
      image.setX(hatSlot.getX());
      image.setY(hatSlot.getY());
      image.setVisible(false);
      stage.addActor(image);
      images.put("hat_" + hats[i], image);
    }
    for (int i = 0; i < cars.length; i++) {
      image = new Image(assetManager.get("car_" + cars[i] + ".png", Texture.class));
      image.setName("car_" + cars[i]);
      image.setX(carSlot.getX());
      image.setY(carSlot.getY());
      image.setVisible(false);
      stage.addActor(image);
      images.put("car_" + cars[i], image);
    }
    for (int i = 0; i < tires.length; i++) {
      image = new Image(assetManager.get("tire_" + tires[i] + "_t" + ".png", Texture.class));
      image.setName("tire_" + tires[i]);
      image.setX(tireSlot.getX());
      image.setY(tireSlot.getY());
      image.setVisible(false);
      stage.addActor(image);
      images.put("tire_" + tires[i], image);
    }
    return images;
  }

  /**
   * Each ItemInfo is stored under its name, so a duplicate name keeps only the last entry. Any
   * failure, checked or not, leaves the method through sneakyThrow.
   */
  private static HashMap loadItemMap(String category) {
    try {
      String jsonString = Gdx.files.internal("items.json").readString().trim();
      JSONObject rootObject = new JSONObject(jsonString);
      JSONArray items = rootObject.getJSONArray(category);
      HashMap itemMap = new HashMap();
      for (int i = 0; i < items.length(); i++) {
        ItemInfo item = new ItemInfo(items.getJSONObject(i));
        itemMap.put(item.getName(), item);
      }
      return itemMap;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The cast to T is erased at runtime, so the original throwable is thrown unchanged without a
   * throws clause. The RuntimeException return type only lets callers write "throw".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Each newly qualifying item is appended as "-name" and flushed right away, and Preferences are
   * read again for every item, so an item is added only once. Example: stored "-pink" and item
   * "f1" with parameter 2 on level 3 gives "-pink-f1". Returns the names added by this call.
   */
  private String[] unlockItems(String unlockType, int level, Collection unlockables) {
    String unlockedItems = prefs.getString("unlockedItems");
    ItemInfo[] items = new ItemInfo[unlockables.size()];
    items = (ItemInfo[]) unlockables.toArray(items);
    ArrayList newOnes = new ArrayList();
    for (int i = 0; i < items.length; i++) {
      if (items[i].isUnlockable() && items[i].getUnlockType().equals(unlockType)
              && items[i].getUnlockParam() <= level && !prefs.getString("unlockedItems").contains(items[i].getName())) {
        unlockedItems = unlockedItems + "-" + items[i].getName();
        prefs.putString("unlockedItems", unlockedItems);
        prefs.flush();
        newOnes.add(items[i].getName());
      }
    }
    // Converts the Object array from the raw list into a String array of the same length.
    return Arrays.copyOf(newOnes.toArray(), newOnes.size(), String[].class);
  }


  /**
   * A null id gives a null dialog. Otherwise a modal, fixed dialog titled, for example, "New Hat
   * Unlocked!" shows the item's image and wrapped description above an OK button named
   * "btnDismiss" that uses the shared listener.
   */
  private Dialog createNewItemDialog(String id, String type, Skin skin) {
    Dialog dlg = null;
    if (id != null) {
      ItemInfo item;
      if (type.equals("car")) {
        item = carItems.get(id);
      } else if (type.equals("hat")) {
        item = hatItems.get(id);
      } else {
        item = tireItems.get(id);
      }
      Dialog dlgNewItem = new InfoDialog(this, "New " + SceneUtil.capitalize(type) + " Unlocked!", skin, "dialog");
      Texture tmpTex = new Texture(Gdx.files.internal(type + "_" + id
          + (type.equals("car") ? ".png" : "_t.png")));
      TextureRegion r = new TextureRegion(tmpTex);
      Image unlockedImage = new Image(r);
      dlgNewItem.getContentTable().defaults().width(700f);
      dlgNewItem.getContentTable().defaults().height(250f);
      dlgNewItem.getContentTable().defaults().center();
      dlgNewItem.getContentTable().add(unlockedImage).width(unlockedImage.getWidth()).height(unlockedImage.getHeight());

      dlgNewItem.setModal(true);
      dlgNewItem.setMovable(false);
      dlgNewItem.setResizable(false);
      TextButton button = new TextButton("OK", skin, "default");
      button.setSize(300, 150);
      button.setName("btnDismiss");
      button.addListener(buttonListener);
      tmpTex = new Texture(Gdx.files.internal("dialogBg.png"));
      r = new TextureRegion(tmpTex);
      dlgNewItem.setBackground(new TextureRegionDrawable(r));
      dlgNewItem.padTop(130);
      dlgNewItem.getTitleLabel().setAlignment(Align.center);
      dlgNewItem.getButtonTable().defaults().height(150f);
      dlgNewItem.getButtonTable().defaults().width(300f);
      dlgNewItem.button(button);
      Label itemInfo = new Label(item.getDescription(), skin);
      itemInfo.setWrap(true);

      dlgNewItem.getContentTable().row();
      dlgNewItem.text(itemInfo);
      dlgNewItem.setName("newItemDialog");
      dlg = dlgNewItem;
    }
    return dlg;
  }

  /**
   * Same layout as the unlock dialog but built as a NoticeDialog, titled for example "Pink Car",
   * with its button named "btnDismissInfo". A null id gives null.
   */
  public final Dialog createItemInfoDialog(String id, String type, Skin skin) {
    Dialog dlg = null;
    if (id != null) {
      ItemInfo item;
      if (type.equals("car")) {
        item = carItems.get(id);
      } else if (type.equals("hat")) {
        item = hatItems.get(id);
      } else {
        item = tireItems.get(id);
      }
      Dialog dlgItemInfo = new NoticeDialog(this, SceneUtil.capitalize(id) + " " + SceneUtil.capitalize(type), skin,
          "dialog");
      Texture tmpTex = new Texture(Gdx.files.internal(type + "_" + id
        + (type.equals("car") ? ".png" : "_t.png")));
      TextureRegion r = new TextureRegion(tmpTex);
      Image itemImage = new Image(r);
      dlgItemInfo.getContentTable().defaults().width(700f);
      dlgItemInfo.getContentTable().defaults().height(250f);
      dlgItemInfo.getContentTable().defaults().center();
      dlgItemInfo.getContentTable().add(itemImage).width(itemImage.getWidth()).height(itemImage.getHeight());
      dlgItemInfo.getContentTable().row();
      Label itemInfo = new Label(item.getDescription(), skin);
      itemInfo.setWrap(true);

      dlgItemInfo.text(itemInfo);
      dlgItemInfo.setModal(true);
      dlgItemInfo.setMovable(false);
      dlgItemInfo.setResizable(false);

      TextButton button = new TextButton("OK", skin, "default");
      button.setSize(300, 150);
      button.setName("btnDismissInfo");
      button.addListener(buttonListener);
      tmpTex = new Texture(Gdx.files.internal("dialogBg.png"));
      r = new TextureRegion(tmpTex);
      dlgItemInfo.setBackground(new TextureRegionDrawable(r));
      dlgItemInfo.padTop(130);
      dlgItemInfo.getTitleLabel().setAlignment(Align.center);
      dlgItemInfo.getButtonTable().defaults().height(150f);
      dlgItemInfo.getButtonTable().defaults().width(300f);
      dlgItemInfo.button(button);
      dlgItemInfo.setName("itemInfo");
      dlg = dlgItemInfo;
    }
    return dlg;
  }

  /**
   * Walks the unlockable names and keeps those present in the chosen category's map, still locked
   * and sold in the store; names from the other categories fail the null check.
   */
  private String[] lockedStoreItems(String category) {
    ArrayList items = new ArrayList();
    String[] ids = allItemIds.split("-");
    HashMap<String, ItemInfo> categoryItems;
    if ("car".equals(category)) {
      categoryItems = carItems;
    } else if ("hat".equals(category)) {
      categoryItems = hatItems;
    } else {
      categoryItems = tireItems;
    }
    for (int i = 0; i < ids.length; i++) {
      if (categoryItems.get(ids[i]) != null &&
              !prefs.getString("unlockedItems").contains(ids[i]) && "store"
              .equals(categoryItems.get(ids[i]).getUnlockType())) {
        items.add(categoryItems.get(ids[i]).getName());
      }
    }

    return (String[]) items.toArray(new String[items.size()]);
  }
  /**
   * Concatenates "-name" for every unlockable item across the three collections. Example: an
   * unlockable car "pink" and an unlockable hat "f1" give "-pink-f1".
   */
  private static String collectUnlockableIds(Collection items1, Collection items2, Collection items3) {
    ItemInfo[] items = null;
    String result = "";
    items = new ItemInfo[items1.size()];
    items = (ItemInfo[]) items1.toArray(items);
    for (int i = 0; i < items.length; i++) {
      if (items[i].isUnlockable()) {
        result += "-" + items[i].getName();
      }
    }
    items = new ItemInfo[items2.size()];
    items = (ItemInfo[]) items2.toArray(items);
    for (int i = 0; i < items.length; i++) {
      if (items[i].isUnlockable()) {
        result += "-" + items[i].getName();
      }
    }
    items = new ItemInfo[items3.size()];
    items = (ItemInfo[]) items3.toArray(items);
    for (int i = 0; i < items.length; i++) {
      if (items[i].isUnlockable()) {
        result += "-" + items[i].getName();
      }
    }
    return result;
  }

}
