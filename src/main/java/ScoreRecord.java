/**
 * Plain holder for one score entry: points, time left, level and player name.
 */
public class ScoreRecord {

    /**
     * Not read anywhere.
     */
    static final int minDefenders = 5;
    int points = 0;
    int timeLeft = 0;
    int level = 0;
    String playerName = null;
    
}
