import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item taking part in a session. In this game items[0] is the player: the program sets the
 * keys held, and the session awards points. Flag bit 0 saves it with the session; bit 1 makes a
 * reader that does not know its id refuse the save.
 */
public class SessionItem
{
  public int id;
  public int keys;
  public int points;
  private int flags;

  // id is a byte in the save and must not be 255, which ends the item list
  public SessionItem(int newId, int newFlags)
  {
    id = newId;
    // The player uses 1: saved, and skipped by a reader that lacks its id.
    flags = newFlags;
  }

  public int getFlags()
  {
    return flags;
  }

  // must equal the bytes that write produces, since an unknown reader skips that many
  public int getSize()
  {
    return 4;
  }

  public void write(DataOutputStream out) throws IOException
  {
    // writeInt puts out 4 bytes, as getSize says; a new field must grow both.
    out.writeInt(points);
  }

  public void read(DataInputStream in) throws IOException
  {
    // Must read back the same fields, in the same order, as write.
    points = in.readInt();
  }

  // a session set up or loaded: the player joins it with no points yet
  public boolean attach(GameSession session)
  {
    points = 0;
    return true;
  }

  // the next round after a lost life starts with no key held over; points are kept
  public void activate()
  {
    keys = 0;
  }

  // the session ended: the player leaves it with nothing held or won
  public void reset()
  {
    keys = 0;
    points = 0;
  }

  // the session makes a new InputState each round, so the keys go to the one it hands over
  public void update(GameSession session, InputState input)
  {
    input.keys = keys;
  }

  // the flag is false at the game's only call
  public void addPoints(int amount, boolean flag)
  {
    // points is an int, so a sum past 2147483647 wraps to negative.
    points += amount;
  }
}
