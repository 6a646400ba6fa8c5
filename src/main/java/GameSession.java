/*
 * Holds a session's size, difficulty, variant, listener and items, and moves through numbered
 * states. begin sets state 1, which initialize and readSession require; initialize attaches the
 * items, asks the subclass to build its state and moves to 2, the state writeSession needs. A save
 * is a header, item records ended by 255, then the subclass's extra data, and readSession replays
 * that order through initialize and setVariant. Extending Random gives each session its own
 * generator for nextUpTo.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class GameSession extends Random {

  public static final int[] sineTable = {
    0, 25, 50, 74, 98, 121,
    142, 162, 181, 198, 213, 226,
    237, 245, 251, 255, 256, 255,
    251, 245, 237, 226, 213, 198,
    181, 162, 142, 121, 98, 74,
    50, 25, 0, -25, -50, -74,
    -98, -121, -142, -162, -181, -198,
    -213, -226, -237, -245, -251, -255,
    -256, -255, -251, -245, -237, -226,
    -213, -198, -181, -162, -142, -121,
    -98, -74, -50, -25};

  public int width;
  public int height;
  /**
   * State before the latest setState call; saved and restored with the session.
   */
  public int previousState;
  public int variant;
  public int difficulty;
  public int state;
  public startup listener;
  public SessionItem[] activeItems;
  public SessionItem[] items;

  // random value in the range [0, bound]
  public int nextUpTo(int bound)
  {
    bound++;
    // Computes floor(v × (bound + 1) / 2^31) for a non-negative 31-bit v, in a long so the product
    // cannot overflow. Example, bound 9: v = 2^30 gives 10 × 2^30 >>> 31 = 5.
    return (int)((long)Math.abs(nextInt()) * bound >>> 31);
  }

  public void setState(int newState)
  {
    previousState = state;
    state = newState;
  }

  public boolean begin()
  {
    setState(1);

    return true;
  }

  public void reset()
  {
    setState(0);
  }

  /**
   * Fails unless in state 1 with items given; the fields are replaced before attachItems, so a
   * later failure returns false with them already set and the state still 1.
   */
  public boolean initialize(int w, int h, int level, SessionItem[] newItems, startup newListener, String name)
  {
    if(state != 1)
      return false;
    if(newItems == null)
      return false;
    
    width = w;
    height = h;
    difficulty = level;
    listener = newListener;
    items = newItems;
    activeItems = null;

    if(!attachItems())
      return false;

    if(!createState())
      return false;
    setState(2);

    return true;
  }

  /**
   * Goes back to state 1 so a new initialize or readSession is allowed, after the subclass frees
   * its state and the items reset.
   */
  public void end()
  {
    setState(1);
    releaseResources();
    if(items != null) {
      resetItems();
    }
    activeItems = null;
  }

  /**
   * Returns to state 2 from 3, 5 or any state 10 and up; only from 3 are the items reactivated,
   * and other states are left unchanged.
   */
  public void resume()
  {
    if(state == 5)
      setState(2);
    else if(state == 3)
    {
      setState(2);
      activateItems();
    }
    else if(state >= 10)
      setState(2);
  }

  public int getState()
  {
    return state;
  }

  /**
   * Allowed only in states 4 and 2; with no items it fails after the variant is already stored.
   */
  public boolean setVariant(int newVariant)
  {
    if(state != 4 && state != 2)
      return false;
    activeItems = null;
    variant = newVariant;
    if(items == null)
      return false;
    setState(2);
    return true;
  }

  public int getDifficulty()
  {
    return difficulty;
  }

  public void writeSession(DataOutputStream out) throws IOException
  {
    if(state != 2)
      throw new IOException();
    
    out.writeInt(width);
    out.writeInt(height);
    out.writeByte(difficulty);
    out.writeByte(previousState);
    out.writeByte(variant);
    for(int i = 0; i < items.length; i++)
    {
      SessionItem item = items[i];
      // Only items with flag bit 1 are saved: id, flags, a 16-bit size, then the item's own data.
      if((item.getFlags() & 1) != 0)
      {
        out.writeByte(item.id);
        out.writeByte(item.getFlags());
        out.writeShort(item.getSize());
        item.write(out);
      }
    }
    out.writeByte(255);
    writeExtra(out);
  }

  /**
   * Needs state 1. The saved previousState is applied after initialize and setVariant, since both
   * overwrite it through setState.
   */
  public void readSession(DataInputStream in, SessionItem[] newItems, startup newListener) throws IOException
  {
    if(in == null)
      throw new IOException();
    if(state != 1)
      throw new IOException();

    int savedWidth = in.readInt();
    int savedHeight = in.readInt();
    byte savedDifficulty = in.readByte();
    byte savedPreviousState = in.readByte();
    byte savedVariant = in.readByte();
    if(!initialize(savedWidth, savedHeight, savedDifficulty, newItems, newListener, null))
    {
      throw new IOException("I can't initialize new game session");
    }
    if(!setVariant(savedVariant))
    {
      end();
      throw new IOException();
    }
    previousState = savedPreviousState;
    while(true)
    {
      byte id = in.readByte();
      // The 255 terminator reads back as -1 because readByte is signed.
      if(id == -1)
      {
        try
        {
          readExtra(in);
          return;
        }
        catch(IOException ex)
        {
          end();
          ex.printStackTrace();
          throw new IOException();
        }
      }
      byte flags = in.readByte();
      int length = in.readUnsignedShort();
      SessionItem item = findItem(id);
      if(item == null)
      {
        // An unknown item is skipped by its stored length, but flag bit 2 makes it abort the load.
        if((flags & 2) == 0)
          in.skipNBytes(length);
        else
          throw new IOException();
      }
      else
        item.read(in);
    }
  }

  public int saveSize()
  {
    // Counts the bytes writeSession emits: 9 for width, height and difficulty, one each for
    // previousState and variant, 4 header bytes plus data per saved item and a terminator.
    // Example: saved items of 10 and 20 bytes give 11 + 14 + 24 + 1 = 50, plus extraSize.
    int size = 9;
    size++; // previousState
    size++; // variant
    if(items != null)
    {
      for(int i = 0; i < items.length; i++)
      {
        if((items[i].getFlags() & 1) != 0)
        {
          size += 4;
          size += items[i].getSize();
        }
      }
      size++;
    }
    else
      size += 100;
    return size + extraSize();
  }

  public SessionItem[] getActiveItems()
  {
    return activeItems;
  }

  public SessionItem findItem(int id)
  {
    for(int i = 0; i < items.length; i++)
      if((items[i]).id == id)
        return items[i];
    return null;
  }

  public boolean attachItems()
  {
    // Stops at the first item that refuses, leaving the earlier ones attached.
    for(int i = 0; i < items.length; i++)
      if(!items[i].attach(this))
        return false;
    return true;
  }

  public void activateItems()
  {
    for(int i = 0; i < items.length; i++)
      items[i].activate();
  }

  public void resetItems()
  {
    for(int i = 0; i < items.length; i++)
      items[i].reset();
  }

  public abstract int extraSize();
  public abstract boolean createState();
  public abstract void releaseResources();
  public abstract void writeExtra(DataOutputStream out) throws IOException;
  public abstract void readExtra(DataInputStream in) throws IOException;
}
