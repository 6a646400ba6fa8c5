/*
 * Calls startup's key and timer handlers directly, with no window, and checks the game they drive.
 */
import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import org.junit.Test;

// The start's own rules, driven without a window: its key handlers and timer ticks.
public class startupTest
{
  private static KeyEvent key(startup view, int id, int code)
  {
    return new KeyEvent(view, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
  }

  @Test
  public void keysReachThePlayerAndARoundOverStartsTheNext()
  {
    startup view = new startup(0);
    view.keyPressed(key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP));
    // actionPerformed never reads its event, so null is enough for a tick.
    view.actionPerformed(null);
    assertEquals(2, view.game.player.type);
    view.keyReleased(key(view, KeyEvent.KEY_RELEASED, KeyEvent.VK_UP));
    view.actionPerformed(null);
    assertEquals(0, view.game.player.type);

    // The first step finds the belts full, four more stay at 2, the sixth returns 3 and the
    // handler resumes: 3 lives, empty load.
    view.game.load = 32;
    for(int tick = 0; tick < 6; tick++)
      view.actionPerformed(null);
    assertEquals(2, view.game.getState());
    assertEquals(3, view.game.lives);
    assertEquals(0, view.game.load);
  }
}
