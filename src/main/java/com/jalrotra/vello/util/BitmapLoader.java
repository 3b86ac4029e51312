/*
 * Receives a Picasso image for one greet, stores it as that greet's thumbnail in the current
 * UserVellosFragment response, and refills that fragment's row adapter with the updated greets.
 * Each loader adds itself to a static set when constructed and removes itself when the load
 * succeeds or fails.
 */
package com.jalrotra.vello.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalrotra.vello.ui.UserVellosFragment;

import java.util.HashSet;
import java.util.Set;

public class BitmapLoader implements Target{

	/**
	 * Index into the current response's greets array; the loaded bitmap is written to that slot.
	 */
	private int iter = 0; 

	/**
	 * Picasso holds its targets weakly, so each loader is kept here until its load ends.
	 */
	private static final Set<BitmapLoader> loading = new HashSet<BitmapLoader>();
	
	public BitmapLoader(int iter){
		this.iter = iter;
		loading.add(this);
	}  
	
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		loading.remove(this);
		L.d("Failed bitmap load: " + iter);
		
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		loading.remove(this);
		// The response is looked up again when the load finishes, so iter must still index the
		// same greet it was created for.
		UserVellosFragment.currentInstance().getCurrentResponse().data.greets[iter].setThumbnail(bitmap);
		UserVellosFragment.currentInstance().getUserVelloRowAdapter().refill(UserVellosFragment.currentInstance().getCurrentResponse().data.greets); 
		
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		
	}

}
