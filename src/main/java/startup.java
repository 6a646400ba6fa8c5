import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The session's listener and the program's start: plays the game in a window. The code ships no
 * art, so each sprite is drawn as a plain block coloured by its type, standing in for it.
 */
public class startup extends JPanel implements ActionListener, KeyListener
{
  // the world is drawn 3 pixels a unit, with a margin of 24 units for the belts' outer lanes
  private static final int scale = 3;
  private static final int margin = 24;
  private static final Path saveFile = Paths.get("baggage.sav");
  // by the event number that BaggageGame reports
  private static final String[] eventNames = {"took baggage", "delivered baggage",
    "dropped baggage into an empty slot", "new baggage", "baggage lost", "belts full"};
  // baggage for the left, right, top and bottom belts (types 6 to 9), then the empty slot (10)
  private static final Color[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.GRAY};

  public BaggageGame game;
  public SessionItem player;
  public Timer timer;

  // Sets up a new game at level 0, 1 or 2. Opens no window, so tests can use it too.
  public startup(int level)
  {
    game = new BaggageGame();
    player = new SessionItem(1, 1);
    game.begin();
    game.initialize(128, 128, level, new SessionItem[] {player}, this, game.getGameName());
    timer = new Timer(game.getTickInterval(), this);
    // A 128-unit world gives (128 + 2 * 24) * 3 = 528 pixels a side.
    setPreferredSize(new Dimension((game.width + 2 * margin) * scale, (game.height + 2 * margin) * scale));
    setBackground(Color.BLACK);
    setFocusable(true);
    addKeyListener(this);
  }

  public static void main(String[] args)
  {
    startup view = new startup(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    JFrame frame = new JFrame(view.game.getGameName());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(view);
    frame.pack();
    frame.setVisible(true);
    // Key events go only to the focused component.
    view.requestFocusInWindow();
    view.timer.start();
  }

  public void onGameEvent(int ev)
  {
    // Tests read these lines from System.out, checking each name exactly.
    System.out.println(eventNames[ev]);
  }

  // one step of the game at each tick of the timer
  public void actionPerformed(ActionEvent e)
  {
    int state = game.step();
    // 3 means a life was lost; resuming at once starts the next round with empty belts.
    if(state == 3)
      game.resume();
    else if(state == 4)
      timer.stop();
    repaint();
  }

  public void keyPressed(KeyEvent e)
  {
    // Other keys give 0, so S and L keep the held arrows.
    player.keys |= keyBit(e.getKeyCode());
    if(e.getKeyCode() == KeyEvent.VK_S)
      save();
    else if(e.getKeyCode() == KeyEvent.VK_L)
      load();
  }

  public void keyReleased(KeyEvent e)
  {
    player.keys &= ~keyBit(e.getKeyCode());
  }

  public void keyTyped(KeyEvent e)
  {
  }

  // the arrow keys' bits in the player's keys
  private static int keyBit(int code)
  {
    switch(code)
    {
      case KeyEvent.VK_LEFT:
        return 1;
      case KeyEvent.VK_RIGHT:
        return 2;
      case KeyEvent.VK_UP:
        return 4;
      case KeyEvent.VK_DOWN:
        return 8;
    }
    return 0;
  }

  private void save()
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(game.saveSize());
    try
    {
      game.writeSession(new DataOutputStream(buffer));
      // The file is written only after writeSession succeeds, so a refusal keeps the old save.
      Files.write(saveFile, buffer.toByteArray());
    }
    catch(IOException ex)
    {
      // writeSession refuses without a message when no game is in play
      System.err.println("Not saved: " + (ex.getMessage() == null ? "no game in play" : ex));
    }
  }

  // Loads into a new session, so that the game running goes on when the load fails.
  private void load()
  {
    BaggageGame loaded = new BaggageGame();
    int points = player.points;
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(saveFile)));
      loaded.begin();
      // Passing the same items lets the save restore this player's points.
      loaded.readSession(in, game.items, this);
      game = loaded;
      // The loaded level sets the tick; start revives a timer that game over stopped.
      timer.setDelay(game.getTickInterval());
      timer.start();
    }
    catch(NoSuchFileException ex)
    {
      System.err.println("Not loaded: no save file " + saveFile);
    }
    catch(IOException | RuntimeException ex)
    {
      // the failed read has already attached the player to the new session
      player.points = points;
      System.err.println("Not loaded: broken save file (" + ex + ")");
    }
    repaint();
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    for(int i = 0; i < game.sprites.length; i++)
      if(game.sprites[i].active)
        fillBlock(g, game.sprites[i], 0, colours[game.sprites[i].type - 6]);
    fillBlock(g, game.player, 0, Color.WHITE);
    // what the player holds, 10 for nothing
    if(game.player.tag != 10)
      fillBlock(g, game.player, game.player.width / 4, colours[game.player.tag - 6]);
    g.setColor(Color.WHITE);
    g.drawString("Points " + player.points + "   Lives " + game.lives + "   Load " + game.load, 8, 16);
    if(game.getState() == 4)
      g.drawString("GAME OVER", getWidth() / 2 - 32, getHeight() / 2 - 48);
  }

  // the sprite's block, less inset (fixed point) on each side
  private void fillBlock(Graphics g, Sprite sprite, int inset, Color colour)
  {
    g.setColor(colour);
    g.fillRect(toScreen(sprite.drawX + inset), toScreen(sprite.drawY + inset),
      (sprite.width - 2 * inset) * scale / 256, (sprite.height - 2 * inset) * scale / 256);
  }

  private static int toScreen(int fixed)
  {
    // The centre, 16384, becomes (16384 + 24 * 256) * 3 / 256 = 264 pixels.
    return (fixed + margin * 256) * scale / 256;
  }
}
