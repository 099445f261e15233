/*
 * Renders two pooled effects onto a Canvas: short-lived sprite particles that drift in 16.16 fixed
 * point, and ripple animations played from a strip of square frames. spawnParticle and spawnHit
 * claim the first free slot, and update advances both pools one step. draw decodes the bitmap pair
 * chosen by framePart and caches the choice in currentType, so decoding repeats only when it
 * changes.
 */
package syronor.hitpoint.seven;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public final class ParticleEffect {
	/**
	 * Both pools hold 50 slots; spawnParticle and spawnHit return 50 when every slot is busy.
	 */
	private final static int constructCapacity = 50;
	/**
	 * Only sizes frameBitmaps; draw fills and reads just index 0.
	 */
	private final static int frameCount = 6;

    protected Random random;

    private Paint paint;

    public int[] frameIndex = new int[constructCapacity];
    public Bitmap [] frameBitmaps;
    public Rect srcRect, dstRect;
    /**
     * posX, posY, velX and velY are 16.16 fixed point; life counts the updates left, and 0 marks a
     * free particle.
     */
    public int [] posX, posY, velX, velY, life;
    public int [] particleX, particleY;

    private int capacity;
    /**
     * -1 matches no framePart, so the first nonzero call to draw always decodes bitmaps.
     */
    private int currentType;
    public Bitmap extraBitmap, hamonBitmap;


    ParticleEffect() {
        this.frameBitmaps = new Bitmap [frameCount];
		this.posX = new int[constructCapacity];
        this.posY = new int [constructCapacity];
		this.velX = new int [constructCapacity];
		this.velY = new int [constructCapacity];
		this.life = new int[constructCapacity];
		this.capacity = constructCapacity;
		this.particleX  = new int [constructCapacity];
		this.particleY  = new int [constructCapacity];
        this.extraBitmap = null;
        this.hamonBitmap = null;

        this.paint = new Paint();
        this.paint.setAntiAlias(false);

        this.currentType = -1;
		
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());

		this.srcRect = new Rect();
		this.srcRect.set(0, 0, 0, 0);
		this.dstRect = new Rect();
		this.dstRect.set(0, 0, 0, 0);
	}

	public final int spawnParticle(int x, int y) {
        int particle = capacity;

		for(int i = 0; i < capacity; ++i) {
			if(this.life[i] <= 0) {
                // positions and velocities are 16.16 fixed point
                this.posX[i] = x << 16;
                this.posY[i] = y << 16;
				// Masking to 17 bits gives 0..131071, and minus 65536 yields -65536..65535, about
				// -1.0 to +1.0 pixel per update.
				this.velX[i] = (random.nextInt() & 131071) - 65536;
				this.velY[i] = (random.nextInt() & 131071) - 65536;
				// Lives 5, 4, 3, 2 and 1 are drawn; after five updates the slot is free again.
				this.life[i] = 5;
				particle = i;
				break;
			}
		}

		return particle;
	}

	/**
	 * The position arrays, paint and rects are nulled, so calling spawnParticle, update or draw
	 * afterwards can throw a NullPointerException.
	 */
	public final void release() {
        for (int i = 0; i < frameCount; i++) {
            this.frameBitmaps[i] = null;

        }
		this.extraBitmap = null;
        this.hamonBitmap = null;
		this.paint = null;

		this.posX = null;
		this.posY = null;
		this.velX = null;
		this.velY = null;
		srcRect = null;
		dstRect = null;
	}

	public final int spawnHit(int x, int y) {
        int slot;
		// Starts at 7 so that the first update lowers it to 6, the first strip column used in
		// draw.
		int frameindex = 7;

		for(slot = 0; slot < constructCapacity; ++slot) {
			if (this.frameIndex[slot] <= 0) {
				this.particleX[slot] = x;
				this.particleY[slot] = y;
				this.frameIndex[slot] = frameindex;
				break;
			}
		}

		return slot;
	}

	public final void update() {
        for (int i = 0; i < this.capacity; i++ ) {
            if (this.life[i] != 0) {
                this.posX[i] = this.posX[i] + this.velX[i];
                this.posY[i] = this.posY[i] + this.velY[i];

                this.life[i]--;
            }
        }

		// Ripples count down to 0, after which draw skips them and spawnHit may reuse the slot.
		for(int slotindex = 0; slotindex < constructCapacity; ++slotindex) {
			if(this.frameIndex[slotindex] > 0) {
				this.frameIndex[slotindex]--;
			}
		}
	}

	public final void draw(Canvas canvas, int framePart, Context context, float scale) {
		
		// Ripples grow with a scale above 1 but never shrink below the bitmap size.
		float rippleScale = 1.0F;
		if(scale > 1.0F) {
			rippleScale = scale;
		}

		// framePart 0 draws nothing at all, neither particles nor ripples.
		if(framePart != 0) {
			if (this.currentType != framePart) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel and has no alpha channel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
	        
				this.currentType = framePart;
	        	this.frameBitmaps[0] = null;
                this.hamonBitmap = null;

                // Values share assets in pairs: 10 and 20 load the _020 pair, while 90, 100 and
                // any unlisted value load the _100 pair.
                switch (this.currentType) {
		        	
		        	case 10:
		        	case 20:
		        		this.frameBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_020, options);
		        		this.hamonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_020, options);
		        		break;
		        		
		        	case 30:
		        	case 40:
		        		this.frameBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_040, options);
		        		this.hamonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_040, options);
		        		break;
		        		
		        	case 50:
		        	case 60:
		        		this.frameBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_060, options);
		        		this.hamonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_060, options);
			        	break;
			        	
		        	case 70:
		        	case 80:
		        		this.frameBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_080, options);
		        		this.hamonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_080, options);
			        	break;
			        	
		        	case 90:
		        	case 100:
		        		this.frameBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_100, options);
		        		this.hamonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_100, options);
			        	break;
			        	
		        	default:
		        		this.frameBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_100, options);
		        		this.hamonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_100, options);
			        	break;
		        }
	    	}
	    
	    	this.paint.setFilterBitmap(true);
	    
	    	for (int num = 0; num < this.capacity; num++) {
	    		if (this.life[num] != 0) {
	    			// Shifting right by 16 drops the fraction: 0x00648000 (100.5) draws at 100.
	    			int posX = this.posX[num] >> 16;
		            int posY = this.posY[num] >> 16;
		        
		          	this.paint.setAlpha(0xFF);
		          	canvas.drawBitmap(this.frameBitmaps[0], posX - this.frameBitmaps[0].getWidth()/2, posY - this.frameBitmaps[0].getHeight()/2, this.paint);
	    		}
	    	}
	    
		    this.paint.setAlpha(0xFF);
		    	    
		    for(int slotindex = 0; slotindex < constructCapacity; ++slotindex) {
				if(this.frameIndex[slotindex] != 0) {
				       		
				       	// hamon is a strip of square frames whose side h is the bitmap height.
				       	// frameIndex 6 down to 1 picks columns 0 to 5; for example, frameIndex 4
				       	// with h 64 reads x 128 to 192.
				       	this.srcRect.set(this.hamonBitmap.getHeight()*(6-this.frameIndex[slotindex]), 0, this.hamonBitmap.getHeight()*(6-this.frameIndex[slotindex])+this.hamonBitmap.getHeight(), this.hamonBitmap.getHeight());
						// Square centred on the hit, with half-side (int)(h*rippleScale/2): h 64
						// at scale 1.5 covers 48 pixels each way.
						this.dstRect.set(this.particleX[slotindex]-(int)(this.hamonBitmap.getHeight()*rippleScale/2), this.particleY[slotindex]-(int)(this.hamonBitmap.getHeight()*rippleScale/2), this.particleX[slotindex]+(int)(this.hamonBitmap.getHeight()*rippleScale/2), this.particleY[slotindex]+(int)(this.hamonBitmap.getHeight()*rippleScale/2));
						canvas.drawBitmap(this.hamonBitmap, this.srcRect, this.dstRect, this.paint);

				}
			}
		}
	}
}
