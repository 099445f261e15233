/*
 * Draws game graphics onto one Canvas in logical units: each coordinate and size passed in is
 * multiplied by scale (2 by default) and shifted by offsetX and offsetY, which setOffset stores
 * already scaled. Anchor bit flags decide whether the given point is the left, top, centre, right
 * or bottom of the drawn item. Transform codes flip images by mirroring the canvas about the
 * origin and drawing at negated coordinates. One shared Paint carries color, text size, style and
 * alpha between calls, so the methods that take alpha set it back to 255 afterwards.
 */
package syronor.hitpoint.seven;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

public final class CanvasDrawer {
	
	/**
	 * Packs channels as 0xAARRGGBB, e.g. argb(255, 0, 0, 255) gives 0xFFFF0000; channels are not
	 * masked, so a value above 255 spills into the next channel.
	 */
	static int argb(int red, int green, int blue, int alpha){
		return 0 | alpha << 24 | red << 16 | green << 8 | blue << 0;
	}

	public Canvas			canvas;
	private Paint			paint;
	private Rect			dstRect;
	private Rect			srcRect;
	private int				color;
	/**
	 * Pixel offsets, already multiplied by scale, added after each coordinate is scaled.
	 */
	public int 				offsetX, offsetY;
	
	/**
	 * Anchor bits are combined with |; left and top are 0, so they apply when no other bit is set.
	 * For example anchorCenterX|anchorBottom is 9, which centres horizontally and makes y the
	 * bottom edge.
	 */
	public int anchorLeft, anchorTop, anchorCenterX, anchorCenterY, anchorRight, anchorBottom;
	private int [][] slots = new int[32][3];
	/**
	 * Codes matching drawTransformed's switch: 1 mirrors horizontally, 2 vertically, 3 both, and
	 * any other value draws unflipped.
	 */
	public int	flipNone , flipHorizontal, flipVertical, flipBoth;
	public int scale = 2;
	public boolean enabled = true;
	public int layer = 0;
	private int textWidth, textHeight;
	/**
	 * 0 uses text sizes as given; any other value makes setTextSize subtract 2 logical units.
	 */
	public int textMode = 0;
	
	public CanvasDrawer(Canvas canvas) {
		// キャンバスと関連付け
		this.canvas = canvas;
		paint = new Paint();
		paint.setAntiAlias(true);
		anchorLeft = 0;
		anchorTop = 0;
		anchorCenterX = 1;
		anchorCenterY = 2;
		anchorRight = 4;
		anchorBottom = 8;
		offsetX = 0;
		offsetY = 0;

		dstRect = new Rect(0, 0, 0, 0);
		srcRect = new Rect(0, 0, 0, 0);
		flipNone = 0;
		flipHorizontal = 1;
		flipVertical = 2;
		flipBoth = 3;
		scale = 2;
		enabled = true;
		layer = 0;
	}

	
	
	final int measureText(final String text){
		return (int)paint.measureText(text);
	}

	/************************************************************
	 * 色を設定する
	 * @param color
	 *************************************************************/
	final void setColor(final int color) {
		this.color = color;
		paint.setColor(this.color);
	}
	
	final void setOffset(final int x, final int y) {
		// With scale 2, setOffset(5, 3) stores 10 and 6, which later draws add as they are.
		offsetX = x * scale;
		offsetY = y * scale;
	}
	
	
	/************************************************************
	 * 色を設定
	 * @param red
	 * @param green
	 * @param blue
	 *************************************************************/
	final void setColorRgb(final int red, final int green, final int blue) {
		setColor(argb(red, green, blue, 255));
	}

	/**
	 * Takes x, y, width and height already scaled, but the source rectangle in bitmap pixels, and
	 * anchors using the scaled size. Mirrored cases draw at negated coordinates and then mirror
	 * the canvas back, so later draws are unaffected. Example: flip 1 with x 10, width 20 and
	 * offsetX 0 draws into -30..-10, which lands on 10..30 after the canvas mirror.
	 */
	private void drawTransformed(final Bitmap image, int x, int y, final int width, final int height, final int transform, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int anchor){
		if(image == null) return;
		
		srcRect.set(srcX, srcY, srcX+srcWidth, srcY+srcHeight);
		if((anchorCenterX & anchor) != 0){ x -= width/2; }
		if((anchorCenterY & anchor) != 0){ y -= height/2; }
		if((anchorBottom & anchor) != 0){ y -= height; }
		if((anchorRight & anchor) != 0){ x -= width; }

		// 反転時はキャンバスを反転させて描画し、元に戻す
		switch(transform){
		case 1:
			canvas.scale(-1, 1);
			dstRect.set(-x-width-offsetX, y+offsetY, -x-offsetX, y + height+offsetY);
			canvas.drawBitmap(image, srcRect, dstRect, paint);
			canvas.scale(-1, 1);
			break;
		case 2:
			canvas.scale(1, -1);
			dstRect.set(x+offsetX, -y-height-offsetY, x + width+offsetX, -y-offsetY);
			canvas.drawBitmap(image, srcRect, dstRect, paint);
			canvas.scale(1, -1);
			break;
		case 3:
			canvas.scale(-1, -1);
			dstRect.set(-x-width-offsetX, -y-height-offsetY, -x-offsetX, -y-offsetY);
			canvas.drawBitmap(image, srcRect, dstRect, paint);
			canvas.scale(-1, -1);
			break;
		default :			
			dstRect.set(x+offsetX, y+offsetY, x + width+offsetX, y + height+offsetY);
			canvas.drawBitmap(image, srcRect, dstRect, paint);
			break;
		}
	}
	
	
	/************************************************************
	 * 画像を描画
	 * @param image
	 * @param anchor
	 *************************************************************/
	final void drawBitmap(final Bitmap image, final int anchor) {
		// The image must not be null here, since its size is read before drawTransformed's null
		// check; it is drawn at logical (0, 0) at scale times its size.
		final int bitmapWidth = image.getWidth();
		final int bitmapHeight = image.getHeight();
		drawTransformed(image, 0*scale, 0*scale, bitmapWidth*scale, bitmapHeight*scale, 0, 0, 0, bitmapWidth, bitmapHeight, anchor);
	}
	
	/**
	 * Only the position is scaled: the bitmap keeps its natural size, anchor shifts use unscaled
	 * dimensions, and a null Paint means the shared alpha is not applied.
	 */
	final void drawBitmapAligned(Bitmap image, int x, int y, int anchor) {
		if(image == null) return;
		
		int dstX = x * scale;
		int dstY = y * scale;
		
		if((anchorCenterX & anchor) != 0){ dstX -= image.getWidth()/2; }
		if((anchorCenterY & anchor) != 0){ dstY -= image.getHeight()/2; }
		if((anchorBottom & anchor) != 0){ dstY -= image.getHeight(); }
		if((anchorRight & anchor) != 0){ dstX -= image.getWidth(); }
	
		canvas.drawBitmap(image, dstX+offsetX, dstY+offsetY, null);
	}

	final void drawBitmapAlpha(Bitmap image, int x, int y, int anchor, int alpha){
		if(image == null) return;
		
		int dstX = x * scale;
		int dstY = y * scale;
		
		if((anchorCenterX & anchor) != 0){ dstX -= image.getWidth()/2; }
		if((anchorCenterY & anchor) != 0){ dstY -= image.getHeight()/2; }
		if((anchorBottom & anchor) != 0){ dstY -= image.getHeight(); }
		if((anchorRight & anchor) != 0){ dstX -= image.getWidth(); }

		// Alpha goes back to 255 afterwards, not to whatever it was before.
		paint.setAlpha(alpha);
		canvas.drawBitmap(image, dstX+offsetX, dstY+offsetY, paint);
		paint.setAlpha(255);
	}
	
	/**
	 * The source rectangle (x, y, w, h) is in bitmap pixels and is stretched to w*scale by h*scale
	 * at the scaled destination.
	 */
	final void drawRegion(Bitmap image, int x, int y, int w, int h, int transform, int dstX, int dstY, int anchor){
		drawTransformed(image, dstX*scale, dstY*scale, w*scale, h*scale, transform, x, y, w, h, anchor);
	}
	
	/************************************************************
	 * 文字列描画
	 * @param text
	 * @param x
	 * @param y
	 * @param anchor
	 *************************************************************/
	final void drawText(final String text, int x, int y,final int anchor) {
		x *= scale;
		y *= scale;
		
		textWidth = (int)paint.measureText(text);		
		// ascent is negative, so negating it and adding descent gives the full line height.
		textHeight = (int)-paint.ascent() + (int)paint.descent();

		// Canvas.drawText positions the baseline, so moving down by the ascent makes y the top of
		// the text; with ascent -18, y 10 and scale 2, the baseline sits at 38.
		y = y + (int)-paint.ascent();

		if((anchorCenterX & anchor) != 0){ x -= textWidth/2; }
		if((anchorCenterY & anchor) != 0){ y -= textHeight/2; }
		if((anchorBottom & anchor) != 0){ y -= textHeight; }
		if((anchorRight & anchor) != 0){ x -= textWidth; }

		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x+offsetX, y+offsetY, paint);
	}
	
	final void setTextSize(final int size) {
		if(textMode == 0){
			paint.setTextSize(size*scale);
		}else{
			// With scale 2, size 12 gives 24 px in mode 0 and 20 px in any other mode.
			paint.setTextSize((size-2)*scale);
		}
	}
	
	final void strokeCircle(int x, int y, int radius){
		x *= scale;
		y *= scale;
		radius *= scale;
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(x+offsetX, y+offsetY, radius, paint);
	}
	
	final void fillRect(int x, int y, int w, int h){
		x *= scale;
		y *= scale;
		w *= scale;
		h *= scale;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x+offsetX, y+offsetY, x+offsetX+w, y+offsetY+h, paint);
	}
	
	/**
	 * Draws the whole bitmap stretched to scale times its size, with anchors applied to that
	 * scaled size; srcX and srcY hold destination values here. Example: a 16x16 image at (10, 10)
	 * with scale 2 and both centre bits lands on 4..36 on each axis.
	 */
	final void drawBitmapScaledAlpha(Bitmap image, int x, int y, int anchor, int alpha){
		if(image == null) return;
		
		final int bitmapWidth = image.getWidth();
		final int bitmapHeight = image.getHeight();		
		int dstX = x * scale;
		int dstY = y * scale;
		int dstWidth = bitmapWidth*scale;
		int dstHeight = bitmapHeight*scale;
		int srcX = dstX;
		int srcY = dstY;
		int srcWidth = dstWidth, srcHeight = dstHeight;
		
		srcRect.set(0, 0, bitmapWidth, bitmapHeight);
		dstRect.set(srcX, srcY, srcWidth, srcHeight);

		if((anchorCenterX & anchor) != 0){ srcX -= srcWidth/2; }
		if((anchorCenterY & anchor) != 0){ srcY -= srcHeight/2; }
		if((anchorBottom & anchor) != 0){ srcY -= srcHeight; }
		if((anchorRight & anchor) != 0){ srcX -= srcWidth; }
		dstRect.set(srcX+offsetX, srcY+offsetY, srcX+srcWidth+offsetX, srcY+srcHeight+offsetY);

		paint.setAlpha(alpha);
		canvas.drawBitmap(image, srcRect, dstRect, paint);
		paint.setAlpha(255);
	}

	/**
	 * Only the destination point is scaled; w and h are used unscaled for both rectangles, so the
	 * region draws at its native pixel size.
	 */
	final void drawRegionUnscaled(Bitmap image, int x, int y, int w, int h, int transform, int dstX, int dstY, int anchor){
		drawTransformed(image, dstX*scale, dstY*scale, w, h, transform, x, y, w, h, anchor);
	}
	
	final void fillCircle(int x, int y, int radius){
		x *= scale;
		y *= scale;
		radius *= scale;
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawCircle(x+offsetX, y+offsetY, radius, this.paint);	
	}
	
	final void strokeRect(int x, int y, int width, int height){
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		this.paint.setStyle(Paint.Style.STROKE);
		this.canvas.drawRect(x+offsetX, y+offsetY, x+offsetX+width, y+offsetY+height, this.paint);
	}
	
	/**
	 * The source row is always 0 and w, h stay unscaled; alpha reaches the bitmap through the
	 * shared Paint that drawTransformed uses.
	 */
	final void drawRegionAlpha(Bitmap image, int srcX, int w, int h, int transform, int dstX, int dstY, int anchor, int alpha){
		int x = dstX * scale;
		int y = dstY * scale;
		paint.setAlpha(alpha);
		drawTransformed(image, x, y, w, h, transform, srcX, 0, w, h, anchor);
		paint.setAlpha(255);
	}
	
	final void drawLine(int x1, int y1, int x2, int y2){
		x1 *= scale;
		y1 *= scale;
		x2 *= scale;
		y2 *= scale;
		// Stroke width is 1 pixel, not multiplied by scale.
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1+offsetX, y1+offsetY, x2+offsetX, y2+offsetY, paint);
	}
	
	final void clipRect(int x, int y, int w, int h){
		x *= scale;
		y *= scale;
		w *= scale;
		h *= scale;
		// REPLACE discards any earlier clip instead of intersecting with it, so the new rectangle
		// can be larger than the previous clip.
		canvas.clipRect(x+offsetX, y+offsetY, x+offsetX+w, y+offsetY+h, Region.Op.REPLACE);
	}
}
