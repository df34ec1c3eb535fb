/*
 * Writes a Board to app-private storage with Java serialization and reads it back, under a file
 * name built from width, height and piece count. save writes to a temporary file first, then
 * deletes the old file and gives the temporary one its name. load opens the final name and returns
 * null when reading fails. Both methods reach storage through App.instance, so it must be set
 * before either is called.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.util.Log;

import com.calvozo.twistedate.model.Board;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GameSaver implements Serializable {
	public Board state;

	private GameSaver(Board state) {
		this.state = state;
	}
	
	public static void save(Board b,long seed) {
		// Example: a 4x5 puzzle with 6 pieces is stored as "4x5x6", and load must be called with
		// the same three numbers to find it.
		String filename = b.puzzle.width+"x"+b.puzzle.height+"x"+b.puzzle.pieces.size();
		
		GameSaver state = new GameSaver(b);
		// The seed is set on the puzzle before writeObject runs, so it is saved with the board.
		b.puzzle.seed=seed;
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = App.instance.openFileOutput(filename+"tmp", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(state);
			out.flush();
			out.close();
			fos.close();
			
			File tmp=App.instance.getFileStreamPath(filename+"tmp");
			File real=App.instance.getFileStreamPath(filename);

			// The previous save is deleted before the temporary file takes its name.
			App.instance.deleteFile(filename);
			
			tmp.renameTo(real);
		} catch (Exception e) {
			Log.e("ee","",e);

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Log.e("ee","",e);
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.e("ee","",e);
				}
			}
		}
	}
	
	public static GameSaver load(int width,int height,int ps) {
		String filename = width+"x"+height+"x"+ps;

		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = App.instance.openFileInput(filename);
			in = new ObjectInputStream(fis);
			// A file that holds another class throws ClassCastException, which is caught and ends
			// in null.
			return (GameSaver) in.readObject();
		} catch (IOException e) {
			Log.e("", "", e);
		} catch (ClassNotFoundException e) {
		} catch (ClassCastException ce) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		
		// unable to load file!
		return null;
	}
}
