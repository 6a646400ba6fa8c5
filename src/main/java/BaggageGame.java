/*
 * Runs a baggage-sorting round with four conveyor belts, one along each edge of the world, each
 * carrying eight slots around a rectangular loop. Each step moves every active slot one notch
 * along its belt, lets the player trade with the slot it faces, turns slots that leave the board
 * into new bags or back into empty slots, then reads the keys to move the player. The load rises
 * with each new bag and falls when a bag leaves on its own belt. At 32 the player switches to the
 * end animation that costs a life.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BaggageGame extends GameSession
{
  /**
   * World size in the same fixed-point units as sprite positions, 256 per unit of the width passed
   * to initialize; static, so all instances share the size set by the latest initialize.
   */
  private static int worldWidth;
  private static int worldHeight;

  /**
   * The 32 belt slots, eight per belt; a slot's tag is its belt (0 left, 1 right, 2 top, 3 bottom)
   * and its type is 6 to 9 for a bag or 10 for an empty slot.
   */
  public Sprite[] sprites;
  /**
   * Type 0 is the centre pose, 1 to 4 face the left, top, right and bottom belts, and 5 is the end
   * animation; tag holds the carried type, 10 meaning empty-handed.
   */
  public Sprite player;
  public int lives;
  /**
   * Raised when an empty slot turns into a bag, lowered when a bag is lost from its own belt.
   */
  public int load;
  /**
   * Value of time at the latest spawn; a new bag needs time to exceed lastSpawn + spawnGap.
   */
  public int lastSpawn;
  /**
   * Tick counter, raised once at the end of every step.
   */
  public int time;
  private int tickInterval;
  public int spawnGap;
  /**
   * Type given to the latest spawned bag; the next spawn uses the type after it.
   */
  public int nextType;
  public InputState input;

  // per type: width, height, (unused), (unused), hit width, hit height, frames, delay, anchor, play mode
  private static final int[] spriteTable = {
     5120,  5120,   0,   0,    5120,  5120,   3,   1,  0,  1,  // player, centre
     5120,  5120,   0,   0,    5120,  4096,   3,   1,  0,  1,  // player, left
     5120,  5120,   0,   0,    4096,  5120,   3,   1,  0,  1,  // player, up
     5120,  5120,   0,   0,    5120,  4096,   3,   1,  0,  1,  // player, right
     5120,  5120,   0,   0,    4096,  5120,   3,   1,  0,  1,  // player, down
     5120,  5120,   0,   0,    5120,  1024,   5,   1,  0,  1,  // player, belts full
     3328,  3328,   0,   0,    3328,  3328,   5,   1,  0,  1,  // baggage for the left belt
     3328,  3328,   0,   0,    3328,  3328,   5,   1,  0,  1,  // baggage for the right belt
     3328,  3328,   0,   0,    3328,  3328,   5,   1,  0,  1,  // baggage for the top belt
     3328,  3328,   0,   0,    3328,  3328,   5,   1,  0,  1,  // baggage for the bottom belt
     2560,  2560,   0,   0,    2560,  2560,   5,   1,  0,  1   // empty belt slot
  };

  /**
   * Gives a sprite one of the eleven table types (num must be 0 to 10): copies its row into the
   * animation setup, centres the hit box inside the sprite and marks it active; tag is left
   * untouched.
   */
  private void applyType(Sprite sprite, int num)
  {
    sprite.type = num;
    // Each row is ten ints, so type n starts at index 10n.
    num *= 10;
    int w = spriteTable[num++];
    int h = spriteTable[num++];
    int reservedX = spriteTable[num++];
    int reservedY = spriteTable[num++];
    int hitWidth = spriteTable[num++];
    int hitHeight = spriteTable[num++];
    int frames = spriteTable[num++];
    int delay = spriteTable[num++];
    int anchor = spriteTable[num++];
    int playMode = spriteTable[num++];
    // startFrame is 0, so applying a type restarts its animation even when the type does not
    // change.
    sprite.configure(playMode, anchor, w, h, frames, 0, delay);
    // The subtraction binds before the shift, so each offset is half the gap between size and hit
    // size. Example: type 1 is 5120 by 5120 with a 5120 by 4096 box, giving (0, 512).
    sprite.setHitBox(w - hitWidth >> 1, h - hitHeight >> 1, hitWidth, hitHeight);
    sprite.active = true;
  }

  // returns null when every sprite is in use
  private Sprite findFreeSprite()
  {
    // Scans in index order, so the lowest free slot is reused first.
    for(int i = 0; i < 32; i++)
    {
      if(!(sprites[i]).active)
        return sprites[i];
    }
    return null;
  }

  /**
   * Runs one tick for each active slot: steps its animation, handles a trade with the player,
   * checks whether it has left the board, then moves it 256 units along its loop. Because step
   * calls this before updatePlayer, trades use the player's pose from the previous tick.
   */
  private void updateSprites()
  {
    for(int i = 0; i < 32; i++)
    {
      Sprite sprite = sprites[i];
      if(!sprite.active)
        continue;
      sprite.advance();
      // Belt index set when the slot was spawned.
      int side = sprite.tag;
      // the player's direction selects the belt it exchanges baggage with
      switch(player.type)
      {
        case 1:
          // Only slots on the visible half of the left belt (x > 0) in the player's row can trade;
          // player.tag 6 means the player holds a bag for this belt.
          if(side == 0 && sprite.x > 0 && sprite.y == player.y)
          {
            switch(player.tag)
            {
              // Delivering: the bag goes onto the belt and the player takes whatever the slot
              // held, so a full slot swaps bags and an empty one leaves the player empty-handed;
              // scores 10 before difficulty scaling.
              case 6:
                player.tag = sprite.type;
                applyType(sprite, 6);
                awardPoints(10);
                listener.onGameEvent(1);
                break;
              // Empty-handed: the player takes the slot's content and the slot becomes empty;
              // event 0 fires only when a bag was actually picked up.
              case 10:
                player.tag = sprite.type;
                applyType(sprite, 10);
                if(player.tag != 10)
                  listener.onGameEvent(0);
                break;
              // Holding a bag for another belt: it can only be set down on an empty slot, leaving
              // the player empty-handed.
              default:
                if(sprite.type == 10) {
                  applyType(sprite, player.tag);
                  player.tag = 10;
                  listener.onGameEvent(2);
                }
            }
          }
          break;
        case 2:
          // Same trade for the top belt, matched by column, delivering type 8.
          if(side == 2 && sprite.y > 0 && sprite.x == player.x) {
            switch(player.tag)
            {
              case 8:
                player.tag = sprite.type;
                applyType(sprite, 8);
                awardPoints(10);
                listener.onGameEvent(1);
                break;
              case 10:
                player.tag = sprite.type;
                applyType(sprite, 10);
                if(player.tag != 10)
                  listener.onGameEvent(0);
                break;
              default:
                if(sprite.type == 10) {
                  applyType(sprite, player.tag);
                  player.tag = 10;
                  listener.onGameEvent(2);
                }
            }
          }
          break;
        case 3:
          // Same trade for the right belt, matched by row on its visible half (x < worldWidth),
          // delivering type 7.
          if(side == 1 && sprite.x < worldWidth && sprite.y == player.y) {
            switch(player.tag)
            {
              case 7:
                player.tag = sprite.type;
                applyType(sprite, 7);
                awardPoints(10);
                listener.onGameEvent(1);
                break;
              case 10:
                player.tag = sprite.type;
                applyType(sprite, 10);
                if(player.tag != 10)
                  listener.onGameEvent(0);
                break;
              default:
                if(sprite.type == 10) {
                  applyType(sprite, player.tag);
                  player.tag = 10;
                  listener.onGameEvent(2);
                }
            }
          }
          break;
        case 4:
          // Same trade for the bottom belt, matched by column, delivering type 9.
          if(side == 3 && sprite.y < worldHeight && sprite.x == player.x) {
            switch(player.tag)
            {
              case 9:
                player.tag = sprite.type;
                applyType(sprite, 9);
                awardPoints(10);
                listener.onGameEvent(1);
                break;
              case 10:
                player.tag = sprite.type;
                applyType(sprite, 10);
                if(player.tag != 10)
                  listener.onGameEvent(0);
                break;
              default:
                if(sprite.type == 10) {
                  applyType(sprite, player.tag);
                  player.tag = 10;
                  listener.onGameEvent(2);
                }
            }
          }
          break;
      }
      boolean spriteLost = false;
      int worldLMargin = -sprite.width / 2;
      int worldRMargin = worldWidth + sprite.width / 2;
      int worldTMargin = -sprite.height / 2;
      int worldBMargin = worldHeight + sprite.height / 2;
      // Lost means more than half its own size beyond an edge while sharing the player's x or y,
      // which can happen as a slot on a belt's hidden half crosses the player's row or column.
      // Example: an empty slot is 2560 wide, so on the left belt any x below -1280 is outside, and
      // that belt's hidden side runs at x = -2816.
      if((sprite.x < worldLMargin || sprite.x > worldRMargin ||
          sprite.y < worldTMargin || sprite.y > worldBMargin) &&
          (sprite.x == player.x || sprite.y == player.y))
        spriteLost = true;
      switch(sprite.type)
      {
        case 10:
          // A lost empty slot becomes new baggage once more than spawnGap ticks have passed
          // since the last one. Types cycle 7, 8, 9, 6 from the initial 6, and each adds one to
          // the load.
          if(lastSpawn + spawnGap < time && spriteLost) {
            lastSpawn = time;
            if(nextType < 9) nextType++;
            else
              nextType = 6;
            applyType(sprite, nextType);
            listener.onGameEvent(3);
            load++;
            // Cleared so the fall-through below does not turn the new bag straight back into an
            // empty slot.
            spriteLost = false;
          }
          // falls through
        case 6:
        case 7:
        case 8:
        case 9:
          // Baggage lost from its own belt becomes an empty slot and takes one off the load.
          if(spriteLost){
            // An empty slot that falls through matches none of these tests, and a bag lost from
            // another belt stays a bag.
            if(side == 0 && (sprite.type == 6)) {
              applyType(sprite, 10);
              listener.onGameEvent(4);
              load--;
            }
            if(side == 1 && (sprite.type == 7)) {
              applyType(sprite, 10);
              listener.onGameEvent(4);
              load--;
            }
            if(side == 2 && (sprite.type == 8)) {
              applyType(sprite, 10);
              listener.onGameEvent(4);
              load--;
            }
            if(side == 3 && (sprite.type == 9)) {
              applyType(sprite, 10);
              listener.onGameEvent(4);
              load--;
            }
          }
          break;
      }
      // (cx, cy) is the loop's centre and top, bottom, left, right its edges; the defaults are
      // replaced for tags 0 to 3.
      int sx = sprite.x;
      int sy = sprite.y;
      int cx = 16384;
      int cy = worldHeight / 2;
      int top = 8192;
      int left = cx - 2816;
      int right = cx + 2816;
      int bottom = 24576;

      switch(sprite.tag) {
        // Left belt: centred on x = 0, 5632 wide and 16384 tall, so half of the loop lies left of
        // the board.
        case 0:
          cx = 0;
          cy = worldHeight / 2;
          top = cy - 8192;
          left = cx - 2816;
          right = cx + 2816;
          bottom = cy + 8192;
          break;
        case 1:
          cx = worldWidth - 256;
          cy = worldHeight / 2;
          top = cy - 8192;
          left = cx - 2816;
          right = cx + 2816;
          bottom = cy + 8192;
          break;
        // Top and bottom belts are the same loop turned sideways, 16384 wide and 5632 tall.
        case 2:
          cx = worldWidth / 2;
          cy = 0;
          top = cy - 2816;
          left = cx - 8192;
          right = cx + 8192;
          bottom = cy + 2816;
          break;
        case 3:
          cx = worldWidth / 2;
          cy = worldHeight - 256;
          top = cy - 2816;
          left = cx - 8192;
          right = cx + 8192;
          bottom = cy + 2816;
          break;
      }
      // move the sprite one step around its belt
      if(sy > top && sy < bottom) {
        if(sx > cx)
          sy += 256;
        else
          sy -= 256;
      }
      else if(sy < cy) {
        if(sx < right)
          sx += 256;
        else
          sy += 256;
      }
      else if(sx > left)
        sx -= 256;
      else
        sy -= 256;
      sprite.setPosition(sx, sy);
    }
  }

  /**
   * Moves the player for one tick and reports whether it is still in play: returns false only in
   * the end pose once its advance reports the sequence done, which step counts as a lost life.
   * With 5 frames and delay 1, that is the fifth call after the switch.
   */
  private boolean updatePlayer(int keys)
  {
    if(player.type == 5)
      return !player.advance();
    player.advance();
    // From the centre a key moves the player 6400 units toward a belt; a facing pose returns to
    // the centre as soon as its key is released. Key bits: 1 left, 2 right, 4 top, 8 bottom.
    switch(player.type)
    {
      case 0:
      {
        if((keys & 1) != 0)
        {
          applyType(player, 1);
          player.setPosition(worldWidth / 2 - 6400, worldHeight / 2);
        }
        else if((keys & 2) != 0)
        {
          applyType(player, 3);
          player.setPosition(worldWidth / 2 + 6400, worldHeight / 2);
        }
        // A separate if, so when a horizontal and a vertical key are both held the vertical pose
        // is applied last and wins.
        if((keys & 4) != 0)
        {
          applyType(player, 2);
          player.setPosition(worldWidth / 2, worldHeight / 2 - 6400);
        }
        else if((keys & 8) != 0)
        {
          applyType(player, 4);
          player.setPosition(worldWidth / 2, worldHeight / 2 + 6400);
        }
        break;
      }
      case 2:
      {
        if((keys & 4) == 0)
        {
          applyType(player, 0);
          player.setPosition(worldWidth / 2, worldHeight / 2);
        }
        break;
      }
      case 3:
      {
        if((keys & 2) == 0) {
          applyType(player, 0);
          player.setPosition(worldWidth / 2, worldHeight / 2);
        }
        break;
      }
      case 4:
      {
        if((keys & 8) == 0) {
          applyType(player, 0);
          player.setPosition(worldWidth / 2, worldHeight / 2);
        }
        break;
      }
      case 1:
      {
        if((keys & 1) == 0) {
          applyType(player, 0);
          player.setPosition(worldWidth / 2, worldHeight / 2);
        }
      }
    }
    // A load of 32 ends the round through type 5, and later calls go straight to the early return
    // above.
    if(this.load >= 32) {
      applyType(player, 5);
      player.setPosition(worldWidth / 2, worldHeight / 2);
      this.listener.onGameEvent(5);
    }
    return true;
  }

  /**
   * Lays out eight empty slots per belt, four along the visible side 5632 apart, then four back
   * along the hidden side. Example, belt 0: y = 8192, 13824, 19456, 25088 at x = 2816, then the
   * same rows in reverse at x = -2816. The 32 slots fill the array exactly; positions only advance
   * when a sprite was found.
   */
  private void spawnSprites()
  {
    int slotY = worldHeight / 2 - 8192;
    int slotX = 16384;
    int stepX = 0;
    int stepY = 0;
    for(int i = 0; i < 4; i++)
    {
      switch(i)
      {
        case 0:
        {
          slotY = worldHeight / 2 - 8192;
          slotX = 2816;
          stepY = 5632;
          stepX = 0;
          break;
        }
        case 1:
        {
          slotY = worldHeight / 2 - 8192;
          slotX = worldWidth - 256 + 2816;
          stepY = 5632;
          stepX = 0;
          break;
        }
        case 2:
        {
          slotY = 2816;
          slotX = worldWidth / 2 - 8192;
          stepX = 5632;
          stepY = 0;
          break;
        }
        case 3: {
          slotY = worldHeight - 256 + 2816;
          slotX = worldWidth / 2 - 8192;
          stepX = 5632;
          stepY = 0;
          break;
        }
      }// switch i
      for(int spawnIter = 0; spawnIter < 4; spawnIter++)
      {
        Sprite sprite = findFreeSprite();
        if(sprite != null)
        {
          applyType(sprite, 10);
          sprite.active = true;
          sprite.setPosition(slotX, slotY);
          sprite.tag = i;
          slotY += stepY;
          slotX += stepX;
        }
      }
      // One of the two moves undoes the last advance along the belt, the other crosses 5632 to the
      // far side, as 2816 becoming -2816 on belt 0.
      slotX -= 5632;
      slotY -= 5632;
      for(int spawnIter = 4; spawnIter < 8; spawnIter++)
      {
        Sprite sprite = findFreeSprite();
        if(sprite != null)
        {
          applyType(sprite, 10);
          sprite.active = true;
          sprite.setPosition(slotX, slotY);
          sprite.tag = i;
          slotY -= stepY;
          slotX -= stepX;
        }
      }
    }
  }

  /**
   * Sets up a new round after the base checks: sizes the world, picks speed, lives and spawn gap
   * by level, clears the counters, puts the player empty-handed at the centre and fills the belts
   * with empty slots.
   */
  public boolean initialize(int w, int h, int level, SessionItem[] newItems, startup newListener, String name)
  {
    // When super.initialize refuses, false returns before any field here is touched. Otherwise
    // createState has run, so player and sprites exist below.
    if(!super.initialize(w, h, level, newItems, newListener, name))
      return false;

    // The height is fixed at 128 units whatever h is.
    worldWidth = 256 * w;
    worldHeight = 32768;
    // Other levels keep the previous interval, lives and spawnGap.
    switch(level)
    {
      case 0:
        tickInterval = 130;
        lives = 4;
        spawnGap = 8;
        break;
      case 1:
        tickInterval = 100;
        lives = 3;
        spawnGap = 7;
        break;
      case 2:
        tickInterval = 70;
        lives = 2;
        spawnGap = 6;
        break;
    }
    time = 0;
    // With lastSpawn at 0, the first bag appears no earlier than tick 9 when spawnGap is 8.
    lastSpawn = time;
    nextType = 6;
    load = 0;
    applyType(player, 0);
    player.setPosition(worldWidth / 2, worldHeight / 2);
    player.tag = 10;
    spawnSprites();
    return true;
  }

  public void resume()
  {
    // Rebuilds the board from scratch, with new sprites and time and load back to 0; lives are
    // kept.
    super.resume();
    // Recreating the sprites gives every slot a fresh inactive sprite, so spawnSprites can place
    // all 32 again.
    releaseResources();
    createState();
    time = 0;
    lastSpawn = time;
    nextType = 6;
    load = 0;
    applyType(player, 0);
    player.setPosition(worldWidth / 2, worldHeight / 2);
    player.tag = 10;
    spawnSprites();
  }

  public String getGameName() {
    return "BAGGAGE";
  }

  /**
   * Allocates the 32 slot sprites, indexed 0 to 31, and the player with index -1; all start
   * inactive until applyType.
   */
  public boolean createState()
  {
    sprites = new Sprite[32];
    for(int i = 0; i < 32; ++i)
    {
      sprites[i] = new Sprite(i);
    }
    player = new Sprite(-1);
    input = new InputState();
    return true;
  }

  /**
   * sprites and player stay null until createState runs again, so step must not run in between.
   */
  public void releaseResources()
  {
    sprites = null;
    player = null;
    Runtime.getRuntime().gc();
  }

  public int extraSize()
  {
    // Matches writeExtra: 33 sprites at 19 bytes each (a type byte plus 18 from writeState) and
    // six 4-byte ints, 33 × 19 + 24 = 651. Must change whenever writeExtra or Sprite.writeState
    // does.
    return 651;
  }

  /**
   * Order must stay in step with readExtra, with each sprite's type byte ahead of its state.
   */
  public void writeExtra(DataOutputStream out) throws IOException
  {
    for(int i = 0; i < 32; ++i)
    {
      out.writeByte(sprites[i].type);
      sprites[i].writeState(out);
    }
    out.writeByte(player.type);
    player.writeState(out);
    out.writeInt(lives);
    out.writeInt(time);
    out.writeInt(lastSpawn);
    out.writeInt(spawnGap);
    out.writeInt(nextType);
    out.writeInt(load);
  }

  public void readExtra(DataInputStream in) throws IOException
  {
    for(int i = 0; i < 32; ++i)
    {
      byte type = in.readByte();
      // applyType comes first because configure resets frame, timer and direction and sets the
      // draw offsets; readState then restores the saved values, overwrites active, and positions
      // the sprite with those offsets.
      applyType(sprites[i], type);
      sprites[i].readState(in);
    }
    byte type = in.readByte();
    applyType(player, type);
    player.readState(in);
    lives = in.readInt();
    time = in.readInt();
    lastSpawn = in.readInt();
    spawnGap = in.readInt();
    nextType = in.readInt();
    load = in.readInt();
  }

  /**
   * One tick: item 0 is updated with this session and the input, then slots move and trade, then
   * the player moves. A false from updatePlayer costs a life; at zero the active items are cleared
   * and the state becomes 4, otherwise 3. time advances on every call, and the state after this
   * tick is returned.
   */
  public int step()
  {
    items[0].update(this, input);
    updateSprites();
    if(!updatePlayer(input.keys))
    {
      lives--;
      if(lives == 0)
      {
        activeItems = null;
        setState(4);
      }
      else
        setState(3);
    }
    time++;
    return state;
  }

  /**
   * Level 1 doubles, level 2 triples (x shifted left one plus x), others pass unchanged. Example:
   * a delivery's 10 becomes 20 or 30.
   */
  public void awardPoints(int points) {
    switch(getDifficulty())
    {
      case 1:
        points = points << 1;
        break;
      case 2:
        points = (points << 1) + points;
        break;
    }
    items[0].addPoints(points, false);
  }

  public int getTickInterval() {
    return tickInterval;
  }
}
