/*
 * Keeps high scores in the record store named by STORE_NAME, each record holding points, time left
 * and level as ints followed by the player name. saveScore asks findSlot where a new score
 * belongs: append it while its level has fewer than minCount records, overwrite the weakest record
 * of that level, or drop it. The constructor calls open, which must succeed before the other
 * methods can reach recordStore. Most store failures are caught and ignored or turned into a
 * default value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class ScoreStore
{	private GameMIDlet midlet = null;

	private RecordStore recordStore;
    public static int currentSlot;
    
    static final String STORE_NAME = "Scores";
    public static int levelRookie = 1;
    public static int levelVeteran = 2;
    public static int levelSuperstar = 3;
    static final int minCount = 5;
	
    public ScoreStore(GameMIDlet midlet)
    {
    	open();
    	
        this.midlet = midlet;
    }
    
    public void open()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
        }
        catch (Exception e)
        {
            
        }
    }
    
    public void close()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
    
    public void deleteStore()
    {
        String list[] = RecordStore.listRecordStores();
        
        if (list != null)
        {
            try
            {
                RecordStore.deleteRecordStore(STORE_NAME);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns 0 when the level has fewer than minCount records (add a new one),
     * the id of the weakest record to overwrite, or -1 when the score does not qualify.
     */
    public int findSlot(int points, int time, int level)
    {
    	int counter = 0;
    	ByteArrayInputStream bais = null;
    	DataInputStream dis = null;
    	// Stays -1 unless some record of this level scores below the new score.
    	int lowestID = -1;
    	// Start as the new score and then follow the weakest record seen so far. For example, with
    	// new points 10 and level records of 12, 8 and 9, the 8 replaces 10, and the 9 then fails
    	// against 8, so lowestID ends on the 8.
    	int newPoints = points;
    	int newTime = time;

    	try 
		{  
			int numRecords = recordStore.getNumRecords();
			// Walks ids 1 to numRecords. A record that cannot be read or parsed is reported by the
			// inner catch and skipped.
			for(int i=1; i<=numRecords; i++)
			{
				try
				{
					bais = new ByteArrayInputStream(readRecord(i));
					dis = new DataInputStream(bais);
					int recPoints = dis.readInt();
					int recTime = dis.readInt();
					if(dis.readInt()==level)
					{
						counter++;
						// On equal points, the record with less time left counts as weaker.
						if(newPoints == recPoints)
						{
							if(newTime > recTime)
							{
								lowestID = i;
								newTime = recTime;
							}
						}
						else if(newPoints > recPoints)
						{
							lowestID = i;
							newPoints = recPoints;
							newTime = recTime;
						}
							
					}
				}

				catch(Exception e)
				{
					System.out.println("loop error i = "+i);
				}
				
			}
			System.out.println("defender : "+level+" counter: " +counter +" lowestID"+lowestID);
			// A full level with no weaker record returns -1, so the new score is discarded.
			if(counter >= minCount)
			{
				if(lowestID > 0)
				{
					return lowestID;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				// Zero tells saveScore to append rather than overwrite.
				return 0;
			}
		}
		catch(Exception e)
		{
			System.out.println("unreachable code");
			return -1;
		}
    }
    
    public void saveScore(int slot, int points, int timeLeft, int level, String name)
    {	
    	
    	int slotID = findSlot(points, timeLeft, level);
    	// A negative slot means the score does not rank for its level.
    	if(slotID < 0)
		{
    		return;
		}

		System.out.println("adding record");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            // Write order must match the reads in findSlot: points, time, level, then the name.
            dos.writeInt(points);  
            dos.writeInt(timeLeft); 
            dos.writeInt(level);
            dos.writeUTF(name);
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        try {
          // A positive id overwrites the weakest record; zero adds a new one.
          if (slotID > 0)
          {
          	recordStore.setRecord(slotID, baos.toByteArray(), 0, baos.toByteArray().length);
          }
           else
            {
            	recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
        } catch (Exception e) {
         
        }

    }
    
    public int getRecordCount()
    {
        // Reported when the store cannot be queried.
        int numRecords = 1;
        
        try
        {
            numRecords = recordStore.getNumRecords();
        }
        catch (Exception e)
        {
        } 
        
        return numRecords;
    } 
    
    public byte[] readRecord(int slot)
    {
        try
        {
            return recordStore.getRecord(slot);
        }
        catch (Exception e)
        {
            // Callers get null when the id does not exist or the store fails.
            return null;
        }
    }
  
}
