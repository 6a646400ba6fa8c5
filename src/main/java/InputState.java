/**
 * What the player does in one step. Key bits are 1 left, 2 right, 4 up and 8 down.
 */
public class InputState
{
  /**
   * Bits combine when keys are held together: 5 is left and up.
   */
  public int keys;
}
