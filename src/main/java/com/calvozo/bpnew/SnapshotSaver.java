/*
 * Stores a finished board as a serialized SnapshotSaver in app-private storage, one file per board
 * size and piece count. The solve time is put into the level's seed before writing. Output goes to
 * a temporary file, the old file is deleted, and the temporary file is renamed over it. Failures
 * are only logged.
 */
package com.calvozo.bpnew;

import android.content.Context;
import android.util.Log;

import com.calvozo.bpnew.model.Board;
import com.calvozo.twistedate.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SnapshotSaver implements Serializable
{
	public Board puzzle;
	
	private SnapshotSaver (Board puzzle)
	{
		this.puzzle = puzzle;
	}
	
	public static void save (Board puzzle, long solveTime)
	{
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		
		// Example name: a 10 by 12 level with 8 pieces becomes "10x12x8".
		String name = puzzle.level.width + "x" + puzzle.level.height + "x" + puzzle.level.pieces.size();
		SnapshotSaver saver = new SnapshotSaver(puzzle);
		
		puzzle.level.seed = solveTime;
		
		try
		{
			// Write to a temporary file first, then replace the real one
			fos = App.instance.openFileOutput(name + "tmp" , Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(saver);
			os.flush();
			os.close();
			fos.close();
			File tmp = App.instance.getFileStreamPath(name + "tmp");
			File realfile = App.instance.getFileStreamPath(name);
			App.instance.deleteFile(name);
			tmp.renameTo(realfile);
		}
		catch (Exception e)
		{
			Log.e("ee", "", e);
		}
		finally
		{
			// The streams may already be closed here, and close errors are logged.
			if (fos != null)
				try
				{
					fos.close();
				}
			catch (Exception ee)
			{
				Log.e("ee", "", ee);
			}
			if (os != null)
				try
				{
					os.close();
				}
			catch (Exception ee)
			{
				Log.e("ee", "", ee);
			}
		}
	}
}
