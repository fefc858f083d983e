public class GameSettings
{
  //indicates whether sound is on or off
  public static boolean soundOn = true;
  //selected level
  public static int levelIndex = 0;
  //time available for each level
  public static int levelTimeLimits[] = {180, 180, 150};
  /**
   * Milliseconds per game frame for each level; indexed by levelIndex, so its length must match
   * levelTimeLimits.
   */
  public static int levelFrameDelays[] = {100, 75, 50};
}
