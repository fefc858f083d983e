/*
 * Checks ScoreStore against the record store of a freshly started Phone's MIDlet. It tests the
 * limit of five scores a level, the replacement of the weakest, and which record findSlot offers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The high scores in the record store "Scores": what is kept, what is replaced. */
public class ScoreStoreTest
{
    private ScoreStore store;

    @Before
    public void open() throws Exception
    {
        store = new ScoreStore(new Phone().midlet);
    }

    private int pointsOf(int recordId) throws Exception
    {
        // Takes the record's first int as its points.
        return new DataInputStream(new ByteArrayInputStream(store.readRecord(recordId))).readInt();
    }

    @Test
    public void keepsFiveScoresALevelAndDeleteStoreRemovesThem() throws Exception
    {
        for (int points = 1; points <= 5; points++)
        {
            store.saveScore(0, points, 10, 0, "P" + points);
        }
        assertEquals(5, store.getRecordCount());
        store.saveScore(0, 0, 10, 0, "LOW"); // beats none: not saved
        store.saveScore(0, 7, 10, 0, "TOP"); // overwrites the weakest, record 1
        assertEquals(5, store.getRecordCount());
        // Record 1 held 1 point, the fewest, so 7 points overwrite it in place and the count stays
        // at five.
        assertEquals(7, pointsOf(1));
        store.close();
        store.deleteStore();
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void findSlotPicksTheWeakestOfTheLevel() throws Exception
    {
        store.saveScore(0, 10, 20, 0, "A"); // record 1
        store.saveScore(0, 8, 30, 0, "B");  // record 2
        store.saveScore(0, 8, 20, 0, "C");  // record 3: the weakest of level 0
        store.saveScore(0, 12, 5, 0, "D");  // record 4
        store.saveScore(0, 1, 1, 1, "E");   // record 5, level 1
        // Level 0 holds only four scores, so 0 is returned and a new record is added.
        assertEquals("fewer than five kept", 0, store.findSlot(0, 0, 0));
        store.saveScore(0, 9, 9, 0, "F");   // record 6
        assertEquals(3, store.findSlot(12, 0, 0));
        // Records 2 and 3 both have 8 points. Record 3 counts as weaker because its time is lower,
        // so 8 points at 25 s beat it.
        assertEquals("equal points, more time", 3, store.findSlot(8, 25, 0));
        assertEquals("equal points, less time", -1, store.findSlot(8, 15, 0));
        assertEquals("beats none", -1, store.findSlot(7, 99, 0));
        // Level 1 holds a single score, under five.
        assertEquals("other levels not counted", 0, store.findSlot(0, 0, 1));
    }
}
