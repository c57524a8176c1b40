/*
 * Checks the play rules by calling GameScreen's update, collision, scoring and sorting methods
 * directly on the test thread. Each test begins in play(), where startPlay has stopped the loop
 * thread and clearAhead has pushed enemy slots 0 to 5 far ahead. As a result, only sprites that a
 * test places can meet, and nothing changes between calls. Slot p is the player and b the bullet;
 * the boss test fills slots 0 to 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, called on GameScreen with the loop paused on level 1. */
public class GameRulesTest extends GameHarness {
    /**
     * These are read after startPlay, so they match the running game.
     */
    int p, b;

    @Before
    public void play() {
        startPlay();
        clearAhead();
        p = game.playerIndex;
        b = game.bulletIndex;
    }

    /**
     * Every placed sprite gets animEnemy whatever slot it fills, the bullet slot included.
     */
    void place(int sprite, int x, int y, int z) {
        game.spawnSprite(sprite, game.animEnemy, x, y, z, 1.0f, 1);
    }

    @Test
    public void collisionBoxesMeetAtTheirEdgesAndOnlyActiveSpritesCollide() {
        // Bullet insets 6, enemy insets 2: the boxes touch 12 apart on either axis.
        int[][] offsets = {{12, 0, 1}, {13, 0, 0}, {-12, 0, 1}, {-13, 0, 0}, {0, 12, 1}, {0, 13, 0}, {0, -12, 1}, {0, -13, 0}};
        // Both sprites are respawned on each pass, so every case starts from a fresh pair at z
        // 100.
        for (int i = 0; i < offsets.length; i++) {
            place(b, 0, 20, 100);
            place(0, offsets[i][0], 20 + offsets[i][1], 100);
            assertEquals("offset " + i, offsets[i][2] == 1, game.checkCollision(b, 0, 6, 6, 2, 2));
        }
        // A blinking enemy or a free bullet must not collide, even when it sits exactly on the
        // other sprite.
        place(0, 0, 20, 100);
        game.statuses[0] = game.STATUS_BLINKING;
        assertFalse(game.checkCollision(b, 0, 6, 6, 2, 2));
        game.statuses[0] = game.STATUS_ACTIVE;
        game.statuses[b] = game.STATUS_FREE;
        assertFalse(game.checkCollision(b, 0, 6, 6, 2, 2));
    }

    @Test
    public void bulletHitFreesTheBulletAndScoresWithExtraLivesUpToFive() {
        place(b, 0, 20, game.posZs[p] + 100);
        place(0, 0, 20, game.posZs[p] + 110);
        game.checkPlayerCollisions();
        assertEquals(game.STATUS_HIT, game.statuses[0]);
        assertEquals(game.STATUS_FREE, game.statuses[b]);
        assertEquals(100, game.score);
        assertEquals("00100", game.scoreText);
        // Medium, the default, starts at 4 lives with an extra-life interval of 1500, so a score
        // of 100 leaves lives at 4.
        assertEquals(4, game.lives[p]);
        game.addScore(1400);
        assertEquals("01500", game.scoreText);
        assertEquals(4, game.lives[p]);
        // A score of exactly 1500 gave no life, but 1501 does, and the next threshold moves up by
        // 1500 to 3000.
        game.addScore(1);
        assertEquals(5, game.lives[p]);
        assertEquals(3000, game.nextLifeScore);
        // At 100001 many thresholds pass, but lives stay capped at 5, and the text grows past five
        // digits.
        game.addScore(98500);
        assertEquals("100001", game.scoreText);
        assertEquals(5, game.lives[p]);
        // Scores below 100000 are zero-padded to five digits: 7 reads 00007 and 10 reads 00010.
        game.score = 0;
        game.addScore(7);
        assertEquals("00007", game.scoreText);
        game.addScore(3);
        assertEquals("00010", game.scoreText);
    }

    @Test
    public void playerHitCostsALifeAndTheLastOneEndsTheGame() {
        // An enemy placed on the player costs one life, 4 down to 3, sets the player blinking and
        // marks the enemy hit.
        place(0, game.posXs[p], game.posYs[p], game.posZs[p]);
        game.checkPlayerCollisions();
        assertEquals(3, game.lives[p]);
        assertEquals(game.STATUS_BLINKING, game.statuses[p]);
        assertEquals(game.STATUS_HIT, game.statuses[0]);
        playUntil("blink end", 15, () -> game.statuses[p] == game.STATUS_ACTIVE);
        // With one life left, the next hit drops lives to 0; the following frame marks the player
        // hit, and the crash ends in game over within 15 frames.
        game.lives[p] = 1;
        place(1, game.posXs[p], game.posYs[p], game.posZs[p]);
        game.checkPlayerCollisions();
        assertEquals(0, game.lives[p]);
        game.updateGame();
        assertEquals(game.STATUS_HIT, game.statuses[p]);
        playUntil("crash end", 15, () -> game.state == game.STATE_GAME_OVER);
        assertEquals(game.STATUS_FREE, game.statuses[p]);
        // The frame that ends the crash already turns the camera once: 54 turns of 20 in all.
        playUntil("spin end", 53, () -> game.state == game.STATE_MENU);
    }

    @Test
    public void bossComesAfterTheDistanceOnceEnemiesAreGoneAndItsEndMovesOn() {
        // Enemy 0 stays active so that the boss cannot come while an enemy remains, even 96 units
        // past levelDistance.
        for (int i = 1; i < 6; i++) {
            game.statuses[i] = game.STATUS_FREE;
        }
        game.scrollZ = game.levelDistance + 96;
        game.updateGame();
        assertFalse(game.bossSpawned);
        game.statuses[0] = game.STATUS_FREE;
        // With every slot free but scrollZ still short of levelDistance, there is still no boss;
        // 96 units past it, the boss fills all six slots.
        game.scrollZ = game.levelDistance - 100;
        game.updateGame();
        assertFalse(game.bossSpawned);
        game.scrollZ = game.levelDistance + 96;
        game.updateGame();
        assertTrue(game.bossSpawned);
        for (int i = 0; i < 6; i++) {
            assertEquals(game.STATUS_ACTIVE, game.statuses[i]);
            assertEquals(game.bossLivesBase, game.lives[i]);
        }
        // One bullet on boss slot 2 hurts all six slots at once, and the bullet is freed.
        game.spawnSprite(b, game.animBullet, game.posXs[2], game.posYs[2], game.posZs[2], 1.0f, 1);
        game.checkBossCollisions();
        assertEquals(game.STATUS_FREE, game.statuses[b]);
        for (int i = 0; i < 6; i++) {
            assertEquals(game.STATUS_BLINKING, game.statuses[i]);
            assertEquals(game.bossLivesBase - 1, game.lives[i]);
        }
        int score = game.score;
        // Beating the boss on level 0 scores 500 and leads to level 1's intro.
        killBoss();
        assertEquals(score + 500, game.score);
        assertEquals(1, game.level);
        assertEquals(game.STATE_LEVEL_INTRO, game.state);
        // After the boss on level 11 comes the win screen instead.
        game.level = 11;
        game.bossSpawned = true;
        killBoss();
        assertEquals(game.STATE_WIN, game.state);
        // Fire leaves the win screen at once; without a key it lasts 300 updates, and the 301st
        // returns to the menu.
        game.keyAction = Canvas.FIRE;
        game.updateWinScreen();
        assertEquals(game.STATE_MENU, game.state);
        game.state = game.STATE_WIN;
        for (int i = 0; i < 300; i++) {
            game.updateWinScreen();
        }
        assertEquals(game.STATE_WIN, game.state);
        game.updateWinScreen();
        assertEquals(game.STATE_MENU, game.state);
    }

    /**
     * Zeroes the lives of every boss slot while they blink and forces play, then runs up to 20
     * frames until the state leaves play.
     */
    void killBoss() {
        for (int i = 0; i < 6; i++) {
            game.statuses[i] = game.STATUS_BLINKING;
            game.lives[i] = 0;
        }
        game.state = game.STATE_PLAYING;
        playUntil("boss end", 20, () -> game.state != game.STATE_PLAYING);
    }

    @Test
    public void drawOrderSortsByDepthAndKeepsTiesInSlotOrder() {
        // Ties at 10 (slots 1, 3, 9) and 30 (slots 2, 7) must keep slot order, so the sort must be
        // stable and must move the depths with their slots.
        int[] depths = {50, 10, 30, 10, 90, 0, 70, 30, 20, 10};
        for (int i = 0; i < 10; i++) {
            game.drawOrder[i] = i;
            game.drawDepth[i] = depths[i];
        }
        game.sortDrawOrder();
        assertArrayEquals(new int[] {5, 1, 3, 9, 8, 2, 7, 0, 6, 4}, game.drawOrder);
        assertArrayEquals(new int[] {0, 10, 10, 10, 20, 30, 30, 50, 70, 90}, game.drawDepth);
    }

    @Test
    public void spriteAnimationWrapsAndReportsItsEnd() {
        // animCarA takes 12 updates: the first 11 return false, and the 12th reports the end and
        // resets frameOffset to 0, after which the animation starts over.
        game.spawnSprite(0, game.animCarA, 0, 20, 500, 1.0f, 1);
        for (int i = 0; i < 11; i++) {
            assertFalse(game.updateSprite(0));
        }
        assertTrue(game.updateSprite(0));
        assertEquals(0, game.frameOffset[0]);
        assertFalse(game.updateSprite(0));
        // The player slot reports an end on each of two calls in a row.
        assertTrue(game.updateSprite(p));
        assertTrue(game.updateSprite(p));
    }
}
