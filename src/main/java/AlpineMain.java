/*
 * Runs a mobile race game as a MIDlet. The constructor loads the shared sprites, images, fonts and
 * sounds, then opens the first form, which depends on the saved language and sound setting.
 * createScreen builds each menu from a numeric form id. Every row widget carries routing data:
 * posY is the form or action it leads to, and posX is an item id. The listener callbacks
 * onSelected, onActivated and onChanged read those two values to update the GameProgress object,
 * switch forms or start a RaceSession. Static helpers map race and cup ids to labels, track names
 * and high-score slots, and draw a scrollable speech-bubble text box.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Every screen and row built here registers this object as its listener, so all menu input arrives
 * at onSelected, onActivated and onChanged below.
 */
public class AlpineMain extends MIDlet implements WidgetListener
{
    /**
     * Created in the constructor, where init is called on it. startApp calls start on it, and race
     * sessions are shown through showRace.
     */
    private Context context;
    /**
     * All the fonts come from the same bitmap font file and are built when the class loads, before
     * the constructor runs. The tinted copies differ only in their two colour arguments.
     */
    public static final Font mediumFont = FontLoader.loadFont("/medium.bff");
    /**
     * Used for focused rows, titles and headings.
     */
    public static final Font highlightFont = FontLoader.loadTintedFont("/medium.bff", 10037506, 16768287);
    /**
     * Used for rows that are not focused.
     */
    public static final Font normalFont = FontLoader.loadTintedFont("/medium.bff", 10037506, 15964945);
    /**
     * Used for locked rows and headings that cannot be chosen.
     */
    private static Font disabledFont = FontLoader.loadTintedFont("/medium.bff", 4849664, 13042949);
    /**
     * Holds the same object as ledFrame and is handed to every titled screen. It stays null if
     * loading stops before ledFrame is assigned.
     */
    private Component softKeyBar;
    /**
     * A frame built from led.png. It is the default style of every list made by createList and the
     * frame of every titled screen.
     */
    public static FramePanel ledFrame;
    /**
     * Localized strings indexed by fixed numbers, loaded for the current language. Every screen
     * except the first-launch language picker indexes into it, so it must be loaded before those
     * screens are built.
     */
    public static String[] labels;
    public static Image mountainImage;
    public static Image backForestImage;
    public static Image frontForestImage;
    /**
     * Set in the constructor so other code can reach the running MIDlet.
     */
    public static AlpineMain instance;
    /**
     * The name picker most recently built by createNameEntryScreen. Form 23 clears it.
     */
    private CharPickerItem nameEntryItem;
    /**
     * A race handed back through setRace. While it is non-null the main menu adds forms 30 and 29
     * on top: 30 shows the race as it is, and 29 restarts its track first. It is cleared by
     * startRace, by the reset in form 19 and after onActivated shows it.
     */
    private RaceSession pendingRace;
    /**
     * Set by createLanguageMenu so that onSelected can relabel the picker's soft key. Forms 1, 59,
     * 6 and 61 clear it.
     */
    private SoftKeyScreen languageMenu;
    /**
     * Set by forms 55 to 57 and cleared by forms 41 and 43. onSelected relabels it while the
     * cursor moves.
     */
    private SoftKeyScreen playerMenu;
    /**
     * Starts at 1, is reset to 1 by form 41 and is set to 2 to 4 by createPlayerMenu. It is passed
     * to each RaceSession, and it decides which entries forms 43 and 71 offer.
     */
    private int playerCount;
    /**
     * Stays -1 until the constructor loads the sound. startRace and destroyApp release it.
     */
    private static int introSoundId = -1;
    public static int fanSoundId = -1;
    /**
     * The posX of the most recently activated widget. Forms 52 and 62 to 65 read it after
     * onActivated switches forms, and so does the cup branch of onActivated.
     */
    private int selectedItem;
    /**
     * The model and image caches below are filled lazily by loadModel and loadImage and are shared
     * by all instances.
     */
    private static AnimatedSprite objectsModel;
    private static AnimatedSprite slopeModel;
    public static AnimatedFrames playerModel;
    private static Image led2Image;
    private static Image timeLogoImage;

    /**
     * Order matters here. setApp and instance are assigned before anything can switch forms, and
     * the assets are loaded before context.init. Labels are loaded before any form other than the
     * language picker is shown.
     */
    public AlpineMain() {
        this.languageMenu = null;
        this.playerMenu = null;
        this.playerCount = 1;
        FormScreen.setApp(this);
        AlpineMain.instance = this;
        this.context = new Context();
        // loadModel and loadImage catch their own exceptions. Image.createImage for led.png can
        // throw IOException, and if it does, every step after it in this block is skipped, which
        // leaves ledFrame, softKeyBar, both sound ids and the three scenery fields unset.
        try {
        	// These calls only fill the static caches; their return values are not used.
        	this.loadModel(0);
        	this.loadModel(1);
        	this.loadModel(2);
            loadImage(3);
            loadImage(4);
            final Image image = Image.createImage("/led.png");
            // The fill uses a rectangle inset 5 pixels from each edge of led.png. For example, a
            // 40 by 30 image gives Rect(5, 5, 30, 20).
            final TiledFill fill = new TiledFill(null, image, new Rect(5, 5, image.getWidth() - 10, image.getHeight() - 10));
            AlpineMain.ledFrame = new FramePanel(fill, image, 5, 3);
            this.softKeyBar = AlpineMain.ledFrame;
            AlpineMain.fanSoundId = SoundPlayer.loadSound("/fan.snd", (byte)0);
            AlpineMain.introSoundId = SoundPlayer.loadSound("/intro.snd", (byte)4);
            // loadImage returns the cached fields, so these assignments store the same objects
            // again. Note the index order: 0 is the mountain, 2 the back forest and 1 the front
            // forest.
            AlpineMain.mountainImage = loadImage(0);
            AlpineMain.backForestImage = loadImage(2);
            AlpineMain.frontForestImage = loadImage(1);
        }
        catch (IOException ex) {}
        // Counts launches in the progress object before any form is chosen.
        GameProgress.getInstance().launchCount++;
        this.context.init();
        // No saved language means first launch. With several languages the picker (form 0) opens
        // and the constructor returns without loading labels, because forms 59 and 60 load them for
        // the chosen language.
        if (GameProgress.getInstance().language < 0) {
            if (Context.selectWords.length > 1) {
                try {
                    // Any Throwable raised while switching to the picker is swallowed, and the
                    // constructor still returns without loading labels.
                    FormScreen.switchTo(0, 0);
                }
                catch (Throwable t) {}
                return;
            }
            // With a single language it is chosen and saved at once. Labels load before any screen
            // reads them.
            GameProgress.getInstance().language = 0;
            GameProgress.getInstance().save();
            AlpineMain.labels = this.context.loadLabels(0);
            if (GameProgress.getInstance().soundEnabled) {
                // Form 1 asks about sound. Its soft keys lead to forms 21 and 20, which turn sound
                // on or off, save, and then show the intro.
                FormScreen.switchTo(1, 0);
            }
            else {
                FormScreen.switchTo(2, 0);
            }
        }
        else {
            // On later launches the saved language is used directly, and no picker is shown.
            AlpineMain.labels = this.context.loadLabels(GameProgress.getInstance().language);
            if (GameProgress.getInstance().soundEnabled) {
                FormScreen.switchTo(1, 0);
            }
            else {
                FormScreen.switchTo(2, 0);
            }
        }
    }

    /**
     * Returns a cached model by index 0 to 2 (objects, slope, player), building it from its image
     * and data resources on the first call. An unknown index or any exception returns null and
     * leaves the field null, so a later call tries again.
     */
    public final AnimatedSprite loadModel(final int index) {
        try {
            switch (index) {
                case 0: {
                    if (AlpineMain.objectsModel == null) {
                        AlpineMain.objectsModel = new AnimatedSprite(Image.createImage("/objects.png"), this.getClass().getResourceAsStream("/objects.ssd"));
                    }
                    return AlpineMain.objectsModel;
                }
                case 1: {
                    if (AlpineMain.slopeModel == null) {
                        AlpineMain.slopeModel = new AnimatedSprite(Image.createImage("/slope.png"), this.getClass().getResourceAsStream("/slope.ssd"));
                    }
                    return AlpineMain.slopeModel;
                }
                case 2: {
                    if (AlpineMain.playerModel == null) {
                        AlpineMain.playerModel = new AnimatedFrames(this.getClass().getResourceAsStream("/player.png"), this.getClass().getResourceAsStream("/player.ssd"), 32768L);
                    }
                    return AlpineMain.playerModel;
                }
                default: {
                    return null;
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Image cache keyed by index, 0 to 4. Load failures and unknown keys return null, and the next
     * call retries.
     */
    public static Image loadImage(final int index) {
        try {
            switch (index) {
                case 0: {
                    if (AlpineMain.mountainImage == null) {
                        AlpineMain.mountainImage = Image.createImage("/mountain.png");
                    }
                    return AlpineMain.mountainImage;
                }
                case 1: {
                    if (AlpineMain.frontForestImage == null) {
                        AlpineMain.frontForestImage = Image.createImage("/front_forrest.png");
                    }
                    return AlpineMain.frontForestImage;
                }
                case 2: {
                    if (AlpineMain.backForestImage == null) {
                        AlpineMain.backForestImage = Image.createImage("/back_forrest.png");
                    }
                    return AlpineMain.backForestImage;
                }
                case 3: {
                    if (AlpineMain.led2Image == null) {
                        AlpineMain.led2Image = Image.createImage("/led2.png");
                    }
                    return AlpineMain.led2Image;
                }
                case 4: {
                    if (AlpineMain.timeLogoImage == null) {
                        AlpineMain.timeLogoImage = Image.createImage("/timelogo.png");
                    }
                    return AlpineMain.timeLogoImage;
                }
                default: {
                    return null;
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Saves progress, stops all sounds, releases the two loaded sounds and clears Context.running.
     * Form 17 calls it directly with false, in addition to the platform calling it.
     */
    protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        GameProgress.getInstance().save();
        SoundPlayer.stopAll();
        SoundPlayer.releaseSound(AlpineMain.introSoundId);
        SoundPlayer.releaseSound(AlpineMain.fanSoundId);
        Context.running = false;
    }
    
    /**
     * Nothing is saved on pause. Progress is written by destroyApp and by the forms that call
     * save.
     */
    protected void pauseApp() {
    }
    
    /**
     * The MIDlet lifecycle can call startApp again after a pause, and each call passes this object
     * to context.start.
     */
    protected void startApp() {
        this.context.start(this);
    }
    
    public final void onSelected(final Widget widget) {
        final int posX = widget.getPosX();
        final int posY = widget.getPosY();
        // Widgets double as routing records: posY names the form or action a row leads to, and
        // posX carries the item id. Rows in the language menus (posY 59, 60 or 61) carry the
        // language index in posX, so moving over one stores it as language and shows that
        // language's select word on the left soft key straight away.
        if ((posY == 59 || posY == 60 || posY == 61) && this.languageMenu != null) {
            GameProgress.getInstance().language = posX;
            this.languageMenu.setLabels(Context.selectWords[posX], null);
        }
        // posX 55, 56 and 57 mark the rows that createPlayerMenu builds for 2, 3 and 4 players. On
        // the first row, whose posY is 43, the left soft key shows labels[3]. On a player-name row
        // it shows labels[12]. In both cases the right soft key shows labels[2].
        if (posX == 55 || posX == 56 || posX == 57) {
            if (posY == 43) {
                if (this.playerMenu != null) {
                    this.playerMenu.setLabels(AlpineMain.labels[3], AlpineMain.labels[2]);
                }
            }
            else if (this.playerMenu != null) {
                this.playerMenu.setLabels(AlpineMain.labels[12], AlpineMain.labels[2]);
            }
        }
        // Rows on screen 79 all lead to 80, and posX is the format index. Because of that, moving
        // over a row already changes controlScheme, before anything is confirmed.
        if (posY == 80) {
            GameProgress.getInstance().controlScheme = posX;
        }
    }
    
    /**
     * Builds the screen for form formId. Several cases fall through on purpose, and an id with no
     * case returns null. Cases 4 and 17 can also return null after starting a race or shutting
     * down.
     */
    public final FormScreen createScreen(final int formId) {
        // Stays null for any form id without a case, and for forms 4 and 17 when they do not build
        // a screen.
        SoftKeyScreen screen = null;
        // Only case 52 sets this. It is the form that Back leads to from the results table.
        int backForm = 0;
        switch (formId) {
            // This is the first-launch language picker. Its rows lead to 60 when sound is on and to
            // 59 when it is off, so the choice also decides whether the sound prompt or the intro
            // comes next.
            case 0: {
                if (GameProgress.getInstance().soundEnabled) {
                    screen = this.createLanguageMenu(60);
                }
                else {
                    screen = this.createLanguageMenu(59);
                }
                screen.simpleMode = true;
                break;
            }
            // Falls through into case 1. The chosen language is saved and its labels are loaded
            // first, because case 1 reads labels right away.
            case 60: {
                GameProgress.getInstance().save();
                AlpineMain.labels = Context.loader.loadLabels(GameProgress.getInstance().language);
            }
            case 1: {
                this.languageMenu = null;
                // The sound prompt. Soft keys lead to 21 (sound on) and 20 (sound off), and both
                // of those forms continue to the intro.
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[21], AlpineMain.labels[5]);
                infoScreen.keysLocked = true;
                infoScreen.setLabelsAndKeys(AlpineMain.labels[0], AlpineMain.labels[1], 21, 20, false, false);
                screen = infoScreen;
                infoScreen.simpleMode = true;
                break;
            }
            // Falls through into case 2 after saving the language and loading its labels.
            // languageMenu is cleared so later selections no longer rewrite the picker's labels.
            case 59: {
                GameProgress.getInstance().save();
                AlpineMain.labels = Context.loader.loadLabels(GameProgress.getInstance().language);
                this.languageMenu = null;
            }
            case 2: {
                screen = this.createIntroScreen();
                break;
            }
            case 3: {
                screen = this.createMainMenu();
                break;
            }
            case 4: {
                // While nameEntryPending is set, the name-entry screen comes first and returns to form 4.
                // The flag is cleared here, so the next pass through 4 starts the race.
                if (GameProgress.getInstance().nameEntryPending) {
                    screen = this.createNameEntryScreen(4, -1, true);
                    GameProgress.getInstance().nameEntryPending = false;
                    break;
                }
                // screen stays null here. startRace hands control to the race and clears
                // FormScreen.current.
                this.startRace(this.playerCount, new int[] { 0 }, -1);
                break;
            }
            case 5: {
                final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[11]);
                int[] targets;
                int[] labelIds;
                // Above cupsWon 3 the results menu gains a third entry (form 72).
                if (GameProgress.getInstance().cupsWon > 3) {
                    // Form 53 lists cup high scores, 50 lists single-race high scores and 72 lists
                    // the kind-4 high scores. The right soft key leads back to the main menu, form
                    // 3.
                    targets = new int[] { 53, 50, 72 };
                    labelIds = new int[] { 76, 97, 48 };
                }
                else {
                    targets = new int[] { 53, 50 };
                    labelIds = new int[] { 76, 97 };
                }
                titledScreen.addChild(this.createItemList(null, targets, labelIds), 1);
                titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 3, true, true);
                screen = titledScreen;
                break;
            }
            // Falls through into the options menu (case 6) after saving the language picked in the
            // options language list and reloading its labels.
            case 61: {
                GameProgress.getInstance().save();
                AlpineMain.labels = Context.loader.loadLabels(GameProgress.getInstance().language);
            }
            case 6: {
                this.languageMenu = null;
                screen = this.createOptionsMenu();
                break;
            }
            case 7: {
                final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[13]);
                // The help menu leads to 8 (text), 9 (the controls overview), 73 (a longer text)
                // and 10 (about). Back goes to form 3.
                titledScreen.addChild(this.createItemList(null, new int[] { 8, 9, 73, 10 }, new int[] { 13, 25, 31, 14 }), 1);
                titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 3, true, true);
                screen = titledScreen;
                break;
            }
            case 8: {
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[13], AlpineMain.labels[32]);
                // Back returns to the help menu, form 7.
                infoScreen.setLabelsAndKeys(null, AlpineMain.labels[2], -1, 7, true, true);
                screen = infoScreen;
                break;
            }
            case 9: {
                // All four text labels share one inset of a single highlight-font height. The
                // heading and text pairs 26/42, 27/44, 28/45 and 29/43 are the same pairs that
                // form 91 shows for control schemes 0, 1, 2 and 3.
                final Insets theme = new Insets(0, AlpineMain.highlightFont.getHeight(), 0, 0);
                final BorderWidget border = new BorderWidget(new NullStyle(), new int[] { 15964945, 15964945, 15964945, 15964945 }, 32, 1);
                final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[25]);
                final ContainerWidget list = createList();
                final MarqueeLabel arrowKeysHeading;
                (arrowKeysHeading = new MarqueeLabel(-1, -1, AlpineMain.labels[26], AlpineMain.highlightFont, 1)).setStyle(border);
                list.addChild(arrowKeysHeading, 100);
                final Label arrowKeysText;
                (arrowKeysText = new Label(-1, -1, AlpineMain.labels[42], AlpineMain.normalFont, 1)).setTheme(theme);
                list.addChild(arrowKeysText, 100);
                final MarqueeLabel keypadAHeading;
                (keypadAHeading = new MarqueeLabel(-1, -1, AlpineMain.labels[27], AlpineMain.highlightFont, 1)).setStyle(border);
                list.addChild(keypadAHeading, 100);
                final Label keypadAText;
                (keypadAText = new Label(-1, -1, AlpineMain.labels[44], AlpineMain.normalFont, 1)).setTheme(theme);
                list.addChild(keypadAText, 100);
                final MarqueeLabel keypadBHeading;
                (keypadBHeading = new MarqueeLabel(-1, -1, AlpineMain.labels[28], AlpineMain.highlightFont, 1)).setStyle(border);
                list.addChild(keypadBHeading, 100);
                final Label keypadBText;
                (keypadBText = new Label(-1, -1, AlpineMain.labels[45], AlpineMain.normalFont, 1)).setTheme(theme);
                list.addChild(keypadBText, 100);
                final MarqueeLabel simpleHeading;
                (simpleHeading = new MarqueeLabel(-1, -1, AlpineMain.labels[29], AlpineMain.highlightFont, 1)).setStyle(border);
                list.addChild(simpleHeading, 100);
                list.addChild(new Label(-1, -1, AlpineMain.labels[43], AlpineMain.normalFont, 1), 100);
                titledScreen.addChild(list, 1);
                titledScreen.setLabelsAndKeys(null, AlpineMain.labels[2], -1, 7, true, true);
                screen = titledScreen;
                break;
            }
            case 10: {
                final StringBuffer text = new StringBuffer();
                // The about text is built from the MIDlet-Name and MIDlet-Version application
                // properties. The separator character between parts is the same one that form 73
                // places between its paragraphs.
                text.append(this.getAppProperty("MIDlet-Name"));
                text.append("\u00acV ");
                text.append(this.getAppProperty("MIDlet-Version"));
                text.append("\u00ac\u00ac");
                // The publisher block is added only when the X-Publisher property is present.
                if (this.getAppProperty("X-Publisher") != null) {
                    text.append("Publisher\u00acExample Games\u00acwww.games.example\u00ac\u00ac");
                }
                text.append(AlpineMain.labels[33]);
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[14], text.toString());
                infoScreen.setLabelsAndKeys(null, AlpineMain.labels[2], -1, 7, true, true);
                screen = infoScreen;
                break;
            }
            case 13: {
                // The quit confirmation. Its soft keys lead to 17, which shuts down, and to 3, the
                // main menu.
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[15], AlpineMain.labels[7]);
                infoScreen.keysLocked = true;
                infoScreen.setLabelsAndKeys(AlpineMain.labels[0], AlpineMain.labels[1], 17, 3, true, true);
                screen = infoScreen;
                break;
            }
            case 14: {
                // Picking a language from the options leads to form 61, which saves it, reloads
                // the labels and returns to the options.
                screen = this.createLanguageMenu(61);
                break;
            }
            case 15: {
                // The reset confirmation. Its soft keys lead to 19, which resets, or back to the
                // options, form 6.
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[23], AlpineMain.labels[24]);
                infoScreen.setLabelsAndKeys(AlpineMain.labels[0], AlpineMain.labels[1], 19, 6, true, true);
                screen = infoScreen;
                break;
            }
            case 16: {
                // The options menu's right soft key leads here, so leaving the options saves every
                // setting changed through onChanged.
                GameProgress.getInstance().save();
                screen = this.createMainMenu();
                break;
            }
            case 17: {
                // Runs the same cleanup that the platform's destroy runs. The form returns null
                // either way.
                try {
                    this.destroyApp(false);
                    break;
                }
                catch (MIDletStateChangeException ex) {}
                break;
            }
            case 19: {
                // Resetting also drops any paused race, so the main menu loses its resume and
                // restart entries.
                GameProgress.getInstance().resetDefaults();
                this.pendingRace = null;
                screen = this.createOptionsMenu();
                break;
            }
            case 20: {
                GameProgress.getInstance().soundEnabled = false;
                GameProgress.getInstance().save();
                screen = this.createIntroScreen();
                break;
            }
            case 21: {
                GameProgress.getInstance().soundEnabled = true;
                GameProgress.getInstance().save();
                screen = this.createIntroScreen();
                break;
            }
            case 22: {
                // Reached from the name row in the options. It edits the default name (slot -1)
                // and then goes to form 23.
                screen = this.createNameEntryScreen(23, -1, GameProgress.getInstance().nameEntryPending);
                break;
            }
            case 23: {
                // When the default name equals this exact string, cupsWon 4 and lastUnlockedRace 6 are unlocked
                // before saving.
                if (GameProgress.getInstance().defaultName[0].equals("GIVEALL")) {
                    GameProgress.getInstance().cupsWon = 4;
                    GameProgress.getInstance().lastUnlockedRace = 6;
                }
                // Clearing the flag makes form 41 send its first row to 43 and makes form 4 skip
                // the name entry from now on.
                GameProgress.getInstance().nameEntryPending = false;
                this.nameEntryItem = null;
                GameProgress.getInstance().save();
                screen = this.createOptionsMenu();
                break;
            }
            case 41: {
                this.playerMenu = null;
                // Reset here, so that choosing the first row of this screen always means a single
                // player.
                this.playerCount = 1;
                final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[10]);
                // The first row leads to 43 (mode choice), or to 68 while a name still has to be
                // entered. Rows 55, 56 and 57 open player menus for 2, 3 and 4 players.
                titledScreen.addChild(this.createItemList(new int[] { 0, 205, 205, 205 }, new int[] { GameProgress.getInstance().nameEntryPending ? 68 : 43, 55, 56, 57 }, new int[] { 78, 79, 80, 81 }), 1);
                titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 3, true, false);
                screen = titledScreen;
                break;
            }
            case 43: {
                this.playerMenu = null;
                final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[10]);
                int[] targets;
                int[] labelIds;
                int[] ids;
                // The third entry (form 71) needs cupsWon 1 or more for a single player, and cupsWon 4
                // or more for several players.
                if ((this.playerCount > 1 && GameProgress.getInstance().cupsWon >= 4) || (GameProgress.getInstance().cupsWon >= 1 && this.playerCount == 1)) {
                    // Form 47 lists cups, 44 lists single races by difficulty, and 71 lists the
                    // kind-4 entries. Back goes to the player-count screen, form 41.
                    targets = new int[] { 47, 44, 71 };
                    labelIds = new int[] { 76, 96, 48 };
                    ids = new int[] { -1, -1, -1 };
                }
                else {
                    targets = new int[] { 47, 44 };
                    labelIds = new int[] { 76, 96 };
                    ids = new int[] { -1, -1 };
                }
                titledScreen.addChild(this.createItemList(ids, targets, labelIds), 1);
                titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 41, true, false);
                screen = titledScreen;
                break;
            }
            case 44: {
                screen = this.createDifficultyMenu(false);
                break;
            }
            case 47: {
                screen = this.createCategoryMenu(3, false);
                break;
            }
            case 50: {
                screen = this.createDifficultyMenu(true);
                break;
            }
            case 52: {
                // selectedItem holds the id of the row that opened this form. Single-race ids
                // return to 50, cup ids to 53 and 2018 to 72. Any other id leaves backForm at 0.
                // Example: 2013 gives 53.
                switch (this.selectedItem) {
                    case 206:
                    case 207:
                    case 208:
                    case 209:
                    case 2010:
                    case 2011: {
                        backForm = 50;
                        break;
                    }
                    case 2012:
                    case 2013:
                    case 2014:
                    case 2015: {
                        backForm = 53;
                        break;
                    }
                    case 2018: {
                        backForm = 72;
                        break;
                    }
                }
                screen = this.createResultsScreen(this.selectedItem, backForm);
                break;
            }
            case 53: {
                screen = this.createCategoryMenu(3, true);
                break;
            }
            case 55: {
                // The screen is stored in playerMenu so that onSelected can relabel its soft keys
                // while the cursor moves.
                screen = (this.playerMenu = this.createPlayerMenu(2));
                break;
            }
            case 56: {
                screen = (this.playerMenu = this.createPlayerMenu(3));
                break;
            }
            case 57: {
                screen = (this.playerMenu = this.createPlayerMenu(4));
                break;
            }
            case 62: {
                // Forms 62 to 65 edit the names in slots 0 to 3. selectedItem is the posX of the
                // activated player row, 55, 56 or 57, so the entry returns to the same
                // player-count form. Example: on the 3-player screen the second name row has posX
                // 56 and posY 63, which gives slot 1 and return form 56.
                screen = this.createNameEntryScreen(this.selectedItem, 0, true);
                break;
            }
            case 63: {
                screen = this.createNameEntryScreen(this.selectedItem, 1, true);
                break;
            }
            case 64: {
                screen = this.createNameEntryScreen(this.selectedItem, 2, true);
                break;
            }
            case 65: {
                screen = this.createNameEntryScreen(this.selectedItem, 3, true);
                break;
            }
            case 68: {
                // Reached from form 41 while a name is still pending. It returns to the mode
                // choice, form 43, and clears the flag so that the entry is not asked for again.
                screen = this.createNameEntryScreen(43, -1, true);
                GameProgress.getInstance().nameEntryPending = false;
                break;
            }
            case 71: {
                screen = this.createCategoryMenu(4, false);
                break;
            }
            case 72: {
                screen = this.createCategoryMenu(4, true);
                break;
            }
            case 73: {
                // Five label paragraphs joined by the same separator that the about text uses.
                // Back returns to the help menu.
                final StringBuffer text = new StringBuffer();
                text.append(AlpineMain.labels[75]);
                text.append("\u00ac\u00ac");
                text.append(AlpineMain.labels[66]);
                text.append("\u00ac\u00ac");
                text.append(AlpineMain.labels[88]);
                text.append("\u00ac\u00ac");
                text.append(AlpineMain.labels[91]);
                text.append("\u00ac\u00ac");
                text.append(AlpineMain.labels[92]);
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[31], text.toString());
                infoScreen.setLabelsAndKeys(null, AlpineMain.labels[2], -1, 7, false, false);
                infoScreen.setListener(this);
                screen = infoScreen;
                break;
            }
            case 79: {
                // The left soft key goes to form 6 without the save that form 80 does. The right
                // soft key goes to 91, which explains the scheme under the cursor, because
                // onSelected has already stored that scheme.
                final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[25]);
                // The rows in order have ids 3, 0, 1 and 2 with labels 29, 26, 27 and 28. Example:
                // controlScheme 2 gives (2 + 1) % 4 = 3, the fourth row, whose id is 2.
                final ScrollList list = this.createItemList(new int[] { 3, 0, 1, 2 }, new int[] { 80, 80, 80, 80 }, new int[] { 29, 26, 27, 28 });
                list.listener = this;
                // The cursor starts on the scheme in use: the rows are schemes 3, 0, 1, 2.
                list.setSelectedIndex((GameProgress.getInstance().controlScheme + 1) % 4);
                titledScreen.addChild(list, 1);
                // Row ids 3, 0, 1, 2 are format indices, and every row leads to 80, which saves
                // and returns to options. Setting the list listener lets onSelected update
                // controlScheme while the cursor moves.
                titledScreen.setLabelsAndKeys(Context.selectWords[GameProgress.getInstance().language], AlpineMain.labels[13], 6, 91, false, false);
                screen = titledScreen;
                break;
            }
            case 80: {
                // Saves the control scheme that onSelected stored while the cursor moved, then
                // rebuilds the options.
                GameProgress.getInstance().save();
                screen = this.createOptionsMenu();
                break;
            }
            case 91: {
                int textIndex = 42;
                int titleIndex = 26;
                // Maps controlScheme to a title and text label pair. A value outside 0..3 keeps
                // the pair set for 0.
                switch (GameProgress.getInstance().controlScheme) {
                    case 0: {
                        textIndex = 42;
                        titleIndex = 26;
                        break;
                    }
                    case 1: {
                        textIndex = 44;
                        titleIndex = 27;
                        break;
                    }
                    case 2: {
                        textIndex = 45;
                        titleIndex = 28;
                        break;
                    }
                    case 3: {
                        textIndex = 43;
                        titleIndex = 29;
                        break;
                    }
                }
                final SoftKeyScreen infoScreen = this.createInfoScreen(AlpineMain.labels[titleIndex], AlpineMain.labels[textIndex]);
                // Back returns to the control list, form 79.
                infoScreen.setLabelsAndKeys(null, AlpineMain.labels[2], -1, 79, false, false);
                screen = infoScreen;
                break;
            }
        }
        return screen;
    }
    
    /**
     * Sets playerCount first, which is later read when the race starts. Only 2 to 4 are passed in.
     * Any other value would leave posX at 0 and stop onSelected from relabelling.
     */
    private SoftKeyScreen createPlayerMenu(final int playerCount) {
        this.playerCount = playerCount;
        final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[72]);
        final ContainerWidget list;
        (list = createList()).listener = this;
        int posX = 0;
        switch (playerCount) {
            case 2: {
                posX = 55;
                break;
            }
            case 3: {
                posX = 56;
                break;
            }
            case 4: {
                posX = 57;
                break;
            }
        }
        MarqueeLabel marqueeLabel;
        (marqueeLabel = new MarqueeLabel(posX, 43, AlpineMain.labels[10], AlpineMain.highlightFont, 3)).setUnfocusedFont(AlpineMain.normalFont);
        marqueeLabel.setListener(this);
        list.addChild(marqueeLabel, 100);
        // Adds one row per player. Row i leads to form 62 + i, the name entry for slot i, and
        // playerNames must have at least playerCount entries. The switch covers i from 0 to 3,
        // which matches the largest count of 4.
        for (int i = 0; i < playerCount; ++i) {
            switch (i) {
                case 0: {
                    marqueeLabel = new MarqueeLabel(posX, 62, GameProgress.getInstance().playerNames[i], AlpineMain.highlightFont, 3);
                    break;
                }
                case 1: {
                    marqueeLabel = new MarqueeLabel(posX, 63, GameProgress.getInstance().playerNames[i], AlpineMain.highlightFont, 3);
                    break;
                }
                case 2: {
                    marqueeLabel = new MarqueeLabel(posX, 64, GameProgress.getInstance().playerNames[i], AlpineMain.highlightFont, 3);
                    break;
                }
                case 3: {
                    marqueeLabel = new MarqueeLabel(posX, 65, GameProgress.getInstance().playerNames[i], AlpineMain.highlightFont, 3);
                    break;
                }
            }
            marqueeLabel.setUnfocusedFont(AlpineMain.normalFont);
            marqueeLabel.setListener(this);
            list.addChild(marqueeLabel, 100);
        }
        titledScreen.addChild(list, 1);
        titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 41, true, false);
        return titledScreen;
    }
    
    /**
     * Shows the high-score table for item itemId, with Back going to form backForm. Rows come from
     * the slot given by getTrackSlot, so an unknown id shows slot 0.
     */
    private SoftKeyScreen createResultsScreen(final int itemId, final int backForm) {
        final long[] times = GameProgress.getInstance().highScoreTimes[getTrackSlot(itemId)];
        final String[] names = GameProgress.getInstance().highScoreNames[getTrackSlot(itemId)];
        final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[11]);
        final ContainerWidget list = createList();
        final Insets theme = new Insets(0, AlpineMain.highlightFont.getHeight() / 2, 0, 0);
        final BorderWidget border = new BorderWidget(new NullStyle(), new int[] { 15964945, 15964945, 15964945, 15964945 }, 32, 1);
        // Cup ids 2012 to 2014 show their category and then labels[76], indented. 2015 shows only
        // its category label. Every other id shows its display name and race name. Example: 2010
        // shows labels[137] and then labels[139].
        switch (itemId) {
            case 2012:
            case 2013:
            case 2014: {
                list.addChild(new MarqueeLabel(-1, -1, getCategoryLabel(itemId), AlpineMain.highlightFont, 1), 100);
                final MarqueeLabel cupsLabel;
                (cupsLabel = new MarqueeLabel(-1, -1, AlpineMain.labels[76], AlpineMain.highlightFont, 1)).setTheme(theme);
                list.addChild(cupsLabel, 100);
                break;
            }
            case 2015: {
                final MarqueeLabel categoryLabel;
                (categoryLabel = new MarqueeLabel(-1, -1, getCategoryLabel(itemId), AlpineMain.highlightFont, 1)).setTheme(theme);
                list.addChild(categoryLabel, 100);
                break;
            }
            default: {
                list.addChild(new MarqueeLabel(-1, -1, getDisplayName(itemId), AlpineMain.highlightFont, 1), 100);
                final MarqueeLabel raceLabel;
                (raceLabel = new MarqueeLabel(-1, -1, getRaceName(itemId), AlpineMain.highlightFont, 1)).setTheme(theme);
                list.addChild(raceLabel, 100);
                break;
            }
        }
        // column widths of the rank, name and time columns
        final int[] columnWidths = { 15, 42, 43 };
        // The header and each data row use the same three weights, which sum to 100, so the
        // columns line up.
        final ContainerWidget header;
        (header = new ProportionalLayout(-1, -1, columnWidths)).setTheme(theme);
        final MarqueeLabel rankHeading;
        (rankHeading = new MarqueeLabel(-1, -1, "", AlpineMain.normalFont, 0)).setStyle(border);
        header.addChild(rankHeading, 100);
        final MarqueeLabel nameHeading;
        (nameHeading = new MarqueeLabel(-1, -1, AlpineMain.labels[72], AlpineMain.normalFont, 0)).setStyle(border);
        header.addChild(nameHeading, 100);
        final MarqueeLabel timeHeading;
        (timeHeading = new MarqueeLabel(-1, -1, AlpineMain.labels[82], AlpineMain.normalFont, 8)).setStyle(border);
        header.addChild(timeHeading, 100);
        list.addChild(header, 100);
        // Builds one row per stored name, with rank i + 1. The times array must be at least as
        // long as names.
        for (int i = 0; i < names.length; ++i) {
            final ContainerWidget row;
            (row = new ProportionalLayout(-1, -1, columnWidths)).setTheme(theme);
            row.addChild(new MarqueeLabel(-1, -1, Integer.toString(i + 1), AlpineMain.normalFont, 0), 100);
            row.addChild(new MarqueeLabel(-1, -1, names[i], AlpineMain.highlightFont, 0), 100);
            row.addChild(new MarqueeLabel(-1, -1, RaceSession.formatTime(times[i], false, false), AlpineMain.highlightFont, 8), 100);
            list.addChild(row, 100);
        }
        titledScreen.addChild(list, 1);
        titledScreen.setLabelsAndKeys(null, AlpineMain.labels[2], -1, backForm, false, false);
        return titledScreen;
    }
    
    private void startRace(final int players, final int[] categories, final int returnForm) {
        // Stops all sounds and releases the intro sound before the session is allocated. A garbage
        // collection is requested both before building the session and after handing it over.
        SoundPlayer.stopAll();
        SoundPlayer.releaseSound(AlpineMain.introSoundId);
        SoundPlayer.setVolume(GameProgress.getInstance().volume);
        System.gc();
        final RaceSession session;
        (session = new RaceSession(players, categories, returnForm)).setControlScheme(GameProgress.getInstance().controlScheme);
        this.context.showRace(session);
        this.pendingRace = null;
        // Clearing FormScreen.current leaves no active menu form while the race is running.
        FormScreen.current = null;
        System.gc();
    }
    
    /**
     * Receives a race that has stepped back to the menu. Storing it before building the main menu
     * makes that menu include forms 30 and 29.
     */
    public final void setRace(final RaceSession pendingRace) {
        this.pendingRace = pendingRace;
        Context.loader.showScreen(this.createMainMenu());
    }
    
    /**
     * Builds a list of races or cups for kind (0, 3 or 4). When highScores is set, rows open high
     * scores (52). Otherwise they start the race (25) or the cup (49).
     */
    private SoftKeyScreen createCategoryMenu(final int kind, final boolean highScores) {
        final SoftKeyScreen titledScreen = this.createTitledScreen(highScores ? AlpineMain.labels[11] : AlpineMain.labels[10]);
        int[] targets = null;
        int[] labelIds = null;
        int[] ids = null;
        int lastUnlocked = 0;
        switch (kind) {
            // Kind 0 unlocks entries up to lastUnlockedRace. Kind 3 unlocks up to cupsWon. Kind 4
            // unlocks everything (100).
            case 0: {
                lastUnlocked = GameProgress.getInstance().lastUnlockedRace;
                labelIds = new int[] { 135, 136, 138, 139, 141, 142 };
                ids = new int[] { 206, 209, 207, 2010, 208, 2011 };
                // Every row goes to 52 for high scores, or to 25, which starts the single race
                // whose id is in the row's posX.
                if (highScores) {
                    targets = new int[] { 52, 52, 52, 52, 52, 52 };
                    break;
                }
                targets = new int[] { 25, 25, 25, 25, 25, 25 };
                break;
            }
            case 3: {
                lastUnlocked = GameProgress.getInstance().cupsWon;
                labelIds = new int[] { 134, 137, 140, 143 };
                ids = new int[] { 2012, 2013, 2014, 2015 };
                if (highScores) {
                    targets = new int[] { 52, 52, 52, 52 };
                    break;
                }
                // Form 49 starts the cup in the row's posX. onActivated turns that cup id into its
                // list of races.
                targets = new int[] { 49, 49, 49, 49 };
                break;
            }
            case 4: {
                lastUnlocked = 100;
                if (highScores) {
                    labelIds = new int[] { 144 };
                    ids = new int[] { 2018 };
                    targets = new int[] { 52 };
                }
                else if (this.playerCount > 1) {
                    labelIds = new int[] { 144 };
                    ids = new int[] { 2018 };
                    targets = new int[] { 25 };
                }
                else if (GameProgress.getInstance().cupsWon <= 2) {
                    labelIds = new int[] { 55 };
                    ids = new int[] { 2016 };
                    targets = new int[] { 25 };
                }
                else if (GameProgress.getInstance().cupsWon <= 3) {
                    labelIds = new int[] { 55, 56 };
                    ids = new int[] { 2016, 2017 };
                    targets = new int[] { 25, 25 };
                }
                else {
                    labelIds = new int[] { 55, 56, 144 };
                    ids = new int[] { 2016, 2017, 2018 };
                    targets = new int[] { 25, 25, 25 };
                }
                break;
            }
        }
        // only the unlocked entries stay selectable
        if (lastUnlocked + 1 < targets.length) {
            // Example: kind 3 with cupsWon 1 keeps 2 of the 4 targets. createItemList still builds
            // all 4 rows because ids is longer, and draws the last two disabled. Kind 4 uses 100,
            // so it is never cut.
            final int[] unlockedTargets = new int[lastUnlocked + 1];
            System.arraycopy(targets, 0, unlockedTargets, 0, lastUnlocked + 1);
            targets = unlockedTargets;
        }
        titledScreen.addChild(this.createItemList(ids, targets, labelIds), 1);
        // Back leads to the high-score menu (5) or to the mode choice (43).
        if (highScores) {
            titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 5, true, true);
        }
        else {
            titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 43, true, true);
        }
        return titledScreen;
    }
    
    /**
     * Lists the six single races in pairs under their category headings. Race i can be chosen when
     * i <= lastUnlockedRace, and so is its heading highlighted. Example: with lastUnlockedRace 2, races 0
     * to 2 can be chosen, and the headings for i = 0 and 2 are highlighted while the one for i = 4
     * is not.
     */
    private SoftKeyScreen createDifficultyMenu(final boolean highScores) {
        final SoftKeyScreen titledScreen = this.createTitledScreen(highScores ? AlpineMain.labels[11] : AlpineMain.labels[10]);
        final int lastUnlockedRace = GameProgress.getInstance().lastUnlockedRace;
        final ContainerWidget list = createList();
        final Insets theme = new Insets(1, 5, 1, 1);
        final BorderWidget border = new BorderWidget(new NullStyle(), new int[] { 13042949, 13042949, 13042949, 13042949 }, 32, 1);
        // The ids form three category pairs, (206, 209), (207, 2010) and (208, 2011). In each pair
        // the second id is the one that isSlopeTrack reports as 1.
        final int[] raceIds = { 206, 209, 207, 2010, 208, 2011 };
        int target;
        if (highScores) {
            target = 52;
        }
        else {
            target = 25;
        }
        for (int i = 0; i < 6; ++i) {
            // A heading comes before each pair and uses the category of the pair's first id.
            if (i % 2 == 0) {
                final MarqueeLabel marqueeLabel;
                (marqueeLabel = new MarqueeLabel(-1, -1, getCategoryLabel(raceIds[i]), (i <= GameProgress.getInstance().lastUnlockedRace) ? AlpineMain.highlightFont : AlpineMain.disabledFont, 3)).setStyle(border);
                list.addChild(marqueeLabel, 100);
            }
            MarqueeLabel widget;
            // An unlocked row carries its race id as posX and 25 or 52 as posY for onActivated. A
            // locked row carries -1 and -1, so onActivated ignores it.
            if (i <= lastUnlockedRace) {
                (widget = new MarqueeLabel(raceIds[i], target, getRaceName(raceIds[i]), AlpineMain.highlightFont, 3)).setUnfocusedFont(AlpineMain.normalFont);
                widget.setListener(this);
            }
            else {
                widget = new MarqueeLabel(-1, -1, getRaceName(raceIds[i]), AlpineMain.disabledFont, 3);
            }
            // The second race of each pair gets the inset theme, which sets it apart under its
            // heading.
            if (i % 2 != 0) {
                widget.setTheme(theme);
            }
            list.addChild(widget, 100);
        }
        titledScreen.addChild(list, 1);
        if (highScores) {
            titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 5, true, true);
        }
        else {
            titledScreen.setLabelsAndKeys(AlpineMain.labels[3], AlpineMain.labels[2], -1, 43, true, true);
        }
        return titledScreen;
    }
    
    /**
     * Name entry for slot, where -1 is the default name. Both soft keys lead to form returnForm, so
     * confirming and leaving both return there. fresh is passed to freshEntry.
     */
    private SoftKeyScreen createNameEntryScreen(final int returnForm, final int slot, final boolean fresh) {
        final SoftKeyScreen softKeyScreen = this.createTitledScreen(null);
        final ScrollList list = createList();
        // The picker is kept in nameEntryItem, and form 23 clears that field once the name is
        // saved.
        this.nameEntryItem = new CharPickerItem(-1, returnForm, AlpineMain.highlightFont, AlpineMain.labels[72] + ": ", slot, AlpineMain.labels[77], 1, AlpineMain.highlightFont, AlpineMain.normalFont);
        this.nameEntryItem.freshEntry = fresh;
        list.addChild(this.nameEntryItem, 100);
        softKeyScreen.addChild(list, 1);
        softKeyScreen.setLabelsAndKeys(AlpineMain.labels[145], AlpineMain.labels[146], returnForm, returnForm, true, true);
        // Removes the ledFrame style that createList set, so the picker list is drawn without that
        // frame.
        list.setStyle(null);
        return softKeyScreen;
    }
    
    private SoftKeyScreen createMainMenu() {
        final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[41]);
        int[] targets;
        int[] labelIds;
        // Without a paused race the menu leads to 41 (play), 5 (high scores), 6 (options), 7
        // (help) and 13 (quit). Neither soft key has a target form.
        if (this.pendingRace == null) {
            targets = new int[] { 41, 5, 6, 7, 13 };
            labelIds = new int[] { 10, 11, 12, 13, 15 };
        }
        else {
            // With a paused race, 30 (resume) and 29 (restart) come before the usual entries.
            targets = new int[] { 30, 29, 41, 5, 6, 7, 13 };
            labelIds = new int[] { 35, 34, 10, 11, 12, 13, 15 };
        }
        titledScreen.addChild(this.createItemList(null, targets, labelIds), 1);
        titledScreen.setLabelsAndKeys(AlpineMain.labels[3], null, -1, -1, true, true);
        return titledScreen;
    }
    
    /**
     * The logo images are optional. An IOException leaves the fields unset, and the screen is
     * still returned.
     */
    private SoftKeyScreen createIntroScreen() {
        final SoftKeyScreen softKeyScreen = new SoftKeyScreen(3, 3, null, AlpineMain.highlightFont, null);
        softKeyScreen.animating = true;
        try {
            softKeyScreen.logoTopImage = Image.createImage("/logo_pt1.png");
            softKeyScreen.logoBottomImage = Image.createImage("/logo_pt2.png");
            Image.createImage("/kernen-s.png");
        }
        catch (IOException ex) {}
        softKeyScreen.setListener(this);
        // The volume is set before the intro sound plays. playFx checks soundEnabled again.
        if (GameProgress.getInstance().soundEnabled) {
            SoundPlayer.setVolume(GameProgress.getInstance().volume);
            playFx(AlpineMain.introSoundId, 1);
        }
        return softKeyScreen;
    }
    
    private SoftKeyScreen createOptionsMenu() {
        final GameProgress progress = GameProgress.getInstance();
        // The colours used by OptionItem are set here before any item is built.
        OptionItem.setColors(0, 16768287, 15964945, 17);
        final SoftKeyScreen titledScreen = this.createTitledScreen(AlpineMain.labels[12]);
        final ScrollList list = createList();
        final OptionItem nameItem;
        (nameItem = new OptionItem(-1, 22, 1, AlpineMain.labels[72], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
        list.addChild(nameItem, 100);
        final OptionItem soundItem;
        (soundItem = new OptionItem(200, progress.soundEnabled ? 1 : 0, 3, AlpineMain.labels[21], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
        list.addChild(soundItem, 100);
        final OptionItem volumeItem;
        (volumeItem = new OptionItem(201, progress.soundEnabled ? progress.volume : 0, 4, AlpineMain.labels[22], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
        list.addChild(volumeItem, 100);
        final OptionItem vibrationItem;
        (vibrationItem = new OptionItem(202, progress.vibrationEnabled ? 1 : 0, 3, AlpineMain.labels[20], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
        list.addChild(vibrationItem, 100);
        // The language switcher (form 14) is only offered when more than one language exists.
        if (Context.languageWords.length > 1) {
            final OptionItem languageItem;
            (languageItem = new OptionItem(-1, 14, 2, Context.languageWords[progress.language], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
            list.addChild(languageItem, 100);
        }
        final OptionItem controlsItem;
        (controlsItem = new OptionItem(-1, 79, 6, AlpineMain.labels[25], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
        list.addChild(controlsItem, 100);
        final OptionItem resetItem;
        (resetItem = new OptionItem(-1, 15, 5, AlpineMain.labels[23], AlpineMain.highlightFont, AlpineMain.normalFont)).setListener(this);
        list.addChild(resetItem, 100);
        titledScreen.addChild(list, 1);
        // The right soft key leads to 16, which saves and returns to the main menu.
        titledScreen.setLabelsAndKeys(Context.selectWords[progress.language], AlpineMain.labels[2], -1, 16, true, false);
        titledScreen.setListener(this);
        list.setStyle(AlpineMain.ledFrame);
        return titledScreen;
    }
    
    /**
     * Lists every language. Rows carry the language index as posX and form targetForm as posY, so
     * choosing one opens targetForm, which saves the language. A negative language is clamped to
     * 0 first so the title lookup stays in range.
     */
    private SoftKeyScreen createLanguageMenu(final int targetForm) {
        if (GameProgress.getInstance().language < 0) {
            GameProgress.getInstance().language = 0;
        }
        final SoftKeyScreen titledScreen = this.createTitledScreen(Context.languageWords[GameProgress.getInstance().language]);
        // Kept so onSelected can relabel this screen while the cursor moves. The forms reached
        // from here clear it again.
        this.languageMenu = titledScreen;
        final ContainerWidget list;
        (list = createList()).listener = this;
        for (int i = 0; i < Context.languageWords.length; ++i) {
            final MarqueeLabel marqueeLabel;
            (marqueeLabel = new MarqueeLabel(i, targetForm, Context.languageNames[i], AlpineMain.highlightFont, 3)).setUnfocusedFont(AlpineMain.normalFont);
            marqueeLabel.setListener(this);
            list.addChild(marqueeLabel, 100);
        }
        // The cursor starts on the language in use, the one that choosing without a move keeps.
        list.setSelectedIndex(GameProgress.getInstance().language);
        titledScreen.addChild(list, 1);
        titledScreen.setLabelsAndKeys(Context.selectWords[GameProgress.getInstance().language], null, targetForm, -1, false, false);
        return titledScreen;
    }
    
    /**
     * The common base for every titled screen: this object is its listener, and the shared
     * soft-key bar and ledFrame style are applied.
     */
    private SoftKeyScreen createTitledScreen(final String title) {
        final SoftKeyScreen softKeyScreen;
        (softKeyScreen = new SoftKeyScreen(-1, -1, title, AlpineMain.highlightFont, AlpineMain.ledFrame)).setListener(this);
        softKeyScreen.softKeyBar = this.softKeyBar;
        softKeyScreen.setState(2);
        return softKeyScreen;
    }
    
    /**
     * Builds a row for each entry. The count is the longer of the targets and the ids. The
     * labelIds array must be at least that long. Rows without a target are drawn disabled, with
     * posY -1 and no listener.
     */
    private ScrollList createItemList(final int[] ids, final int[] targets, final int[] labelIds) {
        final ScrollList list = createList();
        // Example: 2 targets with 4 ids gives 4 rows. Rows 0 and 1 are active, while rows 2 and 3
        // get posY -1 and the disabled font.
        int count = targets.length;
        if (ids != null && ids.length > targets.length) {
            count = ids.length;
        }
        for (int i = 0; i < count; ++i) {
            MarqueeLabel widget;
            if (targets.length > i) {
                (widget = new MarqueeLabel((ids == null) ? -1 : ids[i], targets[i], AlpineMain.labels[labelIds[i]], AlpineMain.highlightFont, 3)).setUnfocusedFont(AlpineMain.normalFont);
                widget.setListener(this);
            }
            else {
                widget = new MarqueeLabel((ids == null) ? -1 : ids[i], (i < targets.length) ? targets[i] : -1, AlpineMain.labels[labelIds[i]], AlpineMain.disabledFont, 3);
            }
            list.addChild(widget, 100);
        }
        return list;
    }
    
    /**
     * Every list gets 5-pixel insets and the ledFrame style. Callers such as createNameEntryScreen
     * may replace the style afterwards.
     */
    private static ScrollList createList() {
        final ScrollList list;
        (list = new ScrollList(-1, -1, true, true)).setTheme(new Insets(5, 5, 5, 5));
        list.setStyle(AlpineMain.ledFrame);
        return list;
    }
    
    /**
     * A single text label inside a scrolling list under a titled screen. Callers set the soft
     * keys.
     */
    private SoftKeyScreen createInfoScreen(final String title, final String text) {
        final SoftKeyScreen titledScreen = this.createTitledScreen(title);
        final ScrollList list;
        (list = createList()).addChild(new Label(-1, -1, text, AlpineMain.normalFont, 3), 100);
        titledScreen.addChild(list, 1);
        return titledScreen;
    }
    
    /**
     * Draws a speech-bubble box with the given lines and scroll arrows.
     *
     * @return the index of the first visible line
     */
    public static int drawScrollList(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] lines, int firstLine, final Font font, final boolean tailLeft, final int highlighted) {
        final int right = x + width;
        final int bottom = y + height;
        int top = y;
        boolean scrollable = false;
        // Two thirds of a line is kept free for padding. Example: height 60 and font height 12
        // give 60 - 8 = 52 pixels of text and 4 visible lines.
        final int textHeight = bottom - top - (font.getHeight() << 1) / 3;
        final int visibleLines = textHeight / font.getHeight();
        if (visibleLines < lines.length) {
            scrollable = true;
        }
        else {
            // everything fits: shrink the box to the text and anchor it at the bottom
            firstLine = 0;
            // Example: 2 lines, height 60 and font height 12 move top down by 60 - 36 = 24, which
            // leaves a 36-pixel box resting on the same bottom edge.
            top += height - font.getHeight() * (lines.length + 1);
        }
        graphics.setColor(15658734);
        graphics.fillRect(x + 1, top + 1, right - x - 2, bottom - top - 2);
        // The tail sits 8 pixels from the box corner, or 30 pixels on screens narrower than 176.
        int tailInset = 8;
        if (Context.screenWidth < 176) {
            tailInset = 30;
        }
        // Fills the tail below the bottom edge, on the left or mirrored on the right, before the
        // outline is drawn over it.
        if (tailLeft) {
            graphics.fillRect(x + 2 + tailInset, bottom - 1, 7, 3);
            graphics.fillRect(x + 2 + tailInset, bottom + 2, 5, 2);
        }
        else {
            graphics.fillRect(right - 2 - tailInset - 7, bottom - 1, 7, 3);
            graphics.fillRect(right - 2 - tailInset - 5, bottom + 2, 5, 2);
        }
        // Draws the outline, with each corner cut by one diagonal pixel.
        graphics.setColor(0);
        graphics.fillRect(x + 2, top, right - x - 4, 1);
        graphics.fillRect(x + 1, top + 1, 1, 1);
        graphics.fillRect(right - 2, top + 1, 1, 1);
        graphics.fillRect(x, top + 2, 1, bottom - top - 4);
        graphics.fillRect(right - 1, top + 2, 1, bottom - top - 4);
        graphics.fillRect(x + 1, bottom - 2, 1, 1);
        graphics.fillRect(right - 2, bottom - 2, 1, 1);
        // Draws the tail outline. The bottom edge is drawn as the segment beside the tail, leaving
        // a gap where the tail joins the box.
        if (tailLeft) {
            graphics.fillRect(x + 2, bottom - 1, tailInset, 1);
            graphics.fillRect(x + 2 + tailInset, bottom, 1, 3);
            graphics.fillRect(x + 1 + tailInset, bottom + 3, 1, 1);
            graphics.fillRect(x + tailInset, bottom + 4, 5, 1);
            graphics.fillRect(x + 5 + tailInset, bottom + 3, 2, 1);
            graphics.fillRect(x + 7 + tailInset, bottom + 2, 1, 1);
            graphics.fillRect(x + 8 + tailInset, bottom, 1, 2);
            graphics.fillRect(x + 9 + tailInset, bottom - 1, right - x - 11 - tailInset, 1);
        }
        else {
            graphics.fillRect(right - 2 - tailInset, bottom - 1, tailInset, 1);
            graphics.fillRect(right - 2 - tailInset - 1, bottom, 1, 3);
            graphics.fillRect(right - 1 - tailInset - 1, bottom + 3, 1, 1);
            graphics.fillRect(right - tailInset - 5, bottom + 4, 5, 1);
            graphics.fillRect(right - 5 - tailInset - 2, bottom + 3, 2, 1);
            graphics.fillRect(right - 7 - tailInset - 1, bottom + 2, 1, 1);
            graphics.fillRect(right - 8 - tailInset - 1, bottom, 1, 2);
            graphics.fillRect(x + 2, bottom - 1, right - x - 11 - tailInset, 1);
        }
        // drawLines returns the index of the first line it actually drew. That index, not
        // firstLine, is used for the highlight position and the arrows.
        final int firstVisible = TextUtil.drawLines(graphics, font, lines, firstLine, x, top + font.getHeight() / 2, right - x, textHeight, Graphics.TOP | Graphics.HCENTER, 0);
        if (highlighted >= 0) {
            // The clip limits the highlight to the visible text rows, so a highlighted line that
            // has scrolled out is not drawn. Example: highlighted 5, firstVisible 3 and font
            // height 12 place the line at top + 6 + 24.
            graphics.setClip(x, top + font.getHeight() / 2, right - x, visibleLines * font.getHeight());
            final int lineY = top + font.getHeight() / 2 + (highlighted - firstVisible) * font.getHeight();
            final int centerX = x + (right - x) / 2;
            AlpineMain.highlightFont.drawString(graphics, lines[highlighted], centerX, lineY, Graphics.TOP | Graphics.HCENTER, 0);
        }
        graphics.setClip(0, 0, width, height);
        // The arrows sit in a 6-pixel column 9 pixels from the right edge. The up arrow shows when
        // firstVisible is above 0. The down arrow shows while lines remain below. Example: 10
        // lines with 4 visible show it while firstVisible is below 6.
        if (scrollable) {
            final int downTipY = bottom - 3;
            final int upTipY = top + 2;
            final int arrowLeft = right - 9;
            final int arrowRight = arrowLeft + 6;
            graphics.setColor(16711680);
            graphics.setClip(x, y, width, height);
            if (firstVisible != 0) {
                graphics.drawLine(arrowLeft + 3, upTipY, arrowLeft, upTipY + 3);
                graphics.drawLine(arrowLeft, upTipY + 3, arrowRight, upTipY + 3);
                graphics.drawLine(arrowLeft + 3, upTipY, arrowRight, upTipY + 3);
                graphics.fillRect(arrowLeft + 2, upTipY + 1, 3, 2);
            }
            if (firstVisible < lines.length - visibleLines) {
                graphics.drawLine(arrowLeft + 3, downTipY, arrowLeft, downTipY - 3);
                graphics.drawLine(arrowLeft, downTipY - 3, arrowRight, downTipY - 3);
                graphics.drawLine(arrowLeft + 3, downTipY, arrowRight, downTipY - 3);
                graphics.fillRect(arrowLeft + 2, downTipY - 2, 3, 2);
            }
        }
        return firstVisible;
    }
    
    /**
     * Plays soundId once, and only when sound is enabled. loopCount is not used.
     */
    public static final void playFx(final int soundId, final int loopCount) {
        if (GameProgress.getInstance().soundEnabled) {
            SoundPlayer.playSound(soundId, 1);
        }
    }
    
    /**
     * Maps a single race or kind-4 id to its name label. Cup ids 2012 to 2015 and unknown ids
     * return null.
     */
    public static final String getRaceName(final int id) {
        switch (id) {
            case 206: {
                return AlpineMain.labels[135];
            }
            case 209: {
                return AlpineMain.labels[136];
            }
            case 207: {
                return AlpineMain.labels[138];
            }
            case 2010: {
                return AlpineMain.labels[139];
            }
            case 208: {
                return AlpineMain.labels[141];
            }
            case 2011: {
                return AlpineMain.labels[142];
            }
            case 2016: {
                return AlpineMain.labels[55];
            }
            case 2017: {
                return AlpineMain.labels[56];
            }
            case 2018: {
                return AlpineMain.labels[144];
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Each single-race pair shares a category label with the cup of the same rank. 2015 has its
     * own label, and ids such as 2016 to 2018 return null.
     */
    public static final String getCategoryLabel(final int id) {
        switch (id) {
            case 206:
            case 209:
            case 2012: {
                return AlpineMain.labels[134];
            }
            case 207:
            case 2010:
            case 2013: {
                return AlpineMain.labels[137];
            }
            case 208:
            case 2011:
            case 2014: {
                return AlpineMain.labels[140];
            }
            case 2015: {
                return AlpineMain.labels[143];
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Maps a race id to its track name string. Cup ids return null, because onActivated expands a
     * cup into race ids before a race starts.
     */
    public static final String getTrackId(final int id) {
        switch (id) {
            case 206: {
                return "mike_easy";
            }
            case 209: {
                return "mike_sl_easy";
            }
            case 207: {
                return "mike_medium";
            }
            case 2010: {
                return "mike_sl_medium";
            }
            case 208: {
                return "mike_hard";
            }
            case 2011: {
                return "mike_sl_hard";
            }
            case 2016: {
                return "fun";
            }
            case 2017: {
                return "fun2";
            }
            case 2018: {
                return "lauberhorn07";
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Unlike the other lookups, an unknown id returns labels[134] rather than null, so the results
     * header never gets a null title.
     */
    public static final String getDisplayName(final int id) {
        switch (id) {
            case 206:
            case 209: {
                return AlpineMain.labels[134];
            }
            case 207:
            case 2010: {
                return AlpineMain.labels[137];
            }
            case 208:
            case 2011: {
                return AlpineMain.labels[140];
            }
            case 2018: {
                return AlpineMain.labels[133];
            }
            default: {
                return AlpineMain.labels[134];
            }
        }
    }
    
    /**
     * Returns 1 for the second race of each difficulty pair and 0 for every other id.
     */
    public static final int isSlopeTrack(final int id) {
        switch (id) {
            case 209:
            case 2010:
            case 2011: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Maps an id to its index in the high-score tables, 0 to 10. Ids with no case, such as 2016
     * and 2017, share slot 0 with 206.
     */
    public static final int getTrackSlot(final int id) {
        switch (id) {
            case 206: {
                return 0;
            }
            case 209: {
                return 1;
            }
            case 207: {
                return 2;
            }
            case 2010: {
                return 3;
            }
            case 208: {
                return 4;
            }
            case 2011: {
                return 5;
            }
            case 2012: {
                return 6;
            }
            case 2013: {
                return 7;
            }
            case 2014: {
                return 8;
            }
            case 2015: {
                return 9;
            }
            case 2018: {
                return 10;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final void onActivated(final Widget widget) {
        // Stored before the switch, so that forms built by the default branch can read the id of
        // the row that opened them.
        this.selectedItem = widget.getPosX();
        int[] races = null;
        switch (widget.getPosY()) {
            case -1: {
                // Disabled rows and rows without routing have posY -1 and do nothing.
                return;
            }
            case 25: {
                this.startRace(this.playerCount, new int[] { this.selectedItem }, -1);
                return;
            }
            case 29: {
                // restart the paused race before resuming it below
                this.pendingRace.setControlScheme(GameProgress.getInstance().controlScheme);
                this.pendingRace.restartTrack();
                break;
            }
            case 30: {
                break;
            }
            case 49: {
                // Expands a cup id into the race ids it runs, and passes the cup id on to the
                // session. An id with no case here leaves races null.
                switch (this.selectedItem) {
                    case 2012: {
                        races = new int[] { 206, 209 };
                        break;
                    }
                    case 2013: {
                        races = new int[] { 207, 2010 };
                        break;
                    }
                    case 2014: {
                        races = new int[] { 208, 2011 };
                        break;
                    }
                    case 2015: {
                        races = new int[] { 206, 209, 207, 2010, 208, 2011 };
                        break;
                    }
                }
                this.startRace(this.playerCount, races, this.selectedItem);
                return;
            }
            default: {
                // Any other posY is treated as a form id and opened through createScreen's cases.
                FormScreen.switchTo(widget.getPosY(), 0);
                return;
            }
        }
        // Only forms 29 and 30 reach this point. Those rows appear only while pendingRace is set,
        // so it is non-null here. The current control scheme is applied before the race is shown
        // again.
        this.pendingRace.setControlScheme(GameProgress.getInstance().controlScheme);
        this.context.showRace(this.pendingRace);
        this.pendingRace = null;
        FormScreen.current = null;
    }
    
    public final void onChanged(final Widget widget) {
        final GameProgress progress = GameProgress.getInstance();
        // posX identifies the option row and posY carries its new value. Nothing is saved here,
        // because form 16 saves when the options are left.
        switch (widget.getPosX()) {
            case 200: {
                progress.soundEnabled = (widget.getPosY() != 0);
                // Turning sound off stops anything that is playing. Turning it on plays nothing
                // until the next sound is requested.
                if (!progress.soundEnabled) {
                    SoundPlayer.stopAll();
                    return;
                }
                break;
            }
            case 201: {
                // The volume is applied here and again in startRace.
                progress.volume = widget.getPosY();
                SoundPlayer.setVolume(progress.volume);
                return;
            }
            case 202: {
                progress.vibrationEnabled = (widget.getPosY() != 0);
                break;
            }
        }
    }
}
