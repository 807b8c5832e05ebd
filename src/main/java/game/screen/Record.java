package game.screen;

/**
 * One row of the records table, as the records server sends it.
 */
public final class Record {
    public int rank;
    public String name;
    public String playerId;
    public long score;
}
