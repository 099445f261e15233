/*
 * Tracks up to ten pointer slots, each slot's arrays indexed by slot 0–9. beginTouch records the
 * start point, time and state 1; moveTouch adds to the deltas and sets state 3. endTouch
 * classifies the release as a tap (state 4, pressed, flick point at the release) or not (state 5,
 * flick point -100), marks quick long moves as dragged, and frees the slot with id -1; reset frees
 * it without classifying. Two static helpers read big-endian unsigned values and decode RGB_565
 * bitmaps from bytes.
 */
package syronor.hitpoint.seven;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class TouchTracker {

	public int pointerIds[];
	public int pointerStates[];
	boolean pressed[];
	boolean moved[];
	long downTime[];
	int startX[];
	int startY[];
	int currentX[];
	int currentY[];
	int deltaX[];
	int deltaY[];
	int flickX[];
	int flickY[];
	boolean dragged[];
	boolean released[];
	GameEngine listener;
	/**
	 * Time windows in endTouch are 10 × timeoutFactor milliseconds.
	 */
	int timeoutFactor;

	public TouchTracker(GameEngine listener, int timeoutFactor) {
		// すべて初期化
		pointerIds = new int[10];
		pointerStates = new int[10];
		pressed = new boolean[10];
		moved = new boolean[10];
		downTime = new long[10];
		startX = new int[10];
		startY = new int[10];
		currentX = new int[10];
		currentY = new int[10];
		deltaX = new int[10];
		deltaY = new int[10];
		flickX = new int[10];
		flickY = new int[10];
		dragged = new boolean[10];
		released = new boolean[10];
		this.timeoutFactor = timeoutFactor;

		for (int i = 0; i < 10; i++) {
			// すべての状態を無視へ
			pointerIds[i] = -1;
			// Id -1 marks a free slot, so endTouch and reset return early on it.
			pointerStates[i] = 0;
		}
		this.listener = listener;
	}
	
	public void endTouch(int index, int x, int y){
		if (pointerIds[index] < 0) return;
		
		// The tap test uses the last moved position, not the release point; with timeoutFactor 30
		// a tap lasts under 300 ms and moved under 30 px on both axes.
		if(((int)(System.currentTimeMillis() - downTime[index]) < 10*timeoutFactor
				&& Math.abs(currentX[index]-startX[index]) < 30 && Math.abs(currentY[index]-startY[index]) < 30))
		{
			pressed[index] = true;
			flickX[index] = x;
			flickY[index] = y;
			pointerStates[index] = 4;
		}else{
			pressed[index] = false;
			flickX[index] = -100;
			flickY[index] = -100;
			pointerStates[index] = 5;
		}
		
		deltaX[index] += x-currentX[index];
		deltaY[index] += y-currentY[index];
		currentX[index] = x;
		currentY[index] = y;
		// Dragged uses the release point: within the same window, more than 50 px on either axis.
		// beginTouch does not clear dragged or pressed, so both keep their value until other code
		// resets them.
		if((int)(System.currentTimeMillis() - downTime[index]) < 10*timeoutFactor && (Math.abs(currentX[index]-startX[index]) > 50 || Math.abs(currentY[index]-startY[index]) > 50)){
			dragged[index] = true;
		}
		
		downTime[index] = 0;
		pointerIds[index] = -1;
	}
	
	public void reset(int index)
	{
		if (pointerIds[index] < 0) return;
		
		pointerIds[index] = -1;
		downTime[index] = 0;
		pointerStates[index] = 0;
	}
	
	public void beginTouch(int index, int id, int x, int y)
	{
		// すべて初期化
		pointerIds[index] = id;
		startX[index] = x;
		startY[index] = y;
		currentX[index] = x;
		currentY[index] = y;
		deltaX[index] = 0;
		deltaY[index] = 0;
		downTime[index] = System.currentTimeMillis();
		pointerStates[index] = 1;

	}
	
	public void moveTouch(int index, int x, int y)
	{
		// No free-slot check here, so moves update a slot even after it was released.
		deltaX[index] += x-currentX[index];
		deltaY[index] += y-currentY[index];
		currentX[index] = x;
		currentY[index] = y;
		pointerStates[index] = 3;

	}
	
	/**
	 * Reads bytes big-endian, each masked to 0–255: {1, 2} with bytes 2 gives 1*256+2 = 258; four
	 * bytes whose top bit is set give a negative int.
	 */
	public static int readUnsigned(byte [] data, int pos, int bytes){
		int result = 0;
		for(int i=0;i<bytes;i++){
			result = (result << 8)+Math.abs(data[pos+i] & 0xFF);
		}
		return result;
	}
	
	public static Bitmap decodeBitmap(byte[] data, int offset, int length) {

		BitmapFactory.Options o = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel and drops alpha; decodeByteArray returns null when the
		// bytes cannot be decoded.
		o.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap image = BitmapFactory.decodeByteArray(data, offset, length, o);

		return image;
	}

	

}
