/*
 * Holds one animated sprite's position, animation state and hit box. configure sets size, frames
 * and anchor, and the anchor decides the draw offset that setPosition adds to keep drawX and drawY
 * in step with x and y. advance steps the animation by its delay and play mode. readState and
 * writeState move the changing fields in a matching 18-byte layout, while size and animation setup
 * come from configure.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Sprite {
  public int playMode;
  public int width;
  public int height;
  public int x;
  public int y;
  public int frameCount;
  public int frameDelay;
  public int drawX;
  public int drawY;
  public int frame;
  public boolean reverse;
  public int frameTimer;
  public int offsetX;
  public int offsetY;
  public int type;
  public int tag;
  public boolean active;
  public int hitX;
  public int hitY;
  public int hitWidth;
  public int hitHeight;
  public boolean visible;
  public boolean marked;
  public int index;
  public int prevType;

  public Sprite(int idx)
  {
    active = false;
    index = idx;
    prevType = -1;
    marked = false;
  }

  public void setHitBox(int hx, int hy, int hw, int hh)
  {
    hitX = hx;
    hitY = hy;
    hitWidth = hw;
    hitHeight = hh;
  }

  public void configure(int mode, int anchor, int w, int h, int frames, int startFrame, int delay)
  {
    playMode = mode;
    width = w;
    height = h;
    frameCount = frames;
    frameDelay = delay;
    frameTimer = 0;
    frame = startFrame;
    reverse = false;
    // Low nibble of anchor places x: 0 centred, 1 left edge, 2 right edge; the high nibble does
    // the same for y with 0, 16 and 32, and other values keep the old offset. Example: width 5120
    // with anchor 0 gives offsetX -2560.
    switch((anchor & 15))
    {
      case 0:
        this.offsetX = -(this.width >> 1);
        break;
      case 1:
        this.offsetX = 0;
        break;
      case 2:
        this.offsetX = -this.width;
        break;
    }
    switch(anchor & 240)
    {
      case 0:
        this.offsetY = -(this.height >> 1);
        break;
      case 16:
        this.offsetY = 0;
        break;
      case 32:
        this.offsetY = -this.height;
        break;
    }
    // Recomputes draw coordinates with the new offsets.
    setPosition(x, y);
  }

  // returns true when the animation sequence has completed
  public boolean advance()
  {
    // The frame moves once every frameDelay calls. Mode 0 wraps to frame 0, mode 1 holds the last
    // frame and reports true on each later step, mode 2 bounces and reports true at each end;
    // other modes never change the frame.
    frameTimer++;
    if(frameTimer < frameDelay)
      return (false);
    frameTimer = 0;
    switch(playMode)
    {
      case 0:
        frame++;
        if(frame >= frameCount) {
          frame = 0;
          return (true);
        }
        return (false);
      case 1:
        frame++;
        if(frame >= frameCount) {
          frame = frameCount - 1;
          return (true);
        }
        return (false);
      case 2:
        if(reverse)
        {
          frame--;
          if(frame == 0) {
            reverse = false;
            return (true);
          }
          return (false);
        }
        frame++;
        if(frame == frameCount - 1) {
          reverse = true;
          return (true);
        }
        return (false);
    }
    return (false);
  }

  /**
   * Must read in writeState's order; frame and frameTimer are one unsigned byte each, so they come
   * back as 0 to 255.
   */
  public void readState(DataInputStream in) throws IOException
  {
    active = in.readBoolean(); // active
    visible = in.readBoolean(); // visible
    setPosition(in.readInt(), in.readInt());
    frame = in.readUnsignedByte(); // frame
    frameTimer = in.readUnsignedByte(); // frameTimer
    reverse = in.readBoolean(); // reverse
    tag = in.readInt(); // tag
    visible = in.readBoolean(); // visible
  }

  public void writeState(DataOutputStream out) throws IOException
  {
    out.writeBoolean(active);// active
    out.writeBoolean(visible);// visible
    out.writeInt(x);// x
    out.writeInt(y);// y
    out.writeByte(frame);// frame
    out.writeByte(frameTimer);// frameTimer
    out.writeBoolean(reverse);// reverse
    out.writeInt(tag); // tag
    out.writeBoolean(visible);// visible
  }

  public void setPosition(int px, int py)
  {
    this.x = px;
    this.y = py;
    this.drawX = this.x + this.offsetX;
    this.drawY = this.y + this.offsetY;
  }
}
