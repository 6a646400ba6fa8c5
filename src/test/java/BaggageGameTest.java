/*
 * Drives BaggageGame through startup, which builds a begun and initialized session at a chosen
 * level with one player item, and checks its rules by stepping it tick by tick and reading its
 * sprites, counters and state. The listener prints each event to System.out, so each test captures
 * standard output before it runs and restores it afterwards, and events() drains that buffer.
 * Saves go through writeSession into a byte array and come back through readSession on a second
 * BaggageGame, which has begin called first. The states checked are 1 after end, 2 in play, 3 when
 * a round is lost and 4 when the game is over, as startup's timer handler treats 3 and 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The game as startup joins it: one player item, and the startup as the listener.
public class BaggageGameTest
{
  /**
   * Middle of the 128-unit world in fixed point, at 256 per unit as startup's drawing divides by:
   * 64 * 256 = 16384.
   */
  private static final int centre = 16384;
  /**
   * Kept so that releaseEvents can put the real console back after each test.
   */
  private final PrintStream console = System.out;
  private ByteArrayOutputStream printed;

  // the listener's lines, caught so that the events can be checked
  @Before
  public void catchEvents()
  {
    printed = new ByteArrayOutputStream();
    // Autoflush makes each println land in the buffer at once, so events() sees it without a
    // flush.
    System.setOut(new PrintStream(printed, true));
  }

  @After
  public void releaseEvents()
  {
    System.setOut(console);
  }

  private List<String> events()
  {
    // One event per line; an empty buffer splits to a single empty string, which the next line
    // drops.
    List<String> lines = new ArrayList<>(Arrays.asList(printed.toString().split("\n")));
    lines.remove("");
    // Cleared so that the next call returns only the events printed since this one.
    printed.reset();
    return lines;
  }

  // the events of the player's exchanges, leaving out the belts' own
  private List<String> exchanges()
  {
    List<String> lines = events();
    // The belts make these events on their own as slots cross the edges, so keeping them would tie
    // the exact lists to timing.
    lines.removeIf(line -> line.equals("new baggage") || line.equals("baggage lost"));
    return lines;
  }

  @Test
  public void newGameSetsUpEachLevel()
  {
    // Levels 0, 1 and 2 in order: one life fewer and a shorter tick at each level.
    int[] lives = {4, 3, 2};
    int[] intervals = {130, 100, 70};
    for(int level = 0; level < 3; level++)
    {
      BaggageGame game = new startup(level).game;
      assertEquals(2, game.getState());
      assertEquals(lives[level], game.lives);
      assertEquals(intervals[level], game.getTickInterval());
      int[] perBelt = new int[4];
      for(Sprite sprite : game.sprites)
      {
        assertTrue(sprite.active);
        assertEquals(10, sprite.type);
        perBelt[sprite.tag]++;
      }
      // 32 slots, all empty at the start, eight on each belt by tag 0 to 3.
      assertArrayEquals(new int[] {8, 8, 8, 8}, perBelt);
      assertEquals(0, game.player.type);
      assertEquals(centre, game.player.x);
      assertEquals(centre, game.player.y);
      assertEquals(10, game.player.tag);
    }
    // a player that joins a new session starts from 0 points
    BaggageGame game = new BaggageGame();
    SessionItem player = new SessionItem(1, 1);
    player.points = 30;
    game.begin();
    // attach zeroes points, so the earlier 30 must be gone once initialize returns.
    game.initialize(128, 128, 0, new SessionItem[] {player}, new startup(0), null);
    assertEquals(0, player.points);
  }

  @Test
  public void keysTurnThePlayerUntilReleased()
  {
    startup view = new startup(0);
    BaggageGame game = view.game;
    // keys, then the type and place they give; up and down win over left and right
    int[][] turns = {{1, 1, -6400, 0}, {4, 2, 0, -6400}, {2, 3, 6400, 0}, {8, 4, 0, 6400},
      {1 | 4, 2, 0, -6400}, {2 | 8, 4, 0, 6400}};
    // Each held key is checked from rest, so the release step must bring the player back to the
    // centre with type 0.
    for(int[] turn : turns)
    {
      view.player.keys = turn[0];
      game.step();
      assertEquals(turn[1], game.player.type);
      assertEquals(centre + turn[2], game.player.x);
      assertEquals(centre + turn[3], game.player.y);
      view.player.keys = 0;
      game.step();
      assertEquals(0, game.player.type);
      assertEquals(centre, game.player.x);
      assertEquals(centre, game.player.y);
    }
  }

  @Test
  public void slotsGoRoundTheirBeltsAndBaggageComesAndGoes()
  {
    BaggageGame game = new startup(0).game;
    List<Integer> newTypes = new ArrayList<>();
    int lost = 0;
    int lastNew = -1000;
    for(int tick = 0; tick < 400; tick++)
    {
      int[] x = new int[32];
      int[] y = new int[32];
      int[] type = new int[32];
      for(int i = 0; i < 32; i++)
      {
        x[i] = game.sprites[i].x;
        y[i] = game.sprites[i].y;
        type[i] = game.sprites[i].type;
      }
      game.step();
      int load = 0;
      for(int i = 0; i < 32; i++)
      {
        Sprite sprite = game.sprites[i];
        // Every slot moves exactly one unit, 256, per tick along one axis; 32768 below is the
        // world's far edge, 128 * 256.
        assertEquals(256, Math.abs(sprite.x - x[i]) + Math.abs(sprite.y - y[i]));
        if(sprite.type != type[i])
        {
          // only where the slot passed outside the world in line with the player, at the centre
          assertTrue(x[i] < 0 || x[i] > 32768 || y[i] < 0 || y[i] > 32768);
          assertTrue(x[i] == centre || y[i] == centre);
          if(type[i] == 10)
          {
            // lastNew starts at -1000, so the first spawn always passes; later spawns need more
            // than spawnGap ticks between them.
            assertTrue(tick - lastNew > game.spawnGap);
            lastNew = tick;
            newTypes.add(sprite.type);
          }
          else
          {
            // baggage is lost only from its own belt: 6 left, 7 right, 8 top, 9 bottom
            assertEquals(6 + sprite.tag, type[i]);
            assertEquals(10, sprite.type);
            lost++;
          }
        }
        if(sprite.type != 10)
          load++;
      }
      assertEquals(load, game.load);
    }
    // The first five new pieces go to the right, top, bottom, left and right belts in turn.
    assertEquals(Arrays.asList(7, 8, 9, 6, 7), newTypes.subList(0, 5));
    assertTrue(lost > 0);
    List<String> events = events();
    // Each type change seen must match one printed event of its kind.
    assertEquals(newTypes.size(), events.stream().filter("new baggage"::equals).count());
    assertEquals(lost, events.stream().filter("baggage lost"::equals).count());
  }

  // steps until the sprite has passed the player
  private static void pass(BaggageGame game, Sprite sprite)
  {
    // Stops as soon as the sprite lines up with the player on either axis; the 200-tick cap fails
    // the test instead of looping forever.
    for(int tick = 0; sprite.x != game.player.x && sprite.y != game.player.y; tick++)
    {
      assertTrue(tick < 200);
      game.step();
    }
    // One more step takes the sprite on from the lined-up place, as the checks after each call
    // expect.
    game.step();
  }

  @Test
  public void thePlayerExchangesBaggageWithTheBeltFaced()
  {
    startup view = new startup(1);
    BaggageGame game = view.game;
    // Left stays held for the whole test, so the player keeps facing the left belt as type 1.
    view.player.keys = 1;
    game.step();
    assertEquals(1, game.player.type);
    // Drops the events printed so far, so that exchanges() shows only those that follow.
    events();
    // the left belt's inner lane passes the player: slot 1 first, then 0, then 7 from the outer lane
    game.sprites[1].type = 8;
    game.sprites[0].type = 9;
    pass(game, game.sprites[1]);
    assertEquals(8, game.player.tag);
    assertEquals(10, game.sprites[1].type);
    assertEquals(Arrays.asList("took baggage"), exchanges());
    // other baggage is not dropped onto baggage
    pass(game, game.sprites[0]);
    assertEquals(8, game.player.tag);
    // Slot 0 keeps its piece and the player keeps the top belt's piece.
    assertEquals(9, game.sprites[0].type);
    pass(game, game.sprites[7]);
    assertEquals(10, game.player.tag);
    // The held piece goes into the empty slot and the hands go back to 10, holding nothing.
    assertEquals(8, game.sprites[7].type);
    assertEquals(Arrays.asList("dropped baggage into an empty slot"), exchanges());
    // the left belt's own baggage is swapped in, for 20 points at level 1
    game.player.tag = 6;
    game.sprites[6].type = 7;
    pass(game, game.sprites[6]);
    assertEquals(7, game.player.tag);
    assertEquals(6, game.sprites[6].type);
    assertEquals(20, view.player.points);
    assertEquals(Arrays.asList("delivered baggage"), exchanges());
  }

  @Test
  public void deliveriesScoreByLevel()
  {
    for(int level = 0; level < 3; level++)
    {
      startup view = new startup(level);
      // The award scales with the level: 10 gives 10 at level 0, 20 at level 1 and 30 at level 2.
      view.game.awardPoints(10);
      assertEquals(10 * (level + 1), view.player.points);
    }
  }

  @Test
  public void fullBeltsCostALifeAndTheLastEndsTheGame()
  {
    startup view = new startup(0);
    BaggageGame game = view.game;
    view.player.points = 50;
    // 32 means every slot is filled, so the next step finds the belts full.
    game.load = 32;
    events();
    game.step();
    // Type 5 marks the player while the round is lost.
    assertEquals(5, game.player.type);
    assertEquals(Arrays.asList("belts full"), events());
    // The lost round lasts four more steps in state 2 before step returns 3, with one life gone, 4
    // to 3 at level 0.
    for(int tick = 0; tick < 4; tick++)
      assertEquals(2, game.step());
    assertEquals(3, game.step());
    assertEquals(3, game.lives);
    // resume keeps lives and points but empties the belts and the load and sets the player back to
    // type 0.
    game.resume();
    assertEquals(2, game.getState());
    assertEquals(3, game.lives);
    assertEquals(50, view.player.points);
    assertEquals(0, game.load);
    assertEquals(0, game.player.type);
    for(Sprite sprite : game.sprites)
      assertEquals(10, sprite.type);
    // With one life left the same six steps end in state 4 and 0 lives instead of state 3.
    game.lives = 1;
    game.load = 32;
    for(int tick = 0; tick < 5; tick++)
      game.step();
    assertEquals(4, game.step());
    assertEquals(0, game.lives);
  }

  private static byte[] save(GameSession game) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    game.writeSession(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  private static DataInputStream in(byte[] bytes)
  {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  @Test
  public void aSavedGameLoadsAsItWas() throws IOException
  {
    startup view = new startup(2);
    BaggageGame game = view.game;
    view.player.keys = 2;
    for(int tick = 0; tick < 60; tick++)
      game.step();
    view.player.points = 90;
    byte[] bytes = save(game);
    // saveSize must give the exact count of bytes written, since startup sizes its buffer with it.
    assertEquals(game.saveSize(), bytes.length);

    BaggageGame loaded = new BaggageGame();
    SessionItem item = new SessionItem(1, 1);
    loaded.begin();
    // The item has id 1 like the saved player, so its points come back from the save.
    loaded.readSession(in(bytes), new SessionItem[] {item}, view);
    assertEquals(2, loaded.getState());
    // 70 is level 2's tick interval, so the level comes back with the save.
    assertEquals(70, loaded.getTickInterval());
    // Index 32 compares the player after the 32 slots.
    for(int i = 0; i <= 32; i++)
    {
      Sprite was = i < 32 ? game.sprites[i] : game.player;
      Sprite now = i < 32 ? loaded.sprites[i] : loaded.player;
      assertArrayEquals(new int[] {was.type, was.x, was.y, was.drawX, was.drawY, was.frame, was.tag},
        new int[] {now.type, now.x, now.y, now.drawX, now.drawY, now.frame, now.tag});
    }
    assertEquals(game.time, loaded.time);
    assertEquals(game.load, loaded.load);
    assertEquals(game.lives, loaded.lives);
    assertEquals(90, item.points);
  }

  // a save of the player beside an item with other flags, and a reader that knows only the player
  private static SessionItem load(int flags, startup view) throws IOException
  {
    BaggageGame game = new BaggageGame();
    SessionItem player = new SessionItem(1, 1);
    game.begin();
    // The unknown id 7 is saved ahead of the player, so the reader must get past its bytes to
    // reach the player's.
    game.initialize(128, 128, 0, new SessionItem[] {new SessionItem(7, flags), player}, view, null);
    // Set after initialize, because attach zeroes points.
    player.points = 40;
    byte[] bytes = save(game);
    assertEquals(game.saveSize(), bytes.length);
    SessionItem item = new SessionItem(1, 1);
    BaggageGame loaded = new BaggageGame();
    loaded.begin();
    loaded.readSession(in(bytes), new SessionItem[] {item}, view);
    return item;
  }

  @Test
  public void unknownItemsAreSkippedUnlessRequired() throws IOException
  {
    startup view = new startup(0);
    // Flags 1 only saves the item, so the reader skips it and the player's 40 points still load.
    assertEquals(40, load(1, view).points);
    try
    {
      // Flags 3 adds bit 1, which must make a reader that lacks id 7 refuse.
      load(3, view);
      fail("loaded past an unknown required item");
    }
    catch(IOException expected)
    {
    }
  }

  @Test
  public void savingAndLoadingNeedTheRightState()
  {
    startup view = new startup(0);
    BaggageGame game = view.game;
    game.lives = 1;
    game.load = 32;
    // One life and full belts: six steps end the game, as in
    // fullBeltsCostALifeAndTheLastEndsTheGame.
    for(int tick = 0; tick < 6; tick++)
      game.step();
    assertEquals(4, game.getState());
    try
    {
      save(game);
      fail("saved a game that is over");
    }
    catch(IOException expected)
    {
    }
    try
    {
      // readSession must refuse because begin was never called on this game.
      new BaggageGame().readSession(in(new byte[671]), new SessionItem[] {new SessionItem(1, 1)}, view);
      fail("loaded into a session that was not begun");
    }
    catch(IOException expected)
    {
    }
  }

  @Test
  public void initializeRefusesASessionNotBegunOrWithoutItems()
  {
    startup view = new startup(0);
    // Without begin, initialize returns false.
    assertFalse(new BaggageGame().initialize(128, 128, 0, new SessionItem[] {view.player}, view, null));
    BaggageGame game = new BaggageGame();
    game.begin();
    try
    {
      // A null item array must be refused with exactly this message.
      game.readSession(in(new byte[671]), null, view);
      fail("loaded without items");
    }
    catch(IOException ex)
    {
      assertEquals("I can't initialize new game session", ex.getMessage());
    }
  }

  @Test
  public void endReturnsToBegunAndThePlayerLeaves()
  {
    startup view = new startup(0);
    view.player.points = 30;
    view.player.keys = 4;
    // end leaves the session begun but not set up: state 1, the player reset as SessionItem.reset
    // does, and no sprites.
    view.game.end();
    assertEquals(1, view.game.getState());
    assertEquals(0, view.player.points);
    assertEquals(0, view.player.keys);
    assertNull(view.game.sprites);
  }
}
