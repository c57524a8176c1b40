/*
 * Runs each user-facing job of the game end to end: GameHarness boots the MIDlet in the headless
 * emulator, the test sends key codes, and then it checks GameScreen's fields. Menu steps use
 * press, which waits until the loop thread has taken the key and gone idle, so each check reads
 * settled state. Where clamping is tested, tap holds a key for about 200 ms so that several frames
 * see it. Every test starts its own MIDlet, and the harness's @After method quits it if it is
 * still current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through the MIDlet as the emulator starts it. */
public class GameJobsTest extends GameHarness {

    @Test
    public void startsAtTheTitleMenuOnlyWithM3g() {
        // A null version clears the m3g property, and the test then expects the current MIDlet not
        // to be a CosmicGirl3D.
        assertFalse(launch(null, "en") instanceof CosmicGirl3D);
        start("en");
        assertNotNull(game.hudIcon);
        assertEquals(1, game.menuSelection);
    }

    @Test
    public void mainMenuMovesWithinItsEntriesAndShowsTheKeys() {
        start("en");
        // The selection runs from 1 to 4: holding 2 on entry 1 and holding 8 on entry 4 both leave
        // it unchanged, so the menu clamps at its ends rather than wrapping.
        tap(Canvas.KEY_NUM2);
        assertEquals(1, game.menuSelection);
        for (int i = 0; i < 3; i++) {
            press(Canvas.KEY_NUM8);
        }
        tap(Canvas.KEY_NUM8);
        assertEquals(4, game.menuSelection);
        // Back up to entry 3, whose confirm opens the keys screen; a second confirm returns to the
        // title menu.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        assertEquals(game.STATE_KEYS, game.state);
        press(Canvas.KEY_NUM5);
        assertEquals(game.STATE_MENU, game.state);
    }

    @Test
    public void optionsChangeDifficultyVibrationMusicAndLanguage() {
        start("en");
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals(game.STATE_OPTIONS, game.state);
        // Medium -> High -> Low -> Medium: lives, extra-life interval, boss base, frame delay.
        int[][] difficulties = {{3, 2000, 5, 15}, {5, 1000, 3, 35}, {4, 1500, 4, 25}};
        // Each confirm on the first options entry steps the difficulty, and all four settings are
        // checked after every step, until the third step brings back Medium.
        for (int i = 0; i < 3; i++) {
            press(Canvas.KEY_NUM5);
            assertEquals(difficulties[i][0], game.startLives);
            assertEquals(difficulties[i][1], game.extraLifeInterval);
            assertEquals(difficulties[i][2], game.bossLivesBase);
            assertEquals(difficulties[i][3], game.frameDelay);
        }
        assertEquals("Difficulty: Medium", game.difficultyLabels[0]);
        // On vibration, the first confirm turns it off and the second turns it back on.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertFalse(game.vibrationEnabled);
        assertEquals("Vibration: Off", game.vibrationLabels[0]);
        press(Canvas.KEY_NUM5);
        assertTrue(game.vibrationEnabled);
        press(Canvas.KEY_NUM8);
        int[] volumes = {60, 90, 0, 30};
        // Music steps through volumes 60, 90, 0 and 30, and musicEnabled must be false only at
        // volume 0.
        for (int i = 0; i < 4; i++) {
            press(Canvas.KEY_NUM5);
            assertEquals(volumes[i], game.musicVolume);
            assertEquals(volumes[i] != 0, game.musicEnabled);
        }
        assertEquals("Music Volume: 1", game.musicLabels[0]);
        press(Canvas.KEY_NUM8);
        // Six confirms walk the language index through 1 to 5 and wrap it to 0, which i % 6
        // reproduces: i = 6 gives 0.
        for (int i = 1; i <= 6; i++) {
            press(Canvas.KEY_NUM5);
            assertEquals(i % 6, game.selectedLanguage);
        }
        // The fifth options entry returns to the title menu.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals(game.STATE_MENU, game.state);
    }

    @Test
    public void newGamePlaysLevelOneWithMovesWithinLimitsAndFire() {
        startPlay();
        assertEquals(0, game.level);
        assertEquals(game.startLives, game.lives[game.playerIndex]);
        assertEquals(game.STATUS_ACTIVE, game.statuses[game.playerIndex]);
        clearAhead();
        game.resume();
        final int p = game.playerIndex;
        // The left key stops at cameraX + rightLimit and the right key at cameraX - leftLimit;
        // each extra tap shows that the position stays on its bound.
        hold(Canvas.KEY_NUM4, "left limit", () -> game.posXs[p] == game.cameraX + game.rightLimit);
        tap(Canvas.KEY_NUM4);
        assertEquals(game.cameraX + game.rightLimit, game.posXs[p]);
        hold(Canvas.KEY_NUM6, "right limit", () -> game.posXs[p] == game.cameraX - game.leftLimit);
        tap(Canvas.KEY_NUM6);
        assertEquals(game.cameraX - game.leftLimit, game.posXs[p]);
        hold(Canvas.KEY_NUM2, "top", () -> game.posYs[p] == game.maxY);
        tap(Canvas.KEY_NUM2);
        assertEquals(game.maxY, game.posYs[p]);
        hold(Canvas.KEY_NUM8, "bottom", () -> game.posYs[p] == game.minY);
        tap(Canvas.KEY_NUM8);
        assertEquals(game.minY, game.posYs[p]);
        // Fire counts as done once the bullet slot is active and more than 16 units past the
        // player in z.
        hold(Canvas.KEY_NUM5, "bullet ahead", () -> game.statuses[game.bulletIndex] == game.STATUS_ACTIVE
                && game.posZs[game.bulletIndex] > game.posZs[p] + 16);
    }

    @Test
    public void softKeyFreezesPlayUnderTheExitDialog() {
        startPlay();
        clearAhead();
        game.resume();
        // Both soft keys, -6 and -7, open the exit dialog; each is held until the state changes.
        hold(-6, "exit dialog", () -> game.state == game.STATE_EXIT_DIALOG);
        // While the dialog shows, blinkCounter keeps changing but scrollZ must not, so frames
        // still run with play frozen.
        int frozen = game.scrollZ;
        int frames = game.blinkCounter;
        waitFor("dialog frames", () -> game.blinkCounter != frames);
        assertEquals(frozen, game.scrollZ);
        // Confirming the first dialog entry returns to play, and scrolling resumes.
        press(Canvas.KEY_NUM5);
        assertEquals(game.STATE_PLAYING, game.state);
        waitFor("play resumed", () -> game.scrollZ > frozen);
        hold(-7, "exit dialog", () -> game.state == game.STATE_EXIT_DIALOG);
        // The second entry, index 1, quits the MIDlet and clears running.
        press(Canvas.KEY_NUM8);
        assertEquals(1, game.exitConfirmIndex);
        press(Canvas.KEY_NUM5);
        waitFor("quit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(game.running);
    }

    @Test
    public void exitInTheMenuQuits() {
        start("en");
        // Three presses down reach the fourth entry, whose confirm quits.
        for (int i = 0; i < 3; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
        waitFor("quit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(game.running);
    }

    @Test
    public void pauseStopsTheLoopAndStartResumesTheSameScreen() throws Exception {
        start("en");
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        // The old thread is kept to prove that startApp starts a new loop thread.
        Thread loop = game.gameThread;
        stopLoop();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertNotSame(loop, game.gameThread);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(game.STATE_OPTIONS, game.state);
        // A press that moves the options selection to 2 shows that the new loop takes keys again.
        press(Canvas.KEY_NUM8);
        assertEquals(2, game.optionsSelection);
        // The title music comes back, so Music steps its setting once.
        assertEquals(Player.STARTED, game.musicPlayer.getState());
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals(2, game.musicIndex);
    }

    @Test
    public void menuFollowsTheLocaleOrFallsBackToEnglish() {
        // For 'it' the expected language is 1, for 'pt-BR' it is 4, and the unknown 'xx' falls
        // back to 0; each locale gets a fresh launch and quit.
        String[] locales = {"it", "pt-BR", "xx"};
        int[] languages = {1, 4, 0};
        for (int i = 0; i < locales.length; i++) {
            start(locales[i]);
            assertEquals(languages[i], game.selectedLanguage);
            midlet.quit();
        }
        // The last locale leaves selectedLanguage at 0, and that entry must read "New Game".
        assertEquals("New Game", game.mainMenuTexts[game.selectedLanguage]);
    }
}
