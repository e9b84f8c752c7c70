/*
 * Drives the Jump game through the shared Phone harness. play() enters it as the second menu item
 * and ticks until state 1, with the runner on the left wall. enemyOn drops an enemy on top of the
 * runner, so the next tick meets it at once. Each test then presses keys and ticks one frame at a
 * time, reading and setting private fields by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class JumpTest
{
	static final int	FIRE	= -5, DOWN = -2;

	/** Jump entered from the menu, the runner on the left wall. */
	static JumpGameScreen play()
	{
		JumpGameScreen game = (JumpGameScreen) ProgramTest.choose(Phone.start(), 1);
		// Up to 200 ticks wait for the game to reach state 1; the assert below fails a game that
		// never gets there.
		for (int i = 0; i < 200 && game.state != 1; i++)
			Phone.ticks(1);
		assertEquals(1, game.state);
		return game;
	}

	static Sprite runner(JumpGameScreen game)
	{
		return (Sprite) Phone.object(game, "runnerSprite");
	}

	/** An enemy put where the runner is. */
	static Sprite enemyOn(JumpGameScreen game)
	{
		Sprite runner = runner(game);
		Sprite enemy = new Sprite(runner.position[0], runner.position[1], runner.stage);
		enemy.timers[2] = 3;
		enemy.listener = game;
		game.add(enemy);
		return enemy;
	}

	@Test
	public void fireJumpsTheRunnerToTheOtherWall()
	{
		JumpGameScreen game = play();
		int left = runner(game).position[0];
		Phone.key(FIRE);
		assertEquals(2, game.state);
		// FIRE switches to state 2, which lasts while the runner moves, and the loop ticks until
		// it ends.
		for (int i = 0; i < 200 && game.state == 2; i++)
			Phone.ticks(1);
		assertEquals(1, game.state);
		assertEquals(1, Phone.get(game, "facing"));
		// Landing more than half the screen width to the right of the start shows the runner
		// crossed to the far wall.
		assertTrue(runner(game).position[0] > left + GameCanvas.width / 2);
	}

	@Test
	public void inTheAirKillsScoreTimesTheChain()
	{
		JumpGameScreen game = play();
		Phone.key(FIRE);
		// Two ticks put the runner in state 2 before the enemy appears, so the hit happens during
		// the jump.
		Phone.ticks(2);
		int before = game.getScore();
		Sprite first = enemyOn(game);
		Phone.ticks(1);
		assertFalse(first.hasFlag(Sprite.Active));
		// The three-argument assertEquals compares as doubles within 2. The first kill adds 100,
		// and the second, with rageCounter at 2, adds 200.
		assertEquals(100, game.getScore() - before, 2);
		before = game.getScore();
		enemyOn(game);
		Phone.ticks(1);
		assertEquals(200, game.getScore() - before, 2);
		assertEquals(2, Phone.get(game, "rageCounter"));
	}

	@Test
	public void aChargeShieldsTheRunnerOnTheWallAndWithoutOneItFalls()
	{
		JumpGameScreen game = play();
		// DOWN on the wall uses up the one charge, so jumpCharges reads 0. The next enemy is then
		// removed while state stays 1.
		Phone.key(DOWN);
		assertEquals(0, Phone.get(game, "jumpCharges"));
		Sprite enemy = enemyOn(game);
		Phone.ticks(1);
		assertFalse(enemy.hasFlag(Sprite.Active));
		assertEquals(1, game.state);

		// Later, with no charge, an enemy on the runner ends the play in state 3.
		for (int i = 0; i < 195 && game.state == 1; i++)
			Phone.ticks(1);
		enemyOn(game);
		Phone.ticks(1);
		assertEquals(3, game.state);
	}

	@Test
	public void fallingEndsTheGameInTheHighScoreEntry()
	{
		JumpGameScreen game = play();
		// Score 999999 makes the result qualify for the table, and jumpCharges 0 leaves the runner
		// unshielded.
		Phone.set(game, "score", 999999);
		Phone.set(game, "jumpCharges", 0);
		enemyOn(game);
		Phone.ticks(1);
		assertEquals(3, game.state);
		// Up to 600 ticks let the end of the game hand over to a screen on the canvas.
		for (int i = 0; i < 600 && Phone.canvas.currentScreen == null; i++)
			Phone.ticks(1);
		assertNotNull(Phone.canvas.currentScreen);
	}
}
