/*
 * Produces a labelled PNG copy of an image file on a background thread. process decodes the source
 * into a mutable ARGB_8888 bitmap. It draws the legend centred in a semi-transparent black banner
 * along the top edge, and a website label from string resources near the bottom-right corner, both
 * in bold white anti-aliased text. Before drawing, configureTextSize shrinks each text until it
 * fits the width, and text that does not fit even at the minimum size is left out. save writes the
 * bitmap to the target file and sets successful; the file is returned on success and null
 * otherwise, with a caught exception kept for getError.
 */
package ch.galmevel.windooble.android.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.R;
import app.util2.AndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LabelImageTask extends AsyncTask<String, Void, File> {

	private static final String TAG = LabelImageTask.class.getSimpleName();
	
	/**
	 * Pixel gap around text: added above and below the legend in the banner, kept on both sides
	 * when fitting the width, and kept from the corner for the website label.
	 */
	private static final int TEXT_PADDING = 8;	
	/**
	 * Only used doubled, as a 2 px leftward shift of each text's x position.
	 */
	private static final int TEXT_OUTLINE = 1;	
	/**
	 * Sizes are in dip and are converted to pixels in configureTextSize; fitting steps down one
	 * dip at a time to this floor.
	 */
	private static final int MIN_TEXT_SIZE = 1;
	private static final int DEFAULT_TEXT_SIZE = 12;	
	
	private Context context;
	private File sourceImageFile;
	private File targetImageFile;	
	private String legendText;
	
	private boolean successful;
	private Exception error;
	
	public LabelImageTask(Context context, File sourceImage, File targetImage, String legend) {
		this.context = context;
		this.sourceImageFile = sourceImage;
		this.targetImageFile = targetImage;
		this.legendText = legend;
	}
	
	@Override
	protected File doInBackground(String... params) {
		// Reset so that a run throwing before save reports failure.
		successful = false;
		
		try {
			return process();
			
		} catch(Exception x) {
			this.error = x;
			Log.w(TAG, "Could not label image", x);
			return null;
		}
	}	
	
	public boolean isSuccessful() {
		return successful;
	}
	
	public Exception getError() {
		return error;
	}
	
	private File process() {
		long before = System.currentTimeMillis();
		
		Log.d(TAG, "Starting to label image from " + sourceImageFile.getAbsolutePath());

		Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);
		// decodeFile yields an immutable bitmap, so a mutable copy is needed for the Canvas to
		// draw on; a decode failure surfaces as an exception caught in doInBackground.
		Bitmap bitmap = BitmapFactory.decodeFile(sourceImageFile.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL); 
        paint.setColor(Color.WHITE); 
        paint.setTypeface(typeface); 
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        
        if(configureTextSize(paint, legendText, DEFAULT_TEXT_SIZE, canvas)) {
        	drawLegend(paint, canvas);
        }
		
		Paint paintWebsite = new Paint();
        paintWebsite.setStyle(Paint.Style.FILL); 
        paintWebsite.setColor(Color.WHITE); 
        paintWebsite.setTypeface(typeface); 
        paintWebsite.setTextAlign(Paint.Align.CENTER);
        paintWebsite.setAntiAlias(true);
        
        // The website label starts at 8 dip instead of DEFAULT_TEXT_SIZE.
        if(configureTextSize(paintWebsite, getWebsiteText(), 8, canvas)) {
        	drawWebsite(paintWebsite, canvas);
        }
        
        return save(bitmap, before);
	}
	
    private int drawLegend(Paint paint, Canvas canvas) {
    	Rect bounds = new Rect();
        paint.getTextBounds(legendText, 0, legendText.length(), bounds);
        
        Paint background = new Paint();
        background.setStyle(Paint.Style.FILL);
        background.setColor(Color.BLACK);
        background.setAlpha(124);   // 0 = transparent ... 255 = opaque
        
        // The banner spans the full width and is the text height plus padding above and below,
        // e.g. 20 px text gives a 36 px banner.
        int height = bounds.height() + 2*TEXT_PADDING;
        Rect r = new Rect();
        r.set(0, 0, canvas.getWidth(), height);
        canvas.drawRect(r, background);
	    
	    int x = canvas.getWidth() / 2 - 2*TEXT_OUTLINE;
	    // Centres the text vertically in the banner: the text's middle sits at TEXT_PADDING +
	    // height/2, and subtracting (descent + ascent)/2 moves from that middle to the baseline,
	    // since ascent is negative.
	    int y = (int) (TEXT_PADDING + bounds.height() / 2 - (paint.descent() + paint.ascent()) / 2);
        
	    canvas.drawText(legendText, x, y, paint);
	    
	    return height;
    }	
    
    private void drawWebsite(Paint paint, Canvas canvas) {
    	String label = getWebsiteText();
        
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
		
	    // With centre alignment x is the text's centre, e.g. width 400 and text 100 px wide give x
	    // = 400 - 50 - 8 - 2 = 340, so the text ends 10 px from the right edge.
	    int x = canvas.getWidth() - bounds.width() / 2 - TEXT_PADDING - 2*TEXT_OUTLINE;
	    // The baseline sits half the text height plus padding above the bottom edge.
	    int y = canvas.getHeight() - bounds.height() / 2 - TEXT_PADDING;
	    canvas.drawText(label, x, y, paint);
    }	    
    
    private File save(Bitmap bitmap, long before) {
		// Timed before writing, so the logged duration covers decoding and drawing only.
		long duration = System.currentTimeMillis() - before;
        Log.d(TAG, "Successfully labelled image in " + ((double)duration / 1000d) + " seconds");
    	
        FileOutputStream fos = null;
        boolean compressed = false;
        
        try {        	
            fos = new FileOutputStream(targetImageFile);  
            // A false result from compress makes the returned file null.
            compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

			return compressed ? targetImageFile : null;
   			
        } catch (FileNotFoundException x) {
        	// A target that cannot be opened is stored as the error and falls through to the final
        	// null.
        	error = x;
            Log.w(TAG, "Could not find target file to save labelled picture", x);   
            
        } finally {                
            try {
            	if(fos != null) {
            		fos.close();
            		// successful follows the compress result, but only when the stream was opened
            		// and closed without error.
            		successful = compressed;
            	}
            	
    		} catch (IOException x) {
                Log.w(TAG, "Could not close labelled picture file output stream", x);   
                // a failed close discards the result
                return null;
    		}
        }	
        
        return null;
    }
    
	private boolean configureTextSize(Paint paint, String text, int textSize, Canvas canvas) {
	   
    	// reduce text size of line if required to fit canvas
    	boolean fits = false;
    	int size = textSize;
    	
    	// Tries sizes from textSize down to MIN_TEXT_SIZE, one dip at a time, and stops at the
    	// first size that fits.
    	while(!fits && size >= MIN_TEXT_SIZE) {
    		paint.setTextSize(AndroidUtils.dipToPixels(context, size));
        	
            Rect bounds = new Rect();
	        paint.getTextBounds(text, 0, text.length(), bounds);	        
	        
        	int w = bounds.width();	 
        	int cw = canvas.getWidth();         	
	        		
        	// Text must be strictly narrower than the canvas minus padding on both sides, e.g.
        	// under 284 px on a 300 px canvas.
        	if(w < cw - 2 * TEXT_PADDING) {
        		fits = true;
        		break;
	        }

    		size--;
    	}

    	
    	if(fits) {
    		Log.d(TAG, "Labelling image with text size " + paint.getTextSize());
    		
    	} else {
    		Log.w(TAG, "Image label does not fit on canvas even with minimum text size " + MIN_TEXT_SIZE);
    	}
    	
    	// When false, the paint stays at the minimum size and the caller skips drawing that text.
    	return fits;
	}
	
	private String getWebsiteText() {
		return context.getString(R.string.share_image_website_label);	
	}
}
