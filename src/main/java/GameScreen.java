import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game canvas. It contains the game thread, the main render loop and the
 * game logic.
 */
final class GameScreen extends GameCanvas implements Runnable {

    //**************** MAIN DEFINES ********************/
    // Declare a random number generator. This comes useful sometimes.
    static Random random = new Random(); //random number generator
    /**
     * Shortest time in ms one loop pass may take. Motion is counted per frame, so the difficulty
     * values 35, 25 and 15 change the speed of the whole game. The default matches Medium.
     */
    int frameDelay = 25;
    // This is the camera position
    int cameraX, scrollZ, cameraY;
    /**
     * M3G cameras look down -Z. A yaw of -180 about Y turns the view to +Z, which is why
     * everything ahead has a larger Z than scrollZ.
     */
    float cameraYaw = 0; //player's viewport camera yaw
    // The variable that controls the running state
    boolean running = true;
    /**
     * resume back-dates startTime by elapsedTime, so world animation time skips the paused span.
     */
    long startTime = 0, elapsedTime = 0;
    // This is the instance of the MIDlet
    CosmicGirl3D midlet;
    // Some more private global variables which are typical on the M3G initialization
    // and setup process.
    Graphics3D graphics3D;
    World world;
    Camera camera;
    Background background = null;
    // Thread for the application run loop.
    Thread gameThread = null;
    // Aux variables to control application state
    int STATE_MENU = 1;
    /**
     * STATE_PLAYING is ordinary play. STATE_GAME_OVER follows the player's crash and runs the spin
     * and the game-over text. STATE_EXIT_DIALOG shows the exit dialog opened by a soft key. run()
     * dispatches on these values, so they must stay distinct.
     */
    int STATE_PLAYING = 3;
    int STATE_GAME_OVER = 5; //when -player has been hit-
    int STATE_OPTIONS = 6;
    int STATE_KEYS = 7;
    int STATE_WIN = 8;
    int STATE_LEVEL_INTRO = 9;
    int STATE_LOADING = 10;
    int STATE_EXIT_DIALOG = 11;
    //************************* AUXILIAR MIDP GAME VARS *********************************
    Font smallFont;
    Font largeFont;
    Font titleFont;
    /**
     * Indexes every text array, so each array must keep six entries in the order EN, IT, DE, ES,
     * PT, FR.
     */
    int selectedLanguage;
    int exitConfirmIndex = 0;
    int blinkCounter = 0;
    //EN == 0; IT == 1; DE == 2; ES == 3; PT == 4; FR == 5;
    //------- MENU ITEMS' -------
    String[] mainMenuTexts = {"New Game", "Nuova Partita", "Neues Spiel", "Nueva partida", "Novo jogo", "Nouveau jeu"};
    String[] optionsTexts = {"Options", "Opzioni", "Optionen", "Opciones", "Opções", "Options"};
    String[] infoTexts = {"Info", "Info", "Info", "Información", "Informação", "Infos"};
    String[] levelTexts = {"Level ", "Livello ", "Level ", "Nivel ", "Nivel ", "Niveau "};
    String[] yesTexts = {"Yes", "Si", "Ja", "Yes", "Sim", "Oui"};
    String[] noTexts = {"No", "No", "Nein", "No", "Não", "Non"};
    String[] exitTexts = {"Exit", "Esci", "Beenden", "Salir", "Sair", "Quitter"};
    String[] difficultyLowTexts = {"Difficulty: Low", "Difficoltà: Bassa", "Schwierigkeit: Low", "Dificultad: Fácil", "Dificuldade: Fácil", "Difficulté: Facile"};
    String[] difficultyMediumTexts = {"Difficulty: Medium", "Difficoltà: Media", "Schwierigkeit: Medium", "Dificultad: Media", "Dificuldade: Médio", "Difficulté: Moyen"};
    String[] difficultyHighTexts = {"Difficulty: High", "Difficoltà: Alta", "Schwierigkeit: High", "Dificultad: Difícil", "Dificuldade: Difícil", "Difficulté: Difficile"};
    /**
     * The options menu overwrites these label arrays. Their starting texts must match
     * difficultyIndex 1, vibrationIndex 0 and musicIndex 1.
     */
    String[] difficultyLabels = {"Difficulty: Medium", "Difficoltà: Media", "Schwierigkeit: Medium", "Dificultad: Media", "Dificuldade: Médio", "Difficulté: Moyen"};
    String[] vibrationOffTexts = {"Vibration: Off", "Vibrazione: No", "Vibration: Aus", "Vibración: Desact.", "Vibração: OFF", "Vibreur désactivé"};
    String[] vibrationOnTexts = {"Vibration: On", "Vibrazione: Si", "Vibration: Ein", "Vibración: Act.", "Vibração: ON", "Vibreur activé"};
    String[] vibrationLabels = {"Vibration: On", "Vibrazione: Si", "Vibration: Ein", "Vibración: Act.", "Vibração: ON", "Vibreur activé"};
    String[] musicOffTexts = {"Music Volume: 0", "Volume Musica: 0", "Musikvolumen: 0", "Volumen de la música: 0", "Volume da música: 0", "Volume de musique: 0"};
    String[] musicLevel1Texts = {"Music Volume: 1", "Volume Musica: 1", "Musikvolumen: 1", "Volumen de la música: 1", "Volume da música: 1", "Volume de musique: 1"};
    String[] musicLevel2Texts = {"Music Volume: 2", "Volume Musica: 2", "Musikvolumen: 2", "Volumen de la música: 2", "Volume da música: 2", "Volume de musique: 2"};
    String[] musicLevel3Texts = {"Music Volume: 3", "Volume Musica: 3", "Musikvolumen: 3", "Volumen de la música: 3", "Volume da música: 3", "Volume de musique: 3"};
    String[] musicLabels = {"Music Volume: 1", "Volume Musica: 1", "Musikvolumen: 1", "Volumen de la música: 1", "Volume da música: 1", "Volume de musique: 1"};
    String[] languageTexts = {"Language: English", "Lingua: Italiano", "Sprache: Deutsch", "Idioma: Español", "Idioma: Português", "Langue: Français"};
    String[] backTexts = {"Back", "Indietro", "Zurück", "Atrás", "Atrás", "Précédent"};
    String[] keysTexts = {"Keys", "Tasti", "Tasten", "Teclas", "Teclas", "Touches"};
    String[] upKeyTexts = {"2 - Up", "2 - Su", "2 - Oben", "2 - Arriba", "2 - Cima", "2 - Haut"};
    String[] downKeyTexts = {"8 - Down", "8 - Giù", "8 - Unten", "8 - Abajo", "8 - Baixo", "8 - Bas"};
    String[] leftKeyTexts = {"4 - Left", "4 - Sinistra", "4 - Link", "4 - Izquierda", "4 - Esquerda", "4 - Gauche"};
    String[] rightKeyTexts = {"6 - Right", "6 - Destra", "6 - Recht", "6 - Derecha", "6 - Direita", "6 - Droite"};
    String[] fireKeyTexts = {"5 - Fire", "5 - Fuoco", "5 - Feuer", "5 - Disparar", "5 - Disparar", "5 - Feu"};
    String[] congratulationsTexts = {"Congratulations", "Congratulazioni", "Glückwünsche", "Felicitaciones", "Parabéns", "Félicitations"};
    String[] winMessageTexts = {"You have completed the game", "Tu hai completato il gioco", "Sie haben das Spiel beendet", "Usted ha terminado el juego", "Jogo concluído", "Jeu terminé"};
    String[] gameOverTexts = {"GAME OVER", "FINE PARTITA", "SPIELEENDE", "FIN DE PARTIDA", "FIN DO JOGO", "PARTIE TERMINEE"};
    // Variables for double buffering
    Image screenBuffer;
    /**
     * drawHud reads its width and height with no null check, so the "/l" image must load.
     */
    Image hudIcon;
    int screenWidth, screenHeight;
    float screenWidthF, screenHeightF;
    InputStream musicStream;
    Player musicPlayer;
    // The track playMusic last loaded, and the one that pause() stopped for resume() to play again.
    String musicName;
    String pausedMusic;
    int scrollSpeed = 4;
    /**
     * moveStep is fixed at 16 when the object is built; later changes to scrollSpeed do not reach
     * it. It is the per-frame Z step of the bullet and the enemy shots.
     */
    int moveStep = scrollSpeed * 4;
    // Current level index.
    int level;
    // Distance to travel in each level before the boss appears.
    int[] levelDurations = {
        4000, 4000, 4000, 6000, 6000, 6000,
        8000, 8000, 8000, 10000, 10000, 10000
    };
    // Declare the game objects.
    Mesh groundMesh;
    Appearance groundAppearance;
    Appearance backdropAppearance;
    Mesh backdropMesh;
    // general menu selection variable
    int menuSelection = 1;
    // menu selection specifically meant for options
    int optionsSelection = 1;
    int difficultyIndex = 1; //0 == LOW
    int vibrationIndex = 0; // 0 == ON ; 1 == OFF
    int musicIndex = 1; // 0 == OFF ; 1..3 == volume level
    /**
     * These defaults equal the Medium branch of updateOptionsMenu. Lives and the extra-life
     * interval take effect at the next resetGame.
     */
    int startLives = 4;
    int extraLifeInterval = 1500;
    int nextLifeScore;
    /**
     * Each boss piece is spawned with bossLivesBase + level lives.
     */
    int bossLivesBase = 4;
    int musicVolume = 30;
    boolean vibrationEnabled = true;
    boolean musicEnabled = true;
    int winTimer = 0;
    // =============================== FRAME ANIMATION ===========================================
    // These contain the index values of the first frame within each sprite animation.
    int animStand = 0;
    /**
     * Each start must equal the index of the first entry of its block in frameToAppearance. Blocks
     * are 5 entries for still images, 15 for the car, crash and slot A cycles, and 20 for the hit
     * cycle, giving 0, 5, ..., 95, 115, 130, 145, 150, 155, 160. Every block must end with at
     * least one -1, which updateSprite relies on. Appearance numbers in the table must stay below
     * 35, the size of spriteAppearances.
     */
    int animUp = 5;
    int animDown = 10;
    int animLeft = 15;
    int animRight = 20;
    int animBullet = 25;
    int animEnemy = 30;
    int animCarA = 35;
    int animCarB = 50;
    int animCarC = 65;
    int animCarD = 80;
    int animHit = 95;
    int animCrash = 115;
    int animSlotA = 130;
    int animSlotB = 145;
    int animShot = 150;
    int animSlotC = 155;
    int animSlotD = 160;
    // Contains the frame numbers for car animations
    int[] enemyFrames = {animCarA, animCarB, animCarC, animCarD};
    // Image numbers of the level sprite textures, 17 per level set.
    int[] spriteSequence = {
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 46,
        44, 34, 35, 36, 37, 38, 39, 24, 25, 26, 27, 28, 29, 45, 45, 45,
        43, 33, 34, 35, 36, 37, 38, 39, 24, 25, 26, 27, 28, 29, 40, 41, 42};
    // Holds the appearance index for each sprite frame; -1 marks the end of an animation.
    int[] frameToAppearance = {
        // Player stand - looking forward.
        0, -1, -1, -1, -1,
        // Look up / look down
        2, -1, -1, -1, -1,
        1, -1, -1, -1, -1,
        // Look left / look right.
        3, -1, -1, -1, -1,
        4, -1, -1, -1, -1,
        // Player bullet.
        5, -1, -1, -1, -1,
        // Enemy sprites 4 and 5.
        17, -1, -1, -1, -1,
        // Car animations A to D.
        18, 18, 18, 19, 19, 19, 20, 20, 20, 19, 19, 19, -1, -1, -1,
        21, 21, 21, 22, 22, 22, 23, 23, 23, 22, 22, 22, -1, -1, -1,
        24, 24, 24, 25, 25, 25, 26, 26, 26, 24, 24, 24, -1, -1, -1,
        27, 27, 27, 28, 28, 28, 29, 29, 29, 28, 28, 28, -1, -1, -1,
        // Hit animation.
        10, 10, 10, 11, 11, 11, 12, 12, 12, 13, 13, 13, 14, 14, 14, -1, -1, -1, -1, -1,
        // Player crash.
        6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, -1, -1, -1,
        // Boss slot A.
        30, 30, 30, 31, 31, 31, 32, 32, 32, 31, 31, 31, -1, -1, -1,
        // Boss slot B.
        16, -1, -1, -1, -1,
        // Enemy shot.
        15, -1, -1, -1, -1,
        // Boss slots C and D.
        33, -1, -1, -1, -1,
        34, -1, -1, -1, -1
    };
    float moveSpeed = 2.0f;
    // Player movement limits.
    int minY = 10 - (int) moveSpeed, maxY = 10 + (int) (moveSpeed * 20);
    /**
     * With moveSpeed 2, minY is 8, maxY 50 and both side limits 18. They are computed once here
     * and do not follow later changes to moveSpeed.
     */
    int leftLimit = (int) (moveSpeed * 9), rightLimit = (int) (moveSpeed * 9);
    // Action keys.
    boolean keyHeld;
    /**
     * The sentinel lies outside the Canvas game-action codes and 0, so a soft key never matches
     * UP, DOWN, LEFT, RIGHT or FIRE.
     */
    int keyAction, softKeyAction = -12345;
    int rotateAngle = 0;
    // Keeps the current track segment number.
    int trackSegment;
    // Velocities and positions of the enemy shots.
    float[] velocityX = new float[2], velocityY = new float[2], shotX = new float[2], shotY = new float[2];
    // When all enemies have gone then the boss is spawned.
    boolean allEnemiesGone, bossSpawned;
    // Distance to travel before the boss spawns, and the current game state.
    int levelDistance, state;
    //canvas center pixel coordinates
    int centerX, centerY;
    //reference to Canvas graphics
    Graphics canvasGraphics;
    // Sprite renderer attributes.
    // Total number of sprites to be rendered. Includes player, enemies and bullet.
    int spriteCount = 10, appearanceCount = 33;
    // Ordered lists of sprite indices and z-positions.
    int[] drawOrder, drawDepth;
    // Array of appearance objects.
    Appearance[] spriteAppearances;
    // Array of mesh objects.
    Mesh[] spriteMeshes;
    // Transparency mode.
    CompositingMode blendMode;
    // Sprite Status Codes:
    int STATUS_FREE = 0;
    /**
     * HIT plays a one-shot animation (hit or crash) and then frees the slot. BLINKING lasts 15
     * frames and returns to ACTIVE while lives remain.
     */
    int STATUS_ACTIVE = 1;
    int STATUS_HIT = 2;
    int STATUS_BLINKING = 3;
    // Current animation start frame of each sprite.
    int[] animFrame = {animCarA, animCarB, animCarC,
        animCarD, animEnemy, animEnemy, animShot, animShot, animStand, animBullet};
    /**
     * Every per-sprite array has spriteCount entries indexed by the same slot: 0 to 3 cars or boss
     * pieces, 4 and 5 enemies or boss pieces, 6 and 7 enemy shots, 8 the player, 9 the player
     * bullet. animFrame above is filled in that order.
     */
    int posXs[], posYs[], posZs[];
    int statuses[];
    int frameOffset[];
    float alphas[];
    int lives[];
    int blinkTimers[];
    /**
     * These slots must match the loops in updateGame, which hard-code 0 to 5 and 6 to 7.
     */
    int playerIndex = 8, bulletIndex = 9;
    // Player's score and its five digit text.
    int score;
    String scoreText = "00000";
    // Controls the current phase of the orbit (0-255).
    int ringPhase = 0;
    // Pre-calculates the coordinates of all steps of one circular, orbit path.
    int[] orbitX, orbitY;
    // Defines the change in Z for each of the 256 positions of the orbit.
    int[] orbitDelta;
    int moveDirection = 0;
    // Define a sine table of values of the sine function to avoid having to calculate them each frame
    int[] sineTable = {
        0, 6, 13, 19, 25, 31, 37, 44, 50, 56, 62, 68, 74, 80, 86,
        92, 98, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152,
        157, 162, 167, 171, 176, 180, 185, 189, 193, 197, 201,
        205, 208, 212, 215, 219, 222, 225, 228, 231, 233, 236,
        238, 240, 242, 244, 246, 247, 249, 250, 251, 252, 253,
        254, 254, 255, 255, 255, 255, 255, 254, 254, 253, 252,
        251, 250, 249, 247, 246, 244, 242, 240, 238, 236, 233,
        231, 228, 225, 222, 219, 215, 212, 208, 205, 201, 197,
        193, 189, 185, 180, 176, 171, 167, 162, 157, 152, 147,
        142, 136, 131, 126, 120, 115, 109, 103, 98, 92, 86, 80,
        74, 68, 62, 56, 50, 44, 37, 31, 25, 19, 13, 6, 0, -6, -13,
        -19, -25, -31, -37, -44, -50, -56, -62, -68, -74, -80,
        -86, -92, -98, -103, -109, -115, -120, -126, -131, -136,
        -142, -147, -152, -157, -162, -167, -171, -176, -180,
        -185, -189, -193, -197, -201, -205, -208, -212, -215,
        -219, -222, -225, -228, -231, -233, -236, -238, -240,
        -242, -244, -246, -247, -249, -250, -251, -252, -253,
        -254, -254, -255, -255, -255, -255, -255, -254, -254,
        -253, -252, -251, -250, -249, -247, -246, -244, -242,
        -240, -238, -236, -233, -231, -228, -225, -222, -219,
        -215, -212, -208, -205, -201, -197, -193, -189, -185,
        -180, -176, -171, -167, -162, -157, -152, -147, -142,
        -136, -131, -126, -120, -115, -109, -103, -98, -92,
        -86, -80, -74, -68, -62, -56, -50, -44, -37, -31,
        -25, -19, -13, -6, 0, 6, 13, 19, 25, 31, 37, 44,
        50, 56, 62, 68, 74, 80, 86, 92, 98, 103, 109, 115,
        120, 126, 131, 136, 142, 147, 152, 157, 162, 167,
        171, 176, 180, 185, 189, 193, 197, 201, 205, 208,
        212, 215, 219, 222, 225, 228, 231, 233, 236, 238,
        240, 242, 244, 246, 247, 249, 250, 251, 252, 253, 254, 254, 255, 255
    };
    // Arrays for defining the data structures of the vertices, texture coordinates, and index attributes:
    short[] vertexPositions = {
        1, 1, 0, 1, -1, 0, -1, 1, 0, -1, -1, 0
    };
    /**
     * Entry i pairs with vertex i of vertexPositions: corners (1,1), (1,-1), (-1,1), (-1,-1) get
     * UVs (1,1), (0,1), (1,0), (0,0).
     */
    short[] texCoords = {
        1, 1, 0, 1, 1, 0, 0, 0
    };
    /**
     * Four strips of three indices make four separate triangles. 2-3-0 and 1-0-3 cover the quad
     * facing +Z, and 0-3-2 and 3-0-1 repeat them with opposite winding. The quad therefore shows
     * from both sides even with back-face culling, which the spinning title quad needs. The
     * lengths must add up to the 12 indices.
     */
    int[] stripIndices = {2, 3, 0, 1, 0, 3, 0, 3, 2, 3, 0, 1};
    int[] stripLengths = {3, 3, 3, 3};
    // Create the Vertex Array objects.
    VertexArray positionArray, texCoordArray;
    // Create a Triangle Strip Array object.
    IndexBuffer stripIndexBuffer;

    /**
     * Game Engine Constructor
     * @param midlet
     */
    GameScreen(CosmicGirl3D midlet) {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated, which
        // drive all input here.
        super(false);
        this.midlet = midlet;
    }

    /**
     * The resume() method creates a new thread for the program, assigns the
     * reference of the Runnable object to the Gamescreen, and then starts the
     * animation.
     */
    final void resume() {
        //allow the drawing
        running = true;
        // Assign a time to the start time from when the game resumed.
        startTime = System.currentTimeMillis() - elapsedTime;
        // Play again the music that pause() stopped.
        if (pausedMusic != null) {
            playMusic(pausedMusic);
            pausedMusic = null;
        }
        // Create a Thread for the animation and assign the current instance of
        // the GameScreen class to the object.
        gameThread = new Thread(this);
        // Start executing the run() method.
        gameThread.start();
    }

    /**
     * pause() allows the game to pause, gives up control of the system
     * resources to the system.
     */
    final void pause() {
        // Stop the game audio, remembering the track for resume().
        pausedMusic = musicPlayer != null ? musicName : null;
        stopMusic();
        // Preserve the elapsed time from when the game last paused.
        elapsedTime = System.currentTimeMillis() - startTime;
        // Set to false to prevent any drawing.
        running = false;
    }

    /**
     * *****************************************************************************
     * initialize() sets up the game engine
     */
    final void initialize() {
        Display.getDisplay(midlet);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenBuffer = Image.createImage(screenWidth, screenHeight);
        Graphics g = screenBuffer.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        repaint();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        // Initialize main state
        elapsedTime = 0;
        // Load hud icon
        hudIcon = loadImage("/l");
        playMusic("mt");
        // Create a Graphics3D and a World.
        graphics3D = Graphics3D.getInstance();
        world = new World();
        camera = new Camera();
        world.addChild(camera);
        // Set screen buffer variables
        screenWidthF = getWidth();
        screenHeightF = getHeight();
        // Set to perspective projection
        camera.setPerspective(60.0f, screenWidthF / screenHeightF, 0.1f, 1000f);
        // Set screen height and centre coordinate (graphic3D related)
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // Create the shared vertex data.
        createVertexData();
        // Create background
        createBackground();
        // Create sprites.
        createSpritePool();
        // Load sprite textures.
        loadSpriteTextures();
        // This sets up the ground plane that is scrolled to simulate movement.
        createGroundMesh();
        //fill the boss orbit tables from the sine table
        initOrbitTables();
        //locale detect system locale for menu option's language behaviour
        //EN == 0; IT == 1; DE == 2; ES == 3; PT == 4; FR == 5;
        detectLocale();
        //go to main menu by default
        state = STATE_MENU;
        // This starts the loop thread, so it comes last, after everything run() reads has been
        // built.
        resume();
    }

    /**
     * this is the midi music loader and generator
     *
     * @param music
     * the music's filename
     */
    final void playMusic(String music) {
        //if music is enabled
        if (musicEnabled) {
            // Does nothing while music is switched off. IOException and MediaException are
            // dropped, so a missing or unplayable file leaves the game silent. A loop count of -1
            // repeats forever, and musicVolume is on VolumeControl's 0 to 100 scale.
            try {
                musicName = music;
                //try to open the requested name
                musicStream = getClass().getResourceAsStream("/" + music);
                //create the player with that stream
                musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
                //realize the player
                musicPlayer.realize();
                //prefetch the player
                musicPlayer.prefetch();
                //prepare the player to loop indefinitely
                musicPlayer.setLoopCount(-1);
                //set music volume
                VolumeControl vCtrl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                //if a valid volume level can be set
                if (vCtrl != null) {
                    //set up the player desired volume
                    vCtrl.setLevel(musicVolume);
                }
                //start playing
                musicPlayer.start();
            } //exception handling
            catch (IOException ex) {
            } catch (MediaException ex) {
            }
        }
    }

    /**
     * Expects musicPlayer to exist; the options menu calls this while the title music player is
     * current.
     */
    final void setMusicVolume(int level) {
        //set music volume
        VolumeControl vCtrl = (VolumeControl) musicPlayer.getControl("VolumeControl");
        //if a valid volume level can be set
        if (vCtrl != null) {
            //set up the player desired volume
            vCtrl.setLevel(level);
        }
    }

    /**
     * stopMusic() stops the current music player
     */
    final void stopMusic() {
        //if music is enabled
        if (musicEnabled) {
            // Acts only while music is enabled. Switching music off in the options only sets the
            // volume to 0, so that player is left running muted.
            try {
                //if a valid musicplayer object exists
                if (musicPlayer != null) {
                    //stop it, unload it from memory, and close it!
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                // Asks the VM to reclaim the released player before the next load.
                System.gc();
            } //ignore any failure while releasing the player
            catch (Exception ex) {
            }
        }
    }

    /**
     * resets game parameters to initialize a new game
     */
    final void resetGame() {
        // The menu's removeBackdrop has just dropped the title quad, so a fresh level backdrop is
        // built before any frame uses backdropMesh.
        createBackdropMesh();
        //restore score
        scoreText = "00000";
        score = 0;
        level = 0;
        //reset lives
        lives[playerIndex] = startLives;
        //first extra life appears
        nextLifeScore = extraLifeInterval;
        //set a new state
        state = STATE_LEVEL_INTRO;
    }

    /**
     * Stops the music, blanks the screen and switches to the loading state.
     */
    final void resetToLoading() {
        // Blanking here and loading in startLevel on the next pass lets run() flush a black frame
        // before the slow texture and music loading.
        stopMusic();
        //blank the screen
        canvasGraphics.setColor(0x000000);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        //go to:
        state = STATE_LOADING;
    }

    /**
     * starts the next level by loading needed resources and getting the render
     * loop ready
     */
    final void startLevel() {
        //MUSIC
        playMusic("m" + (level % 3));
        //set up the level for a new episode
        setupLevel();
    }

    final void setupLevel() {
        // level must be 0 to 11 for the 12 entries of levelDurations. updateGame ends the game
        // before level reaches 12.
        levelDistance = levelDurations[level];
        // This variable holds the current track segment. This is used to position the
        // ground when the camera has moved another 100 pixels forward.
        trackSegment = 0;
        //reset ground
        groundMesh.setTranslation(0, 0, 400);
        // Set the camera's initial position.
        cameraX = 0;
        // The camera starts at Z -40 and the player spawns at the same Z with alpha 0. It then
        // drifts 40 units ahead while fading in.
        scrollZ = -40;
        cameraY = 10;
        cameraYaw = -180.0f;
        // Load the level sprite textures.
        loadLevelTextures();
        // Assign track and and backdrop textures according to the level number we are at.
        setGroundTexture(level % 6);
        // Six ground and backdrop images, "/f0" to "/f5" and "/b0" to "/b5", cycle with the level;
        // level 7 uses 1. Music cycles through three tracks by level % 3.
        setBackdropTexture(level % 6);
        // Set initial sprite positions, animation frames and enable the sprites for rendering.
        for (int i = 0; i < 6; i++) {
            // Sprites 0 to 3 are cars at random heights; 4 and 5 are enemies at height 10.
            // random.nextInt() % 30 keeps the sign, giving X in -29..29. Math.abs is applied after
            // %, so it never sees Integer.MIN_VALUE. For sprite 2, Z is -40 + 600 + 400 + 0..299,
            // which is 960 to 1259.
            if (i >= 4) {
                // Sprites 4 and 5 use the enemy animation
                spawnSprite(i, animEnemy, (random.nextInt() % 30), 10, scrollZ + 600 + i * 200 + Math.abs(random.nextInt() % 300), 1.0f, 1);
            } else {
                // Spawn car in one of four animation frames
                spawnSprite(i, enemyFrames[Math.abs(random.nextInt() % 4)], (random.nextInt() % 30), 10 + Math.abs(random.nextInt() % 30),
                        scrollZ + 600 + i * 200 + Math.abs(random.nextInt() % 300), 1.0f, 1);
            }
        }
        // Draw the backdrop behind the ground.
        backdropAppearance.setLayer(1);
        groundAppearance.setLayer(2);
        // Re-enable the backdrop mesh.
        backdropMesh.setRenderingEnable(true);
        // Make the ground visible again.
        groundMesh.setRenderingEnable(true);
        // No boss has been spawned yet.
        allEnemiesGone = false;
        bossSpawned = false;
        // The player keeps the lives count carried across levels and starts invisible.
        spawnSprite(playerIndex, animStand, 0, 10, -40, 0, lives[playerIndex]);
        //now the game will be ready
        state = STATE_PLAYING;
    }

    /**
     * this method creates an Image object from a certain file name try/catch
     * connected to exception
     *
     * @param fileName
     * @return the image, or null if it could not be loaded
     */
    final Image loadImage(String fileName) {
        // Returns null on any failure. Callers check for null, except where hudIcon is used.
        Image image = null;
        try {
            image = Image.createImage(fileName);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Create the ground mesh and attach the appearance to it
     */
    final void createGroundMesh() {
        // Create the ground transform:
        // First rotate it 90 degrees on the X axis to make it horizontal and then
        // scale it up.
        Transform groundTransform = new Transform();
        // postRotate comes before postScale, so vertices are scaled first. The quad becomes 1000 ×
        // 1000 units and is then laid flat with its Y along Z. The uv scale of 50 repeats the
        // texture 50 times across it, one tile per 20 units.
        groundTransform.postRotate(90, -1, 0, 0);
        groundTransform.postScale(500, 500, 1);
        // Set uv scale
        float uvScale = 50.0f;
        // Create the ground mesh with the 16 bit vertex data
        groundMesh = createMesh(groundTransform, uvScale);
        // Create the ground mesh appearance.
        groundAppearance = new Appearance();

        // Perspective-correct texturing is requested only when the implementation reports it.
        // Otherwise the appearance has no PolygonMode and the defaults apply.
        if (supportsPerspective()) {
            PolygonMode tex_pm = new PolygonMode();
            tex_pm.setPerspectiveCorrectionEnable(true);
            groundAppearance.setPolygonMode(tex_pm);
        }
        world.addChild(groundMesh);
    }

    /**
     * setGroundTexture() overwrites the texture attached to the ground plane
     *
     * @param textureIndex
     */
    final void setGroundTexture(int textureIndex) {
        // Set the ground mesh texture.
        Image tex_image;
        tex_image = loadImage("/f" + textureIndex);
        if (tex_image != null) {
            // Texture2D needs power-of-two image sizes, so each "/f" image must be one. RGB drops
            // any alpha, and FUNC_REPLACE shows texels unlit.
            Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, tex_image));
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            // The first argument filters between mipmap levels (linear); the second picks texels
            // within a level (nearest).
            texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
            groundAppearance.setTexture(0, texture);
        }
        // The appearance is reattached even when the image fails to load. In that case it keeps
        // whatever texture it already had.
        groundMesh.setAppearance(0, groundAppearance);
    }

    /**
     * create backdrop mesh
     */
    final void createBackdropMesh() {
        Transform backTransform = new Transform();
        backTransform.postTranslate(0, 450, 500);
        // For a 240×320 screen, the X scale is 500 × 240 / 160 = 750, so the backdrop spans 1500 ×
        // 1000 units centred 450 up. This translation lives in the generic transform; updateGame's
        // setTranslation adds to it rather than replacing it.
        backTransform.postScale(500 * (screenWidthF / (screenHeightF / 2.0f)), 500, 1);
        // Set uv scale
        float uvScale = 1.0f;
        // Create the backdrop mesh with the 16 bit vertex data
        backdropMesh = createMesh(backTransform, uvScale);
        // Create the backdrop mesh appearance.
        backdropAppearance = new Appearance();
        // Add the mesh to the world.
        world.addChild(backdropMesh);
    }

    /**
     * Sets a new texture on the backdrop mesh based on the level number
     */
    final void setBackdropTexture(int textureIndex) {
        // Set the backdrop mesh texture.
        Image tex_image;
        tex_image = loadImage("/b" + textureIndex);
        if (tex_image != null) {
            Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, tex_image));
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
            backdropAppearance.setTexture(0, texture);
        }
        // The same applies here: a failed load leaves the texture already on the appearance, or
        // none on the first level.
        backdropMesh.setAppearance(0, backdropAppearance);
    }

    /**
     * Create the starting background mesh and attach the appearance to it
     */
    final void createBackground() {
        background = new Background();
        // Clears to black with zero alpha.
        background.setColor(0x00000000);
        // Create the backdrop transform:
        Transform backTransform = new Transform();
        // For a 240×320 screen the quad is 3.75 × 5 units and sits 4 units ahead. A 60 degree view
        // at that distance is about 4.62 units tall, so the quad overfills it.
        backTransform.postScale(screenWidthF / 128.0f, screenHeightF / 128.0f, 1f);
        // Set uv scale
        float uvScale = 1.0f;
        // Create the backdrop mesh with the 16 bit vertex data
        backdropMesh = createMesh(backTransform, uvScale);
        // Create the backdrop mesh appearance.
        backdropAppearance = new Appearance();
        if (supportsPerspective()) {
            PolygonMode tex_pm = new PolygonMode();
            tex_pm.setPerspectiveCorrectionEnable(true);
            backdropAppearance.setPolygonMode(tex_pm);
        }
        setTitleBackdrop();
        world.addChild(backdropMesh);
        world.setBackground(background);
        // Resets the camera to the origin, facing +Z, for the title scene, because play moves and
        // rolls it.
        camera.setOrientation(-180.0f, 0, 1f, 0);
        camera.setTranslation(0, 0, 0);
        world.setActiveCamera(camera);
        backdropMesh.setRenderingEnable(true);
        // The mesh translation composes with the scale set through setTransform, placing the title
        // quad 4 units in front of the camera.
        backdropMesh.setTranslation(0, 0, 4);
    }

    /**
     * remove backdrop mesh before a level backdrop or the title quad replaces it
     */
    final void removeBackdrop() {
        backdropMesh.setRenderingEnable(false);
        world.removeChild(backdropMesh);
        backdropMesh = null;
    }

    /**
     * Sets the initial background mesh
     */
    final void setTitleBackdrop() {
        // Set the backdrop mesh texture.
        Image tex_image;
        tex_image = loadImage("/t");
        if (tex_image != null) {
            Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, tex_image));
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
            backdropAppearance.setTexture(0, texture);
        }
        backdropMesh.setAppearance(0, backdropAppearance);
    }

    /**
     * Displays the main menu and handles its selections.
     */
    final void updateMainMenu() {
        // Adjust this figure based on the number of menu options and the spacing between each one.
        int menuHeight = (smallFont.getHeight() + 2) * 4;
        // The selected row is drawn only while the counter, read before its increment, is 6 to 9.
        // With the wrap at 10 it shows 4 frames out of 10. Only the selected row advances the
        // counter, once per frame.
        int y = centerY - (menuHeight >> 1);
        if (menuSelection == 1) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + mainMenuTexts[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(mainMenuTexts[selectedLanguage], smallFont, 0x000000, 0x00FFFFFF, centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (menuSelection == 2) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + optionsTexts[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + (smallFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(optionsTexts[selectedLanguage], smallFont, 0x000000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        if (menuSelection == 3) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + infoTexts[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + (smallFont.getHeight() + 2) * 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(infoTexts[selectedLanguage], smallFont, 0x000000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 2) * 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (menuSelection == 4) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + exitTexts[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + (smallFont.getHeight() + 2) * 3, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(exitTexts[selectedLanguage], smallFont, 0x000000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 2) * 3, Graphics.TOP | Graphics.HCENTER);
        }
        blinkCounter %= 10;
        // Go to next menu selection.
        if (keyHeld) {
            // Clearing keyAction makes each press act once. keyHeld stays true until release, and
            // only a new press or keyRepeated sets keyAction again.
            if (keyAction == Canvas.UP && menuSelection > 1) {
                // Reset button action.
                keyAction = 0;
                menuSelection--;
            } else if (keyAction == Canvas.DOWN && menuSelection < 4) {
                // Reset button action.
                keyAction = 0;
                menuSelection++;
            } else if (keyAction == Canvas.FIRE && menuSelection == 1) {
                // Reset button action.
                keyAction = 0;
                // Must run before resetGame, which builds the level backdrop into the same field.
                removeBackdrop();
                resetGame();
            } else if (keyAction == Canvas.FIRE && menuSelection == 2) {
                // Reset button action.
                keyAction = 0;
                state = STATE_OPTIONS;
            } else if (keyAction == Canvas.FIRE && menuSelection == 3) {
                // Reset button action.
                keyAction = 0;
                state = STATE_KEYS;
            } else if (keyAction == Canvas.FIRE && menuSelection == 4) {
                // Reset button action.
                keyAction = 0;
                midlet.quit();
            }
        }
    }

    /**
     * 1-difficulty: 2-vibration: 3-music: 4-language: 5-back
     */
    final void updateOptionsMenu() {
        // Adjust this figure based on the number of menu options and the spacing between each one.
        int menuHeight = (smallFont.getHeight() + 2) * 4;
        int y = centerY - (menuHeight >> 1);
        // Draw the background.
        canvasGraphics.setColor(0x000000);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (optionsSelection == 1) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + difficultyLabels[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(difficultyLabels[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (optionsSelection == 2) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + vibrationLabels[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + smallFont.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(vibrationLabels[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + smallFont.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (optionsSelection == 3) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + musicLabels[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + (smallFont.getHeight() + 2) * 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(musicLabels[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 2) * 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (optionsSelection == 4) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + languageTexts[selectedLanguage] + " >", smallFont, 0x000000, 0x00FFFF00, centerX, y + (smallFont.getHeight() + 2) * 3, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(languageTexts[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 2) * 3, Graphics.TOP | Graphics.HCENTER);
        }
        if (optionsSelection == 5) {
            if (blinkCounter++ > 5) {
                drawShadowedText("< " + backTexts[selectedLanguage] + " >", smallFont, 0x000000, 0x0000FFFF, centerX, y + (smallFont.getHeight() + 2) * 4, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawShadowedText(backTexts[selectedLanguage], smallFont, 0x00007F7F, 0x0000FFFF, centerX, y + (smallFont.getHeight() + 2) * 4, Graphics.TOP | Graphics.HCENTER);
        }
        blinkCounter %= 10;
        // Go to next menu selection.
        if (keyHeld) {
            if (keyAction == Canvas.UP && optionsSelection > 1) {
                // Reset button action.
                keyAction = 0;
                optionsSelection--;
            } else if (keyAction == Canvas.DOWN && optionsSelection < 5) {
                // Reset button action.
                keyAction = 0;
                optionsSelection++;
            } else if (keyAction == Canvas.FIRE && optionsSelection == 1) {
                // frameDelay changes the loop at once; lives and boss strength apply from the next
                // game. For example, Low gives 5 lives, an extra life every 1000 points and 3 +
                // level boss hits, while High gives 3 lives, every 2000 and 5 + level.
                difficultyIndex = (difficultyIndex + 1) % 3;
                if (difficultyIndex == 0) {
                    for (int i = 0; i < 6; i++) {
                        difficultyLabels[i] = difficultyLowTexts[i];
                    }
                    startLives = 5;
                    extraLifeInterval = 1000;
                    bossLivesBase = 3;
                    frameDelay = 35;
                } else if (difficultyIndex == 1) {
                    for (int i = 0; i < 6; i++) {
                        difficultyLabels[i] = difficultyMediumTexts[i];
                    }
                    startLives = 4;
                    extraLifeInterval = 1500;
                    bossLivesBase = 4;
                    frameDelay = 25;
                } else {
                    for (int i = 0; i < 6; i++) {
                        difficultyLabels[i] = difficultyHighTexts[i];
                    }
                    startLives = 3;
                    extraLifeInterval = 2000;
                    bossLivesBase = 5;
                    frameDelay = 15;
                }
                keyAction = 0;
                return;
            } else if (keyAction == Canvas.FIRE && optionsSelection == 2) {
                vibrationIndex = (vibrationIndex + 1) % 2;
                if (vibrationIndex == 0) {
                    for (int i = 0; i < 6; i++) {
                        vibrationLabels[i] = vibrationOnTexts[i];
                    }
                    vibrationEnabled = true;
                } else {
                    for (int i = 0; i < 6; i++) {
                        vibrationLabels[i] = vibrationOffTexts[i];
                    }
                    vibrationEnabled = false;
                }
                keyAction = 0;
                return;
            } else if (keyAction == Canvas.FIRE && optionsSelection == 3) {
                // Volumes 0, 30, 60 and 90 sit on VolumeControl's 0 to 100 scale. Each is applied
                // to the current player before musicEnabled changes.
                musicIndex = (musicIndex + 1) % 4;
                if (musicIndex == 0) {
                    for (int i = 0; i < 6; i++) {
                        musicLabels[i] = musicOffTexts[i];
                    }
                    musicVolume = 0;
                    setMusicVolume(musicVolume);
                    musicEnabled = false;
                } else if (musicIndex == 1) {
                    for (int i = 0; i < 6; i++) {
                        musicLabels[i] = musicLevel1Texts[i];
                    }
                    musicVolume = 30;
                    setMusicVolume(musicVolume);
                    musicEnabled = true;
                } else if (musicIndex == 2) {
                    for (int i = 0; i < 6; i++) {
                        musicLabels[i] = musicLevel2Texts[i];
                    }
                    musicVolume = 60;
                    setMusicVolume(musicVolume);
                    musicEnabled = true;
                } else {
                    for (int i = 0; i < 6; i++) {
                        musicLabels[i] = musicLevel3Texts[i];
                    }
                    musicVolume = 90;
                    setMusicVolume(musicVolume);
                    musicEnabled = true;
                }
                keyAction = 0;
                return;
            } else if (keyAction == Canvas.FIRE && optionsSelection == 4) {
                //EN == 0; IT == 1; DE == 2; ES == 3; PT == 4; FR == 5;
                selectedLanguage = (selectedLanguage + 1) % 6;
                // Reset button action.
                keyAction = 0;
                return;
            } else if (keyAction == Canvas.FIRE && optionsSelection == 5) {
                // Reset button action.
                keyAction = 0;
                state = STATE_MENU;
            }
        }
    }

    final void updateKeysMenu() {
        // Adjust this figure based on the number of menu options and the spacing between each one.
        int menuHeight = (smallFont.getHeight() + 2) * 7;
        int y = centerY - (menuHeight >> 1);
        // Draw the background.
        canvasGraphics.setColor(0x000000);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawShadowedText(keysTexts[selectedLanguage], smallFont, 0x007F7F4F, 0x00FFFF7F, centerX, y - smallFont.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
        drawShadowedText(upKeyTexts[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + 3, Graphics.TOP | Graphics.HCENTER);
        drawShadowedText(downKeyTexts[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + smallFont.getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
        drawShadowedText(leftKeyTexts[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 3) * 2, Graphics.TOP | Graphics.HCENTER);
        drawShadowedText(rightKeyTexts[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 3) * 3, Graphics.TOP | Graphics.HCENTER);
        drawShadowedText(fireKeyTexts[selectedLanguage], smallFont, 0x007F0000, 0x00FFFFFF, centerX, y + (smallFont.getHeight() + 3) * 4, Graphics.TOP | Graphics.HCENTER);
        //COPYRIGHT:
        drawShadowedText("© www.gamestudio.example", smallFont, 0x00007F00, 0x0000FF00, centerX, y + (smallFont.getHeight() + 2) * 6 + 3, Graphics.TOP | Graphics.HCENTER);
        if (keyHeld) {
            if (keyAction == Canvas.FIRE) {
                // Reset button action.
                keyAction = 0;
                state = STATE_MENU;
            }
        }
    }

    final void updateWinScreen() {
        canvasGraphics.setColor(0x004F007F);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawShadowedText(congratulationsTexts[selectedLanguage], titleFont, 0x00FFFFFF, 0x004F007F, centerX, centerY - titleFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        drawShadowedText(winMessageTexts[selectedLanguage], smallFont, 0x00FFFF00, 0x00FF0000, centerX, centerY + smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        // winTimer++ == 300 is true on the 301st frame, about 7.5 s at 25 ms per frame. keyAction
        // is read without keyHeld.
        if (winTimer++ == 300 || keyAction == Canvas.FIRE) {
            winTimer = 0;
            keyAction = 0;
            state = STATE_MENU;
            // Hides the level scene, then rebuilds the title quad and camera before the menu draws
            // again.
            removeBackdrop();
            groundMesh.setRenderingEnable(false);
            for (int i = 0; i < spriteCount; i++) {
                spriteMeshes[i].setRenderingEnable(false);
            }
            playMusic("mt");
            createBackground();
        }
    }

    /**
     * This is the custom locale for the system's default's language
     */
    final void detectLocale() {
        // Get the system property regarding the locale of the MIDlet.
        String localeValue = System.getProperty("microedition.locale");
        // The locale may be unavailable; fall back to English.
        if (localeValue == null) {
            selectedLanguage = 0;
            return;
        }
        // Find the separator between language and country.
        int localeValueIndex = localeValue.indexOf('-');
        // If the locale value also provides info about the country then remove it.
        // We only need to know the language code.
        if (localeValueIndex != -1) {
            // The locale is a language code, optionally followed by "-" and a country; for example
            // "pt-BR" becomes "pt".
            localeValue = localeValue.substring(0, localeValueIndex);
        }
        // English...
        if (localeValue.compareTo("en") == 0) {
            selectedLanguage = 0;
        } // Italian...
        else if (localeValue.compareTo("it") == 0) {
            selectedLanguage = 1;
        } // German...
        else if (localeValue.compareTo("de") == 0) {
            selectedLanguage = 2;
        } // Spanish...
        else if (localeValue.compareTo("es") == 0) {
            selectedLanguage = 3;
        } // Portuguese...
        else if (localeValue.compareTo("pt") == 0) {
            selectedLanguage = 4;
        } // French...
        else if (localeValue.compareTo("fr") == 0) {
            selectedLanguage = 5;
        }
        // Default language is English
        else {
            // Any other language, including codes written in another letter case, falls back to
            // English.
            selectedLanguage = 0;
        }
    }

    /**
     * User confirms whether or not to exit the game. This dialog is shown
     * when a soft key is pressed during play.
     */
    final void updateExitDialog() {
        // The width of the exit dialog.
        int dialogWidth = smallFont.stringWidth("xxxx" + exitTexts[selectedLanguage]);
        // Three lines are presented in the dialog.
        int dialogHeight = (smallFont.getHeight() + 2) * 3;
        // The width is the heading plus four "x" widths of margin; the height is three rows.
        int dialogX = centerX - (dialogWidth >> 1);
        int dialogY = centerY - (dialogHeight >> 1);
        // Draw a border around the dialog box.
        canvasGraphics.setColor(0x000000);
        canvasGraphics.drawRect(dialogX, dialogY - 3, dialogWidth, dialogHeight - 1);
        // Fill the box, first with the heading background.
        canvasGraphics.setColor(0x004F007F);
        canvasGraphics.fillRect(dialogX + 1, dialogY + 1 - 3, dialogWidth - 1, (dialogHeight >> 1) - 1 - 3);
        // The message heading.
        drawShadowedText(exitTexts[selectedLanguage], smallFont, 0x00000000, 0x00FFFFFF, centerX, dialogY, Graphics.TOP | Graphics.HCENTER);
        // Then fill it again with white for the body text.
        canvasGraphics.setColor(0x00FFFFFF);
        canvasGraphics.fillRect(dialogX + 1, dialogY + smallFont.getHeight() + 2 - 3, dialogWidth - 1, dialogHeight - 3 - smallFont.getHeight());
        // Body text colour is black for the confirmation options.
        canvasGraphics.setFont(smallFont);
        canvasGraphics.setColor(0x00000000);
        // Show the options: yes or no.
        if (exitConfirmIndex == 0) {
            // Highlight the selection, if it is at index 0.
            if (blinkCounter++ > 3) {
                // The highlighted row shows only while the counter is 4 or 5 of 6, so 2 frames in
                // 6. Row 0 is "No", so the default choice resumes. exitConfirmIndex is not reset,
                // so the last choice stays selected next time.
                canvasGraphics.drawString(noTexts[selectedLanguage], centerX, dialogY + smallFont.getHeight() * 1, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Do not highlight it.
            canvasGraphics.drawString(noTexts[selectedLanguage], centerX, dialogY + smallFont.getHeight() * 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (exitConfirmIndex == 1) {
            // Highlight the selection, if it is at index 1.
            if (blinkCounter++ > 3) {
                canvasGraphics.drawString(yesTexts[selectedLanguage], centerX, dialogY + smallFont.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Do not highlight it.
            canvasGraphics.drawString(yesTexts[selectedLanguage], centerX, dialogY + smallFont.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Reset blink counter
        blinkCounter %= 6;
        // Go to next menu selection.
        if (keyHeld) {
            // updateGame is not called while the dialog is open, so choosing No resumes play
            // exactly where it stopped.
            if (keyAction == Canvas.UP && exitConfirmIndex > 0) {
                // Reset button action.
                keyAction = 0;
                exitConfirmIndex--;
            } else if (keyAction == Canvas.DOWN && exitConfirmIndex < 1) {
                // Reset button action.
                keyAction = 0;
                exitConfirmIndex++;
            } else if (keyAction == Canvas.FIRE && exitConfirmIndex == 0) {
                // Reset button action.
                keyAction = 0;
                // resume playing!
                state = STATE_PLAYING;
            } else if (keyAction == Canvas.FIRE && exitConfirmIndex == 1) {
                // Reset button action.
                keyAction = 0;
                // Exit the application.
                midlet.quit();
            }
        }
    }

    /**
     * checks if keys are pressed to move player or fire
     */
    final void handlePlayerInput() {
        //reset player default stand position
        animFrame[playerIndex] = animStand;
        // Resets to the standing frame each pass, so a direction pose shows only while a key is
        // held. Each branch returns after acting, allowing one move per frame.
        frameOffset[playerIndex] = 0;
        //when any key action is being held, then update
        if (keyHeld) {
            //when fire is requested, and a bullet slot is free...
            if (keyAction == Canvas.FIRE) {
                // Only one player bullet exists at a time. FIRE does nothing until updateBullet or
                // a hit frees slot 9.
                if (statuses[bulletIndex] == STATUS_FREE) {
                    spawnSprite(bulletIndex, animBullet, posXs[playerIndex], posYs[playerIndex], posZs[playerIndex], 1.0f, 1);
                    return;
                }
            } //when player presses left
            else if (keyAction == Canvas.LEFT) {
                if (posXs[playerIndex] < cameraX + rightLimit) {
                    // The camera is yawed 180 degrees about Y, so world +X shows on the left of
                    // the screen. LEFT therefore adds to X. Compound assignment narrows the float
                    // sum back to int, so moveSpeed must stay a whole number or steps get
                    // truncated.
                    posXs[playerIndex] += moveSpeed;
                    animFrame[playerIndex] = animRight;
                    return;
                }
            } //when player presses right
            else if (keyAction == Canvas.RIGHT) {
                if (posXs[playerIndex] > cameraX - leftLimit) {
                    // Mirror of LEFT: screen right is world -X.
                    posXs[playerIndex] -= moveSpeed;
                    animFrame[playerIndex] = animLeft;
                    return;
                }
            } //when player wants to move up
            else if (keyAction == Canvas.UP) {
                if (posYs[playerIndex] < maxY) {
                    // UP moves the camera and the player together, so the player holds its place
                    // on screen while the view climbs. With moveSpeed 2, Y runs from minY 8 to
                    // maxY 50.
                    cameraY += moveSpeed;
                    posYs[playerIndex] += moveSpeed;
                    animFrame[playerIndex] = animUp;
                    return;
                }
            } //when player wants to move down
            else if (keyAction == Canvas.DOWN) {
                if (posYs[playerIndex] > minY) {
                    cameraY -= moveSpeed;
                    posYs[playerIndex] -= moveSpeed;
                    animFrame[playerIndex] = animDown;
                    return;
                }
            } else if (keyAction == softKeyAction) {
                // A soft key opens the exit dialog; play stays frozen underneath it.
                state = STATE_EXIT_DIALOG;
            }
        }
    }

    /**
     * key released event
     *
     * @param keyCode
     */
    protected final void keyReleased(int keyCode) {
        //cancel any key-held-status, if any key is released...
        switch (getGameAction(keyCode)) {
            // Releasing any tracked key clears keyHeld, even while another key is still down.
            // keyAction keeps its last value.
            case Canvas.LEFT:
                keyHeld = false;
                break;
            case Canvas.RIGHT:
                keyHeld = false;
                break;
            case Canvas.UP:
                keyHeld = false;
                break;
            case Canvas.DOWN:
                keyHeld = false;
                break;
            case Canvas.FIRE:
                keyHeld = false;
                break;
            default:
                break;
        }
        // Explicitly disable input for handset keys
        if (keyCode == Canvas.KEY_NUM4) {
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyHeld = false;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyHeld = false;
        }
    }

    // key repeated event
    protected final void keyRepeated(int keyCode) {
        //keep the held key action active while the key repeats
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                keyAction = Canvas.LEFT;
                keyHeld = true;
                break;
            case Canvas.RIGHT:
                keyAction = Canvas.RIGHT;
                keyHeld = true;
                break;
            case Canvas.UP:
                keyAction = Canvas.UP;
                keyHeld = true;
                break;
            case Canvas.DOWN:
                keyAction = Canvas.DOWN;
                keyHeld = true;
                break;
            case Canvas.FIRE:
                keyAction = Canvas.FIRE;
                keyHeld = true;
                break;
        }
        // Digit keys are also matched by code, so 2, 4, 6, 8 and 5 work whatever the handset's
        // game-action map is. Where both paths match, they set the same values.
        if (keyCode == Canvas.KEY_NUM4) {
            keyAction = Canvas.LEFT;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyAction = Canvas.RIGHT;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyAction = Canvas.UP;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyAction = Canvas.DOWN;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyAction = Canvas.FIRE;
            keyHeld = true;
        }
    }

    /**
     * key pressed event
     *
     * @param keyCode
     */
    protected final void keyPressed(int keyCode) {
        //detect which action key is pressed
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                keyAction = Canvas.LEFT;
                keyHeld = true;
                break;
            case Canvas.RIGHT:
                keyAction = Canvas.RIGHT;
                keyHeld = true;
                break;
            case Canvas.UP:
                keyAction = Canvas.UP;
                keyHeld = true;
                break;
            case Canvas.DOWN:
                keyAction = Canvas.DOWN;
                keyHeld = true;
                break;
            case Canvas.FIRE:
                keyAction = Canvas.FIRE;
                keyHeld = true;
                break;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            keyAction = Canvas.LEFT;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyAction = Canvas.RIGHT;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyAction = Canvas.UP;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyAction = Canvas.DOWN;
            keyHeld = true;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyAction = Canvas.FIRE;
            keyHeld = true;
        } else if (keyCode == -6 || keyCode == -7) {
            // Left or right soft key.
            keyAction = softKeyAction;
            // Soft-key codes have no Canvas constant, so they are matched by raw value.
            keyHeld = true;
        }
    }

    /**
     * draw outlined text helper method
     *
     * @param textToBeWritten
     * @param textFont
     * @param textColorOutline
     * @param textColor
     * @param posX
     * @param posY
     * @param anchor
     */
    final void drawShadowedText(String textToBeWritten, Font textFont, int textColorOutline, int textColor, int posX, int posY, int anchor) {
        // Eight copies offset by one pixel in every direction form a one-pixel outline, and the
        // text is then drawn on top. The font and textColor stay set on canvasGraphics afterwards.
        canvasGraphics.setFont(textFont);
        canvasGraphics.setColor(textColorOutline);
        canvasGraphics.drawString(textToBeWritten, posX - 1, posY - 1, anchor);
        canvasGraphics.drawString(textToBeWritten, posX - 1, posY, anchor);
        canvasGraphics.drawString(textToBeWritten, posX - 1, posY + 1, anchor);
        canvasGraphics.drawString(textToBeWritten, posX, posY - 1, anchor);
        canvasGraphics.drawString(textToBeWritten, posX, posY + 1, anchor);
        canvasGraphics.drawString(textToBeWritten, posX + 1, posY - 1, anchor);
        canvasGraphics.drawString(textToBeWritten, posX + 1, posY, anchor);
        canvasGraphics.drawString(textToBeWritten, posX + 1, posY + 1, anchor);
        canvasGraphics.setColor(textColor);
        canvasGraphics.drawString(textToBeWritten, posX, posY, anchor);
    }

    /**
     * updateCamera() handles the camera position during play
     */
    final void updateCamera() {
        if (state == STATE_GAME_OVER) {
            //after losing, the camera spins before returning to the menu
            rotateAngle += 20;
            // At 20 degrees per frame the angle reaches 1080, three full turns, after 54 frames.
            // The step must divide 1080 or this equality is never met.
            if (rotateAngle == 1080) {
                keyAction = 0;
                rotateAngle = 0;
                stopMusic();
                removeBackdrop();
                groundMesh.setRenderingEnable(false);
                for (int i = 0; i < spriteCount; i++) {
                    spriteMeshes[i].setRenderingEnable(false);
                }
                playMusic("mt");

                createBackground();
                state = STATE_MENU;
            } else {
                // setOrientation replaces the whole rotation each frame, so only the spin angle is
                // added on top.
                camera.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);
                camera.setTranslation(cameraX, cameraY, scrollZ);
                camera.postRotate(rotateAngle, 0.0f, 0.0f, 1.0f);
            }
        } else {
            // Set the camera orientation and position to view the scene,
            // rolling it with the player's X position.
            camera.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);
            camera.setTranslation(cameraX, cameraY, scrollZ);
            // Rolls the camera by the player's X in degrees, at most 18 either way with the
            // current limits. setOrientation above resets it each frame, so the roll never builds
            // up.
            camera.postRotate(-posXs[playerIndex], 0.0f, 0.0f, 1.0f);
        }
    }

    final void drawHud() {
        //show the level title while the player enters the scene
        if (posZs[playerIndex] < scrollZ + 40) {
            drawShadowedText(levelTexts[selectedLanguage] + (level + 1), largeFont, 0x00000000, 0x0000FFFF, screenWidth >> 1, screenHeight >> 2, Graphics.TOP | Graphics.HCENTER);
            // drawShadowedText left the large font set, and the score below uses the current font.
            canvasGraphics.setFont(smallFont);
        } //show game over after the player has lost
        else if (state == STATE_GAME_OVER) {
            drawShadowedText(gameOverTexts[selectedLanguage], largeFont, 0x00000000, 0x00FFFFFF, screenWidth >> 1, (screenHeight >> 1) - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setFont(smallFont);
        }
        //draw score
        canvasGraphics.setColor(0x000000);
        // A black copy one pixel right and up, then white, gives a drop shadow.
        canvasGraphics.drawString(scoreText, 3, screenHeight - smallFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        canvasGraphics.setColor(0x00FFFFFF);
        canvasGraphics.drawString(scoreText, 2, screenHeight - smallFont.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        //draw one bar per remaining life
        for (int i = 0; i < 5; i++) {
            // One bar per life, up to five, stacked upward 6 pixels apart to the left of the icon.
            // Green rises 127, 159, 191, 223, 255, so the top bar is yellow.
            canvasGraphics.setColor(0x000000);
            if (lives[playerIndex] > i) {
                //outline
                canvasGraphics.fillRect((screenWidth - hudIcon.getWidth() - 12) + 1, (screenHeight - (i + 1) * 6) - 1, 10, 5);
                //bar colour from orange towards yellow
                canvasGraphics.setColor(255, 127 + i * 32, 0);
                canvasGraphics.fillRect(screenWidth - hudIcon.getWidth() - 12, screenHeight - (i + 1) * 6, 10, 5);
            }
        }
        canvasGraphics.drawImage(hudIcon, screenWidth - hudIcon.getWidth(), screenHeight - hudIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    final void render3D() {
        // The flag lets releaseTarget run only after a successful bindTarget, and the finally
        // block releases it even if animate or render throws. World time is ms since startTime,
        // which resume back-dates across pauses.
        boolean bindTargetFlag = false;
        try {
            //Bind the Graphics object. Graphics3D does not support clipping.
            graphics3D.bindTarget(canvasGraphics);
            bindTargetFlag = true;
            //Animate the world with the elapsed time.
            world.animate((int) (System.currentTimeMillis() - startTime));
            //Render the scene using the Graphics3D.render() method.
            graphics3D.render(world);
        } //Finally release the Graphics object by calling the Graphics3D.releaseTarget() method.
        finally {
            if (bindTargetFlag) {
                graphics3D.releaseTarget();
            }
        }
    }

    /**
     * The checkCollision() method takes a pair of sprite indices and then
     * compares their positions with some offsets to help correct the imprecise
     * BV
     *
     * @param firstSpriteIndex
     * @param secondSpriteIndex
     * @param firstInsetX
     * @param firstInsetY
     * @param secondInsetX
     * @param secondInsetY
     * @return true if both sprites are active and overlap
     */
    final boolean checkCollision(int firstSpriteIndex, int secondSpriteIndex, int firstInsetX, int firstInsetY, int secondInsetX, int secondInsetY) {
        // Only ACTIVE sprites collide, so HIT, BLINKING and FREE sprites pass through; this is what
        // keeps the player immune while blinking. The test covers X and Y only, and callers check
        // Z first. Each box spans X from pos - 20 + inset to pos - inset and Y from pos + inset to
        // pos + 20 - inset. For example, the bullet's inset of 6 gives a box 8 units wide. A gap
        // on either axis means no contact.
        if (statuses[firstSpriteIndex] == STATUS_ACTIVE && statuses[secondSpriteIndex] == STATUS_ACTIVE) {
            //1-corner
            int firstMinX = (posXs[firstSpriteIndex] - 20 + firstInsetX);
            //1-corner
            int secondMinX = (posXs[secondSpriteIndex] - 20 + secondInsetX);
            //2-corner
            int firstMaxY = (posYs[firstSpriteIndex] + 20 - firstInsetY);
            //2-corner
            int secondMaxY = (posYs[secondSpriteIndex] + 20 - secondInsetY);
            //x-axis
            if (secondMinX > posXs[firstSpriteIndex] - firstInsetX) {
                return false;
            }
            if (((posXs[secondSpriteIndex] - secondInsetX) < firstMinX)) {
                return false;
            }
            //y-axis
            if (secondMaxY < (posYs[firstSpriteIndex] + firstInsetY)) {
                return false;
            }
            if (((posYs[secondSpriteIndex]) + secondInsetY) > firstMaxY) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * This method moves the bullet sprite towards the z-axis when in the
     * activated state. When the bullet makes it's way to the z position of 256
     * units, then it will be removed and deactivated.
     */
    final void updateBullet() {
        //validate if the bullet is far enough to deactivate and kill it...
        if (posZs[bulletIndex] >= posZs[playerIndex] + 256) {
            // The bullet gains 12 per frame on the player, so it is freed after about 22 frames.
            // The step below still runs on the freeing frame.
            statuses[bulletIndex] = STATUS_FREE;
            spriteMeshes[bulletIndex].setRenderingEnable(false);
        }
        //move the bullet sprite forward
        posZs[bulletIndex] += moveStep;
    }

    //Game objects
    final void updateGame() {
        //Move the backdrop along with the camera:
        backdropMesh.setTranslation(0, 0, 500 + scrollZ);
        // Move forward by incrementing the scrollZ variable.
        scrollZ += scrollSpeed;
        // readjust the ground ahead of the camera, once every 100 scrolled pixels
        if (scrollZ % 100 == 0) {
            // scrollZ starts at -40 and steps by 4, so it lands on 0, 100, 200 and so on once
            // every 25 frames. A different start or step must still land on multiples of 100, or
            // the ground never moves. Each jump puts the ground centre 400 ahead of the camera:
            // 400 at scrollZ 0, 500 at 100. A jump of 100 is exactly five 20-unit texture tiles,
            // so the pattern does not visibly shift.
            groundMesh.setTranslation(0, 0, 400 + 100 * trackSegment);
            trackSegment++;
        }
        //if player hasn't been hit yet, then read the keys...
        if ((statuses[playerIndex] != STATUS_HIT) && posZs[playerIndex] < scrollZ + 40) {
            handlePlayerInput();
        }
        //the context of the motion...
        posZs[playerIndex] += scrollSpeed;
        // While entering, the player gains one extra unit on the camera and 0.025 alpha per frame.
        // After 40 frames it sits 40 units ahead at alpha 1.0 and both stop. drawHud uses the same
        // scrollZ + 40 test to hide the level title.
        if (posZs[playerIndex] < scrollZ + 40) {
            posZs[playerIndex]++;
            alphas[playerIndex] += 0.025f;
        }
        // Check whether all enemies are gone, so the boss can be spawned.
        if (!bossSpawned) {
            // Every sprite from 0 to 5 must be FREE. After the level distance, updateEnemies frees
            // sprites that have passed the camera instead of respawning them.
            allEnemiesGone = true;
            for (int i = 0; i < 6; i++) {
                if (statuses[i] != STATUS_FREE) {
                    allEnemiesGone = false;
                }
            }
            // Once the level distance has been covered and the enemies are gone,
            // spawn the boss.
            if (scrollZ > levelDistance && allEnemiesGone && !bossSpawned) {
                // Boss pieces are placed 30 apart in Z. Sprites 2 and 3 share slot C, and 4 and 5
                // share slot D.
                spawnSprite(0, animSlotA, 0, 30, scrollZ + 500, 1.0f, bossLivesBase + level);
                spawnSprite(1, animSlotB, 0, 30, scrollZ + 500 + 30, 1.0f, bossLivesBase + level);
                spawnSprite(2, animSlotC, 0, 30, scrollZ + 500 + 60, 1.0f, bossLivesBase + level);
                spawnSprite(3, animSlotC, 0, 30, scrollZ + 500 + 90, 1.0f, bossLivesBase + level);
                spawnSprite(4, animSlotD, 0, 30, scrollZ + 500 + 120, 1.0f, bossLivesBase + level);
                spawnSprite(5, animSlotD, 0, 30, scrollZ + 500 + 150, 1.0f, bossLivesBase + level);
                bossSpawned = true;
            }
        }
        // Move the boss or the enemy sprites.
        if (bossSpawned) {
            updateOrbit();
        } else {
            updateEnemies();
        }
        // Update enemy shots.
        updateProjectiles();
        // Only move the bullet (the player's projectile) if it is active.
        if (statuses[bulletIndex] == STATUS_ACTIVE) {
            updateBullet();
        }
        // Check collisions.
        if (bossSpawned) {
            checkBossCollisions();
        } else {
            checkPlayerCollisions();
        }
        // Sort the sprites based on their z-position.
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[i] = i;
            drawDepth[i] = posZs[i];
        }
        sortDrawOrder();
        // Assign drawing layers to the current appearances by depth.
        for (int i = 0; i < spriteCount; i++) {
            // Depths are sorted ascending, so i = 0 is the sprite nearest the camera and gets the
            // highest layer, 13; the farthest gets 4. M3G draws lower layers first, so near
            // sprites are blended over far ones, and all of them land above the ground (2) and the
            // backdrop (1).
            spriteAppearances[frameToAppearance[animFrame[drawOrder[i]] + frameOffset[drawOrder[i]]]].setLayer(3 + spriteCount - i);
        }
        //ENEMY SPRITES (from 0 to 5):
        for (int i = 0; i < 6; i++) {
            if (statuses[i] == STATUS_ACTIVE) {
                updateSprite(i);
            } else if (statuses[i] == STATUS_BLINKING) {
                // Keep blinking while hit.
                blinkTimers[i]++;
                // Even counts show the mesh and odd counts hide it, so the sprite flickers every
                // frame.
                if ((blinkTimers[i] % 2) == 0) {
                    spriteMeshes[i].setRenderingEnable(true);
                } else {
                    spriteMeshes[i].setRenderingEnable(false);
                }
                updateSprite(i);
                // If the sprite still has lives remaining then reactivate it after
                // blinking. Otherwise change it to the hit status or remove it.
                if (lives[i] == 0) {
                    // Only checkBossCollisions puts sprites 0 to 5 into BLINKING. Pieces 0 to 4
                    // start the hit animation i × 3 frames in, so sprite 0 runs the full sequence
                    // and finishes last; its end is taken as the end of the whole boss. Sprite 5
                    // simply disappears.
                    if (i < 5) {
                        statuses[i] = STATUS_HIT;
                        frameOffset[i] = i * 3;
                        animFrame[i] = animHit;
                        blinkTimers[playerIndex] = 0;
                    } else {
                        statuses[i] = STATUS_FREE;
                        spriteMeshes[i].setRenderingEnable(false);
                    }
                } else if (blinkTimers[i] == 16) {
                    // blinkTimers starts at 1 on a hit and rises once per frame, so the piece
                    // returns to ACTIVE after 15 frames.
                    spriteMeshes[i].setRenderingEnable(true);
                    blinkTimers[i] = 0;
                    frameOffset[i] = 0;
                    statuses[i] = STATUS_ACTIVE;
                }
            } // updateSprite() returns true when an animation finishes; hit sprites
            // are then deactivated and hidden.
            else if (statuses[i] == STATUS_HIT) {
                // Fade sprites that have passed the player.
                if (posZs[i] < posZs[playerIndex]) {
                    alphas[i] = 0.5f;
                }
                if (updateSprite(i)) {
                    statuses[i] = STATUS_FREE;
                    spriteMeshes[i].setRenderingEnable(false);
                    if (bossSpawned && i == 0) {
                        addScore(500);
                        backdropMesh.setRenderingEnable(false);
                        // Make the ground invisible while the level changes.
                        groundMesh.setRenderingEnable(false);
                        // Make all sprites invisible.
                        for (int j = 0; j < spriteCount; j++) {
                            spriteMeshes[j].setRenderingEnable(false);
                        }
                        // levelDurations has 12 entries, so level 11 is the last one. Adding
                        // levels means changing this test as well.
                        if (level == 11) {
                            // updateWinScreen reads keyAction without keyHeld. Clearing it here
                            // keeps a FIRE left over from the final shot from skipping the win
                            // screen at once.
                            keyAction = 0;
                            stopMusic();
                            state = STATE_WIN;
                            return;
                        }
                        level++;
                        state = STATE_LEVEL_INTRO;
                    }
                }
            }
        }
        //ENEMY SHOT SPRITES (from 6 to 7):
        for (int i = 6; i < 8; i++) {
            if (statuses[i] == STATUS_ACTIVE) {
                updateSprite(i);
            }
        }
        //PLAYER SPRITE (8):
        if (statuses[playerIndex] == STATUS_ACTIVE) {
            updateSprite(playerIndex);
        } // Test for the player crashing status
        else if (statuses[playerIndex] == STATUS_HIT) {
            // updateSprite returns true if the crash has ended. If that is the case
            // then the player has lost.
            if (updateSprite(playerIndex)) {
                // Reset button action.
                keyAction = 0;
                // The end of the crash animation starts STATE_GAME_OVER, which runs the camera spin
                // and the game-over text before the menu.
                state = STATE_GAME_OVER;
                statuses[playerIndex] = STATUS_FREE;
                spriteMeshes[playerIndex].setRenderingEnable(false);
            }
        } // Player blinking after being hit.
        else if (statuses[playerIndex] == STATUS_BLINKING) {
            // Now make sure the player blinks.
            blinkTimers[playerIndex]++;
            if ((blinkTimers[playerIndex] % 2) == 0) {
                spriteMeshes[playerIndex].setRenderingEnable(true);
            } else {
                spriteMeshes[playerIndex].setRenderingEnable(false);
            }
            // If no lives remain start the crash animation, otherwise make the player
            // active again with the STAND animation after blinking.
            updateSprite(playerIndex);
            // lives counts the hits the player can still take. With 4 lives, the fourth hit leaves
            // 0 and starts the crash here.
            if (lives[playerIndex] == 0) {
                statuses[playerIndex] = STATUS_HIT;
                frameOffset[playerIndex] = 0;
                animFrame[playerIndex] = animCrash;
            } else if (blinkTimers[playerIndex] == 16) {
                // Same 15-frame blink as the enemies; the player comes back standing.
                spriteMeshes[playerIndex].setRenderingEnable(true);
                blinkTimers[playerIndex] = 0;
                frameOffset[playerIndex] = 0;
                animFrame[playerIndex] = animStand;
                statuses[playerIndex] = STATUS_ACTIVE;
            }
        }
        //PLAYER BULLET SPRITE (9):
        if (statuses[bulletIndex] == STATUS_ACTIVE) {
            updateSprite(bulletIndex);
        }
        // Runs last so the camera uses this frame's player position.
        updateCamera();
    }

    /**
     * The launchShot() method fires an enemy shot from the given enemy
     * towards the player.
     *
     * @param enemyIndex
     * @param shotSlot
     * @param shotIndex
     * @param launchDistance
     */
    final void launchShot(int enemyIndex, int shotSlot, int shotIndex, int launchDistance) {
        // Only fire when the enemy is at the launch distance and the shot slot is free.
        if (posZs[enemyIndex] > (scrollZ + launchDistance - 16) && posZs[enemyIndex] < (scrollZ + launchDistance + 16) && statuses[enemyIndex] == STATUS_ACTIVE && statuses[shotIndex] == STATUS_FREE) {
            // Fires only while the enemy is within ±16 of scrollZ + launchDistance, and only into a
            // free shot slot. Callers pass shot sprite 6 and float slot 0.
            animFrame[shotIndex] = animShot;
            frameOffset[shotIndex] = 0;
            alphas[shotIndex] = 1.0f;
            // Shot X and Y are kept as floats in shotX/shotY (slot minus 6) so fractional
            // velocities add up.
            shotX[shotSlot] = posXs[enemyIndex];
            shotY[shotSlot] = posYs[enemyIndex];
            // Start the shot at the enemy's Z position.
            posZs[shotIndex] = posZs[enemyIndex];
            // Calculate the velocities towards the player by dividing the vertical and horizontal space between the player
            // and the enemy by the shot's step.
            velocityX[shotSlot] = (float) (posXs[playerIndex] - posXs[enemyIndex]) / moveStep;
            // The cast makes this float division, so a gap under 16 units still moves the shot.
            // For example, a gap of 8 gives 0.5 per frame.
            velocityY[shotSlot] = (float) (posYs[playerIndex] - posYs[enemyIndex]) / moveStep;
            // Finally activate the shot so it starts moving decreasing its Z position.
            spriteMeshes[shotIndex].setRenderingEnable(true);
            statuses[shotIndex] = STATUS_ACTIVE;
        }
    }

    // This method moves the enemy shots by adjusting their x, y and z positions.
    final void updateProjectiles() {
        for (int i = 6; i < 8; i++) {
            if (statuses[i] == STATUS_ACTIVE) {
                // Shots close on the camera at 16 per frame. The integer copies in posXs and posYs
                // feed rendering and collisions.
                posZs[i] -= moveStep;
                shotX[i - 6] += velocityX[i - 6];
                shotY[i - 6] += velocityY[i - 6];
                posXs[i] = (int) shotX[i - 6];
                posYs[i] = (int) shotY[i - 6];
            }
            // Shots that are far behind the camera are deactivated.
            if (posZs[i] < scrollZ - 100) {
                statuses[i] = STATUS_FREE;
                spriteMeshes[i].setRenderingEnable(false);
            }
        }
    }

    // This method moves the enemy sprites each frame and respawns them ahead
    // once they have passed the camera.
    final void updateEnemies() {
        for (int i = 0; i < 6; i++) {
            // Sprites 4 and 5 move at half speed.
            if (i >= 4) {
                // Relative to the camera, cars close at 8 per frame and sprites 4 and 5 at 6.
                posZs[i] -= (scrollSpeed / 2);
            } else {
                posZs[i] -= scrollSpeed;
            }
            // Sprite 2 starts firing after part of the level.
            if (scrollZ > levelDistance / (2 + level) && i == 2) {
                // Sprite 2 fires once scrollZ passes levelDistance / (2 + level): 2000 on level 0,
                // 6000 / 5 = 1200 on level 3.
                launchShot(2, 0, 6, 400);
            }
            // Reset sprites once our scroll has gotten beyond their position, or
            // free them when the level distance has been covered.
            if (posZs[i] < scrollZ - 100) {
                if (scrollZ > levelDistance) {
                    statuses[i] = STATUS_FREE;
                } else {
                    // Respawns 500 + 100 - 10 × level + 0..299 ahead: 600 to 899 on level 0, 490
                    // to 789 on level 11.
                    posZs[i] = scrollZ + (500 + (100 - (level * 10))) + Math.abs(random.nextInt() % 300);
                    if (i >= 4) {
                        spawnSprite(i, animEnemy, (random.nextInt() % 30), 10, posZs[i], 1.0f, 1);
                    } else {
                        spawnSprite(i, enemyFrames[Math.abs(random.nextInt() % 4)], (random.nextInt() % 30), 10 + Math.abs(random.nextInt() % 30), posZs[i], 1.0f, 1);
                    }
                }
            }
        }
    }

    final void checkPlayerCollisions() {
        //check if player's shot hit any enemy:
        for (int i = 0; i < 6; i++) {
            // The bullet gains 16 per frame and an enemy loses 4 (2 for sprites 4 and 5), closing
            // by at most 20. That is less than the 31 values inside this ±16 window, so a bullet
            // cannot jump past an enemy between frames.
            if (posZs[i] > (posZs[bulletIndex] - 16) && posZs[i] < (posZs[bulletIndex] + 16)) {
                // checkCollision needs both sprites ACTIVE, so a freed bullet's leftover position
                // hits nothing.
                if (checkCollision(bulletIndex, i, 6, 6, 2, 2)) {
                    statuses[i] = STATUS_HIT;
                    // Ordinary enemies have no lives of their own and go straight to HIT.
                    addScore(100);
                    animFrame[i] = animHit;
                    statuses[bulletIndex] = STATUS_FREE;
                    spriteMeshes[bulletIndex].setRenderingEnable(false);
                }
            }
            // This tests for the player getting hit by the i sprite when it is within a +8/-8 range.
            if (posZs[i] > (posZs[playerIndex] - 8) && posZs[i] < (posZs[playerIndex] + 8)) {
                // The player moves +4 and cars -4, closing by 8 per frame inside a 15-value
                // window, so contact is not skipped. A hit costs one life and leaves the player in
                // BLINKING, where checkCollision ignores it until blinking ends.
                if (checkCollision(playerIndex, i, 4, 2, 2, 2)) {
                    statuses[i] = STATUS_HIT;
                    statuses[playerIndex] = STATUS_BLINKING;
                    blinkTimers[playerIndex] = 1;
                    lives[playerIndex]--;
                    if (lives[playerIndex] == -1) {
                        stopMusic();
                        state = STATE_GAME_OVER;
                    }
                    // Fade the enemy that hit the player.
                    alphas[i] = 0.5f;
                    animFrame[i] = animHit;
                    if (vibrationEnabled) {
                        Display.getDisplay(midlet).vibrate(50);
                    }
                }
            }
        }
        //check if any enemy shot collided with the player:
        for (int i = 6; i < 8; i++) {
            // A shot moves -16 and the player +4, closing by 20 inside a 31-value window.
            if (posZs[i] > (posZs[playerIndex] - 16) && posZs[i] < (posZs[playerIndex] + 16)) {
                // The shot is removed after hitting the player.
                if (checkCollision(i, playerIndex, 8, 8, 4, 2)) {
                    statuses[i] = STATUS_FREE;
                    statuses[playerIndex] = STATUS_BLINKING;
                    blinkTimers[playerIndex] = 1;
                    lives[playerIndex]--;
                    if (lives[playerIndex] == -1) {
                        stopMusic();
                        state = STATE_GAME_OVER;
                    }
                    statuses[i] = STATUS_FREE;
                    spriteMeshes[i].setRenderingEnable(false);
                    if (vibrationEnabled) {
                        Display.getDisplay(midlet).vibrate(50);
                    }
                }
            }
        }
    }

    /**
     * This method moves the boss sprites along a circular path. The path
     * coordinates are stored in the arrays orbitX[] and orbitY[] to save
     * recalculation each frame. The phase advances by 4 steps per frame.
     */
    final void updateOrbit() {
        // Advance the orbit phase by 4, keeping it inside the table.
        ringPhase = (ringPhase + 4) % 256;
        // The first sprite follows the orbit path.
        posXs[0] = orbitX[ringPhase];
        // Four orbit steps per frame give 64 frames per lap. Sprite 0 ranges over X -30 to 29 and
        // Y 10 to 49.
        posYs[0] = orbitY[ringPhase];
        // Each following sprite moves towards the one before it.
        for (int i = 0; i < 5; i++) {
            // The factors of 4 cancel, so each follower covers 1/(i + 1) of its gap to the sprite
            // ahead: sprite 1 lands on sprite 0, sprite 2 covers half, sprite 5 a fifth. Integer
            // division drops remainders toward zero. The ascending loop means each follower chases
            // a position already updated this frame.
            posXs[(i + 1)] += ((posXs[i] - posXs[(i + 1)]) * 4) / ((i + 1) * 4);
            posYs[(i + 1)] += ((posYs[i] - posYs[(i + 1)]) * 4) / ((i + 1) * 4);
        }
        // Move away when close to the camera and come back when far enough.
        if (posZs[0] < scrollZ + 40) {
            moveDirection = 1;
        } else if (posZs[0] > scrollZ + 400) {
            moveDirection = 0;
        }

        // The camera gains 4 per frame, so retreating at +8 nets +4 and approaching at -4 nets -8.
        // This swings the boss between 40 and 400 units ahead.
        for (int i = 0; i < 6; i++) {
            if (moveDirection == 0) {
                posZs[i] -= 4;
            } else {
                posZs[i] += 8;
            }
            // Sprite 2 fires at the player.
            launchShot(2, 0, 6, 340);
        }
    }

    /**
     * Collision checks while the boss is active. A hit on any boss sprite
     * damages all six boss sprites.
     */
    final void checkBossCollisions() {
        //test if the boss has been hit
        for (int i = 0; i < 6; i++) {
            // Only test sprites near the bullet.
            if (posZs[i] > (posZs[bulletIndex] - 16) && posZs[i] < (posZs[bulletIndex] + 16)) {
                if (checkCollision(bulletIndex, i, 6, 6, 2, 2)) {
                    // Decrease the lives of all boss sprites.
                    for (int j = 0; j < 6; j++) {
                        // A hit on any piece takes one life from all six and sets all of them
                        // blinking. The boss therefore takes bossLivesBase + level hits in all,
                        // for example 4 on Medium at level 0, and cannot be hit again until the 15
                        // blink frames end.
                        statuses[j] = STATUS_BLINKING;
                        blinkTimers[j] = 1;
                        lives[j]--;
                    }


                    statuses[bulletIndex] = STATUS_FREE;
                    spriteMeshes[bulletIndex].setRenderingEnable(false);
                }
            }
            // This tests for the player getting hit by the i sprite when it is within a +8/-8 range.
            if (posZs[i] > (posZs[playerIndex] - 8) && posZs[i] < (posZs[playerIndex] + 8)) {
                if (checkCollision(playerIndex, i, 4, 2, 2, 2)) {
                    statuses[playerIndex] = STATUS_BLINKING;
                    blinkTimers[playerIndex] = 1;
                    lives[playerIndex]--;
                    if (lives[playerIndex] == -1) {
                        stopMusic();
                        state = STATE_GAME_OVER;
                    }
                    if (vibrationEnabled) {
                        Display.getDisplay(midlet).vibrate(50);
                    }
                }
            }
        }
        for (int i = 6; i < 8; i++) {
            if (posZs[i] > (posZs[playerIndex] - 16) && posZs[i] < (posZs[playerIndex] + 16)) {
                if (checkCollision(i, playerIndex, 8, 8, 4, 2)) {
                    statuses[playerIndex] = STATUS_BLINKING;
                    blinkTimers[playerIndex] = 1;
                    lives[playerIndex]--;
                    if (lives[playerIndex] == -1) {
                        stopMusic();
                        state = STATE_GAME_OVER;
                    }
                    statuses[i] = STATUS_FREE;
                    spriteMeshes[i].setRenderingEnable(false);
                    if (vibrationEnabled) {
                        Display.getDisplay(midlet).vibrate(50);
                    }
                }
            }
        }
    }

    /**
     * The game loop.
     */
    public final void run() {
        // Get ready to start the animation.
        canvasGraphics = getGraphics();
        while (running) {
            // Any exception in a pass is swallowed, and the loop carries on with the next pass.
            try {
                // Get the current time in ms.
                long startMils = System.currentTimeMillis();
                // Only do drawing if not paused by the system.
                if (isShown()) {
                    if (state == STATE_MENU) {
                        // The 3D scene is drawn first, so the menu text sits on top. The title
                        // quad then turns 1 degree about X per frame.
                        render3D();
                        backdropMesh.postRotate(1, 1, 0, 0);
                        updateMainMenu();
                    } else if (state == STATE_OPTIONS) {
                        updateOptionsMenu();
                    } else if (state == STATE_KEYS) {
                        updateKeysMenu();
                    } else if (state == STATE_LEVEL_INTRO) {
                        resetToLoading();
                    } else if (state == STATE_LOADING) {
                        startLevel();
                    } else if (state == STATE_PLAYING) {
                        // Update comes before render so this frame's transforms are drawn; the HUD
                        // goes over the 3D image.
                        updateGame();
                        render3D();
                        drawHud();
                    } else if (state == STATE_EXIT_DIALOG) {
                        // No updateGame here, so the scene stays frozen under the dialog.
                        render3D();
                        drawHud();
                        updateExitDialog();
                    } else if (state == STATE_WIN) {
                        updateWinScreen();
                    } else if (state == STATE_GAME_OVER) {
                        updateGame();
                        render3D();
                        drawHud();
                    }
                    // Calls the flushGraphics() method to copy the offscreen buffer to the screen.
                    flushGraphics();
                }
                // Determine the amount of time elapsed since the beginning of the game loop
                // processing and compare that to the minimum amount of time (frameDelay)
                // required for one iteration.If that amount of time hasn't elapsed, go to sleep for
                // the remaining time before repeating the loop. Otherwise, don't sleep at all.
                long diff = System.currentTimeMillis() - startMils;
                // Waits out the rest of frameDelay. A frame that took longer only yields.
                if (diff < frameDelay) {
                    synchronized (this) {
                        this.wait(frameDelay - diff);
                    }
                } else {
                    // Let other threads run by yielding.
                    Thread.currentThread().yield();
                }
            } catch (Exception e) {
            }
        }
    }

    // This method sorts the draw order depth list using bubble sort.
    final void sortDrawOrder() {
        // Bubble sort over 10 entries takes at most 45 comparisons. The strict > keeps equal
        // depths in slot order.
        for (int i = spriteCount - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (drawDepth[j] > drawDepth[j + 1]) {
                    swapSprites(j, j + 1);
                }
            }
        }
    }

    //  This method swaps sprite data pointed to by indices i and j.
    final void swapSprites(int i, int j) {
        // drawDepth and drawOrder must swap together to stay aligned.
        int z = drawDepth[i];
        drawDepth[i] = drawDepth[j];
        drawDepth[j] = z;
        int t = drawOrder[i];
        drawOrder[i] = drawOrder[j];
        drawOrder[j] = t;
    }

    // The following method creates the sprite pool. All sprites (enemies,
    // the player, enemy shots and the bullet) are stored here.
    final void createSpritePool() {
        // Allocate memory for the sprite data.
        drawOrder = new int[spriteCount];
        drawDepth = new int[spriteCount];
        spriteMeshes = new Mesh[spriteCount];
        // 35 slots: 0 to 15 shared, 16 to 32 the level set, 33 and 34 extra.
        spriteAppearances = new Appearance[appearanceCount + 2];
        blendMode = new CompositingMode();
        // One ALPHA CompositingMode is shared by every sprite appearance, so both texture alpha
        // and each sprite's alpha factor take effect.
        blendMode.setBlending(CompositingMode.ALPHA);
        Transform transform = new Transform();
        transform.postScale(10, 10, 1);
        for (int i = 0; i < spriteCount; i++) {
            // createMesh uses the shared arrays from createVertexData, so initialize must call
            // createVertexData before createBackground, createSpritePool and createGroundMesh.
            // The scale of 10 makes each sprite quad 20 × 20 units.
            spriteMeshes[i] = createMesh(transform, 1.0f);
            world.addChild(spriteMeshes[i]);
        }
        posXs = new int[spriteCount];
        posYs = new int[spriteCount];
        posZs = new int[spriteCount];
        statuses = new int[spriteCount];
        frameOffset = new int[spriteCount];
        alphas = new float[spriteCount];
        blinkTimers = new int[spriteCount];
        lives = new int[spriteCount];
        // Compute orbit tables.
        initOrbitTables();
    }

    /**
     * Load the shared sprite textures
     */
    final void loadSpriteTextures() {
        for (int i = 0; i < 16; i++) {
            spriteAppearances[i] = new Appearance();
            // If "/s" + i fails to load, the appearance keeps no texture.
            spriteAppearances[i].setCompositingMode(blendMode);
            // Set the sprite texture
            Image tex_image;
            tex_image = loadImage("/s" + i);
            if (tex_image != null) {
                Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, tex_image));
                texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
                texture.setBlending(Texture2D.FUNC_MODULATE);
                spriteAppearances[i].setTexture(0, texture);
            }
        }
    }

    /**
     * Load the sprite textures of the current level set
     */
    final void loadLevelTextures() {
        // Each level set is 17 consecutive entries of spriteSequence, 51 in all, chosen by level %
        // 3. Level 4 starts at entry 17. Appearances 16 to 32 are rebuilt every level.
        int i = (level % 3) * 17;
        for (int j = 16; j < appearanceCount; j++) {
            spriteAppearances[j] = new Appearance();
            spriteAppearances[j].setCompositingMode(blendMode);
            // Set the sprite texture
            Image tex_image;
            tex_image = loadImage("/s" + spriteSequence[i++]);
            if (tex_image != null) {
                Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, tex_image));
                texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
                texture.setBlending(Texture2D.FUNC_MODULATE);
                spriteAppearances[j].setTexture(0, texture);
            }
        }
        // Appearances 33 and 34 share the set's first image, the same one loaded into 16.
        spriteAppearances[33] = new Appearance();
        spriteAppearances[33].setCompositingMode(blendMode);
        spriteAppearances[34] = new Appearance();
        spriteAppearances[34].setCompositingMode(blendMode);
        // Both extra appearances share the first texture of the set
        Image tex_image;
        tex_image = loadImage("/s" + spriteSequence[((level % 3) * 17)]);
        if (tex_image != null) {
            Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, tex_image));
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            texture.setBlending(Texture2D.FUNC_MODULATE);
            spriteAppearances[33].setTexture(0, texture);
            spriteAppearances[34].setTexture(0, texture);
        }
    }

    /**
     * This method updates the sprites currently selected animation frame
     * setting and position for each frame. It does this by setting the correct
     * appearance objects from the sprite pool for every frame. In the end it
     * returns true if an animation has ended or false for any other
     * case.
     *
     * @param spriteIndex
     * @return true when the animation has reached its end
     */
    final boolean updateSprite(int spriteIndex) {
        // Get the index into the currently active animation.
        int sprite_frame = animFrame[spriteIndex] + frameOffset[spriteIndex];
        // Set the current alpha value.
        spriteMeshes[spriteIndex].setAlphaFactor(alphas[spriteIndex]);
        // Update the active appearance.
        spriteMeshes[spriteIndex].setAppearance(0, spriteAppearances[frameToAppearance[sprite_frame]]);
        // Update the sprite x,y,z positions.
        spriteMeshes[spriteIndex].setTranslation(posXs[spriteIndex], posYs[spriteIndex], posZs[spriteIndex]);
        // The offset wraps to 0 and the method returns true when the next entry is -1. Looping
        // animations just repeat, while crash and hit users act on the true result; a single-frame
        // animation returns true on every call. animFrame + frameOffset must never point at a -1
        // entry.
        frameOffset[spriteIndex]++;
        if (frameToAppearance[sprite_frame + 1] == -1) {
            frameOffset[spriteIndex] = 0;
            return true;
        }
        return false;
    }

    final void addScore(int increment) {
        score += increment;
        // Check to see if the extra life should be awarded.
        if (score > nextLifeScore && lives[playerIndex] < 5) {
            nextLifeScore += extraLifeInterval;
            lives[playerIndex]++;
        }
        // If neccesary, add some leading zeroes to make the displayed score always
        // 5 characters long.
        if (score < 10) {
            // Pads to five digits; 100000 and above print in full.
            scoreText = "0000" + score;
        } else if (score >= 10 && score < 100) {
            scoreText = "000" + score;
        } else if (score >= 100 && score < 1000) {
            scoreText = "00" + score;
        } else if (score >= 1000 && score < 10000) {
            scoreText = "0" + score;
        } else {
            scoreText = "" + score;
        }

    }

    // This method fills the orbit tables from the sine table.
    final void initOrbitTables() {
        // Initialise the array to hold a list of coordinates for calculating the circular motion
        // in a single step of incrementing 1/256th of a full rotation.
        orbitX = new int[256];
        orbitY = new int[256];
        orbitDelta = new int[256];
        // Calculate the actual coordinates of the orbital motion.
        int phaseX = 0, phaseY = 0;
        for (int i = 0; i < 256; i++) {
            // Index 64 of sineTable holds its peak of 255, so adding 64 turns the sine into a
            // cosine, and (orbitX, orbitY) trace an ellipse. Only indices 0 to 255 are read.
            phaseX = ((i + 64) + 256) % 256;
            phaseY = (i + 256) % 256;
            // The shift rounds down: 255 × 30 >> 8 = 29 and -255 × 30 >> 8 = -30. For Y, 30 + 19 =
            // 49 and 30 - 20 = 10.
            orbitX[i] = (sineTable[phaseX] * 30) >> 8;
            orbitY[i] = 30 + ((sineTable[phaseY] * 20) >> 8);
            if (i < 32) {
                orbitDelta[i] = -4;
            } else {
                orbitDelta[i] = 8;
            }
        }
    }

    /**
     * Resets every per-sprite field and makes the slot ACTIVE and visible. life is the number of
     * hits left for the player and boss pieces; callers pass 1 for other sprites.
     */
    final void spawnSprite(int spriteIndex, int sequenceIndex, int x, int y, int z, float opacity, int life) {
        animFrame[spriteIndex] = sequenceIndex;
        posXs[spriteIndex] = x;
        posYs[spriteIndex] = y;
        posZs[spriteIndex] = z;
        alphas[spriteIndex] = opacity;
        lives[spriteIndex] = life;
        blinkTimers[spriteIndex] = 0;
        frameOffset[spriteIndex] = 0;
        statuses[spriteIndex] = STATUS_ACTIVE;
        spriteMeshes[spriteIndex].setRenderingEnable(true);
    }

    /**
     * Creates and sets up the model data structures. These include the vertices
     * and texture coordinates, as well as the index attribute for a triangle
     * strip.
     */
    final void createVertexData() {
        // Create the Vertex Array objects: 3 components per position and
        // 2 per texture coordinate, each stored in 2 bytes.
        positionArray = new VertexArray(vertexPositions.length / 3, 3, 2);
        // Four vertices of three shorts each; the component size of 2 bytes matches short data.
        positionArray.set(0, vertexPositions.length / 3, vertexPositions);
        texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        texCoordArray.set(0, texCoords.length / 2, texCoords);
        // Create the Triangle Strip Array object.
        // This IndexBuffer stores the render order or index lengths of the vertex
        // elements as triangle strips that belongs to a mesh.
        stripIndexBuffer = new TriangleStripArray(stripIndices, stripLengths);
    }

    /**
     * This method creates a brand new Mesh and puts the shared VertexArrays and
     * TriangleStripArray objects into it. It sets the texture coordinate scale,
     * applies the given transform and returns the new Mesh object.
     *
     * @param transform
     * @param uvScale
     * @return the new mesh
     */
    final Mesh createMesh(Transform transform, float uvScale) {
        // Create a new Vertex Buffer.
        VertexBuffer vertexBuffer = new VertexBuffer();
        // Set the coordinates for the vertex and texture objects.
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        // Each mesh gets its own VertexBuffer but shares the vertex arrays and index buffer.
        // uvScale multiplies the texture coordinates, so 50 on the ground repeats the texture 50
        // times. Callers attach the appearance.
        vertexBuffer.setTexCoords(0, texCoordArray, uvScale, null);
        // and creating the mesh with them
        Mesh mesh = new Mesh(vertexBuffer, stripIndexBuffer, null);
        // Transform the mesh with the supplied transform object.
        mesh.setTransform(transform);
        return mesh;
    }

    /**
     * Helper function to return if we can have perspective correction enabled.
     *
     * @return true if perspective correction is supported
     */
    final boolean supportsPerspective() {
        Hashtable h = Graphics3D.getProperties();
        Boolean b = (Boolean) h.get("supportPerspectiveCorrection");
        return b.booleanValue();
    }
}
