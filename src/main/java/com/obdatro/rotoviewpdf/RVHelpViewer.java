package com.obdatro.rotoviewpdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdatro.rotoview.RVScrollContainer;

/**
 * A simple Activity showing help pages inside a RotoView scroll container. The action bar
 *  menu switches between the intro, PDF actions and about pages. On the intro page a
 *  'Try it now' hint blinks until RotoView has been used.
 */


public class RVHelpViewer extends Activity  {

    private static final String TAG = "RVHelpViewer";

	/**
	 * Half of a blink cycle. The hint is visible for 600 ms, then invisible for 600 ms, so a full
	 * cycle takes 1200 ms.
	 */
	private static final int k_blink_period = 600;// in milliseconds

    /**
     * Orientation logging stays off unless this is set to true.
     */
    private static boolean debugOrienation = false;
    
    private OrientationManager mOrientationManager;
    private int mDisplayRotation = 0;
    private int mCompensation = 0;
	
	private String mShortTitle;
	
	private boolean mBlinkTryNow = true;
	
	
	private TextView mTryRvNow;
	private Button getRotoViewBut;
	private View mView;
	
    // scroll view
	private RVScrollContainer  mRVScrollContainer;
	private LinearLayout helpData;
	
	
	// Menu item visibility
	private boolean showRvHelp = false;
	private boolean showPdfHelp = true;
	private boolean showAboutHelp = true;
	
	
	// Delay before the scroller size is recomputed, giving the new content time to lay out.
	private final int interval = 800; // 800 mS?
	private Handler handler = new Handler();

	
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The delayed task may run when no container exists, so it does nothing in that case.
			if(mRVScrollContainer != null) {
				mRVScrollContainer.updateScrollerSize();
			}
		}
    };

	/**
	 * Blink code
	 */
	
	private Runnable blinkTryIt = new Runnable() {
		@Override
		public void run() {
				toggleTryIt();
		}
    };
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mOrientationManager = new OrientationManager(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mShortTitle = this.getString(R.string.rv_help_short);
		
        // create a scrolling view for eventual help data
        mRVScrollContainer = new RVScrollContainer(this);
        mRVScrollContainer.setOrientationManager(mOrientationManager);
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRVScrollContainer.setLayoutParams(mLayoutParams);
        setContentView(mRVScrollContainer); 
        
        // finally we create the Linear layout that will scroll
        helpData = new LinearLayout(this);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        helpData.setLayoutParams(lparam);
        // The inflated pages go into helpData, which wraps its content vertically so the scroller
        // sees its full height.
        mRVScrollContainer.getScrollView().addView(helpData);
		
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The page is inflated without a parent and added to helpData below, so its root layout
		// attributes are not applied. InflateParams is suppressed for this.
		mView = mInflater.inflate(R.layout.help_intro_page, null);
		// find the 'Try' icon
		mTryRvNow = (TextView) mView.findViewById(R.id.tryItNow);
		// button linking to the RotoView Photo store page
		getRotoViewBut = (Button) mView.findViewById(R.id.getRVPhotoButton);
		if(getRotoViewBut != null)
			getRotoViewBut.setOnClickListener(mGetRotoViewListener);
		// put it in the scroller
		helpData.addView(mView);
		 
 		getActionBar().setTitle(R.string.help);

		getActionBar().setSubtitle(mShortTitle);

		// These flags match the intro page inflated above, so the intro item is hidden at first.
		showRvHelp = false;
		showPdfHelp = true;
		showAboutHelp = true;
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void selectHelpFile(int index) {

		// Only one page lives in helpData at a time.
		helpData.removeAllViews();
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// Index 0 is the intro page, 1 is PDF actions, and any other value shows the about page.
		if (index == 0) {
			
			mView = mInflater.inflate(R.layout.help_intro_page, null);
			mTryRvNow = (TextView) mView.findViewById(R.id.tryItNow);
			
			if(mTryRvNow != null) {
				if(!mBlinkTryNow) {
					mTryRvNow.setVisibility(View.GONE);
				} else {
					mTryRvNow.setVisibility(View.VISIBLE);
					// The chain starts only while RotoView has not yet been run. onResume also
					// posts a tick whenever the hint reference is set.
					handler.postDelayed(blinkTryIt,k_blink_period);
				}
			}
			
			mShortTitle = this.getString(R.string.rv_help_short);
			showRvHelp = false;
			showPdfHelp = true;
			showAboutHelp = true;
			
		} else if (index == 1) {
			
			mView = mInflater.inflate(R.layout.help_pdf_actions, null);
			// Clearing the hint reference makes any pending blink tick a no-op, which stops the
			// chain while another page is shown.
			mTryRvNow = null;
			mShortTitle = this.getString(R.string.help_pdf_short);
			showRvHelp = true;
			showPdfHelp = false;
			showAboutHelp = true;
			
		} else {
			
			mView = mInflater.inflate(R.layout.help_about_page, null);
			mTryRvNow = null;
			mShortTitle = this.getString(R.string.about_rvpdf_short);
			showRvHelp = true;
			showPdfHelp = true;
			showAboutHelp = false;
		}
		
		// Not every page has this button, so the listener is attached only when it is found.
		getRotoViewBut = (Button) mView.findViewById(R.id.getRVPhotoButton);
		if(getRotoViewBut != null)
			getRotoViewBut.setOnClickListener(mGetRotoViewListener);
		// put it in the scroller
		helpData.addView(mView);
		// update the scroll range
		handler.postDelayed(runnable, interval);
		// modify the title
        getActionBar().setSubtitle(mShortTitle);
        // modify the options menu
        invalidateOptionsMenu();
	}
	
    /**
     * Toggle the appearance and disappearance of the TryRotoView hint. After this toggle
     * we will schedule another blink to repeat the process. 
     * The idea behind the blink is that the Text will appear and disappear at a specific rate.
     */
    private void toggleTryIt() {
    	
    	if(mTryRvNow != null) {
    		// The hint state is re-read from the container on every tick. Once RotoView has been
    		// run, the hint is hidden and no further tick is posted, so the blink chain ends for
    		// good and later visits to the intro page keep it gone.
    		mBlinkTryNow = mRVScrollContainer.getRvNotRun();
    		
    		if(!mBlinkTryNow) {
    			if(mTryRvNow != null)
    				mTryRvNow.setVisibility(View.GONE);
    		} else {
    			// toggle the appearance
    			if(mTryRvNow.getVisibility() == View.VISIBLE) {
    				mTryRvNow.setVisibility(View.INVISIBLE);
    			} else {
    				mTryRvNow.setVisibility(View.VISIBLE);
    			}
    			// repeat after another blink period
    			handler.postDelayed(blinkTryIt,k_blink_period);
    		}
    	}
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mOrientationManager.pause();
		// onResume schedules the blink again
		handler.removeCallbacks(blinkTryIt);
		// indicate pause for scrolly container
        if(mRVScrollContainer != null)
        	mRVScrollContainer.doPause();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mOrientationManager.resume();
		// The container's content may have changed while paused, so the scroller size is
		// recomputed after the layout delay.
		handler.postDelayed(runnable, interval);
		// indicate resume
        if(mRVScrollContainer != null)
            mRVScrollContainer.doResume();
		// schedule for the blink
		if(mTryRvNow != null) {
			handler.postDelayed(blinkTryIt,k_blink_period);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(blinkTryIt);
		handler.removeCallbacks(runnable);
		// The page views are released after destroy. The container is told to destroy itself last.
		if(mView != null) {
			mView = null;
		}
		if(helpData != null) {
			helpData = null;
		}
		if(mRVScrollContainer != null) {
			mRVScrollContainer.doDestroy();
		}
	}
	
	   
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // this is the notification that we got a change, we do not implicitly update the orientation for the activity.
        super.onConfigurationChanged(newConfig);
        // query the current desired orientation
        mDisplayRotation = mOrientationManager.getDisplayRotation();
        if(debugOrienation) {
        	Log.d(TAG, String.format("New Display Rotation=%d", mDisplayRotation));
        }
        // adjust the current rotation
        if(mRVScrollContainer != null) {
        	mRVScrollContainer.updateDisplayRotation(mDisplayRotation);
        	// recompute the scroller size after a delay
        	handler.postDelayed(runnable, interval);
		}
    }
    

    /**
     * Variant of onConfigurationChanged that only updates the container when the display
     * rotation or the compensation has changed.
     *
     * @param newConfig
     */

    public void onConfigurationChanged2(Configuration newConfig) {
        // this is the notification that we got a change, we do not implicitly update the orientation
        super.onConfigurationChanged(newConfig);
        // check if the rotation or compensation has changed
        int newOrientation = mOrientationManager.getDisplayRotation();
        int newCompensation = mOrientationManager.getCompensation();
        // Compensation changes also trigger an update, but only the rotation is passed to the
        // container.
        if(mDisplayRotation != newOrientation || mCompensation != newCompensation) {
            // query the current desired orientation
            mDisplayRotation = newOrientation;
            mCompensation = newCompensation;
            if(debugOrienation) {
            	Log.d(TAG, String.format("New Display Rotation=%d", mDisplayRotation));
            }
            if(mRVScrollContainer != null) {
            	mRVScrollContainer.updateDisplayRotation(mDisplayRotation);
            	// recompute the scroller size after a delay
            	handler.postDelayed(runnable, interval);
    		}
        }
    }
    

	/**
	 * A view that logs its vertical scroll range once inflated.
	 */
	protected class ScrolledView extends View  {
			
	    public ScrolledView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    
	    @Override
	    protected void onFinishInflate() {
	        super.onFinishInflate();
	        Log.d(TAG,String.format("Finish inflating with h=%d",computeVerticalScrollRange()));
	    }
			 	
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item for the page on screen is left out, so only the other pages can be chosen.
		// selectHelpFile sets the flags and calls invalidateOptionsMenu to rebuild this menu.
		if(showAboutHelp)
			menu.add("About").setIcon(R.drawable.id_info).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if(showPdfHelp)
			menu.add("PDF").setIcon(R.drawable.help_pdf).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if(showRvHelp)
		menu.add("RotoView").setIcon(R.drawable.rv_icon_32x32).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean res = false;
		// An item whose title equals the action bar title finishes the activity. This is checked
		// before the page titles.
		if (item.getTitle().equals(getActionBar().getTitle()))  {
			this.finish();
			res = true;
		} else if (item.getTitle().equals("RotoView")) { 
			selectHelpFile(0);
			res = true;
		} else if (item.getTitle().equals("PDF")) {
			selectHelpFile(1);
			res = true;
		} else if (item.getTitle().equals("About")) {
			selectHelpFile(2);
			res = true;
			
		}
		
		return res;
	}
	

	/*
	 * Opens the store page for rating.
	 */
	View.OnClickListener mRateButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent ms = new Intent(Intent.ACTION_VIEW);
			ms.setData(Uri.parse("market://details?id=com.example.sensorapp"));
			startActivity(ms);
		}
	};
	
	/*
	 * Opens the store page of the RotoView photo app.
	 */
	View.OnClickListener mGetRotoViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent ms = new Intent(Intent.ACTION_VIEW);
			ms.setData(Uri.parse("market://details?id=com.example.photoapp"));
			startActivity(ms);
		}
	};


}
