/*
 * Demo variant of the CDU activity that fills the base class's hooks to build a 14-row text
 * display with five indicator images, scale the whole layout to the screen, and apply status
 * strings received over the connection. The first message after connecting must start with
 * CFG:DEMOALLOWED; checkProtocolVersion records the outcome in connectState, and showStatus
 * applies MSG:, LED and LINE messages only once that check has passed. Soft keys act only when the
 * menu rows, written by updateDisplay or by received LINE messages, show the matching label.
 * onCreate also adds an ad view and shows the demo notice dialog.
 */
package com.zenlatec.vcdu.demo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zenlatec.commoncdu.SettingsActivity;
import com.zenlatec.commoncdu.CduActivity;
import com.zenlatec.virtualcdu.R;

public class DemoMainActivity extends CduActivity {

	// AdMob publisher ID
    String adPublisherId = "YOUR_ADMOB_PUBLISHER_ID";

    /**
     * Stays null if building the ad fails in onCreate, which is why onDestroy checks it.
     */
    AdView adView;

    /*
     * The Activity name
     */
    @Override
    protected String getCduName() {
        return "Virtual Avionics DEMO VCDU";
    }

    /*
     * Override the main methods to disable DEMO
     */
    @Override
    protected void onKeyPressed(int buttonId) {
    	
        switch (buttonId) {

          // Each soft key checks the label on its row (row 10 for key 5, row 12 for key 6), so a
          // press does nothing unless that menu is on screen.
          case R.id.button_rsk5: {
            String menuLine = textViews[10].getText().toString();
            if(menuLine.endsWith("SETTINGS>")) {
              Intent intentSettings = new Intent(this, SettingsActivity.class);
              // The settings screen is given the preferences XML resource id to inflate, the same
              // one whose defaults initTextViews applies.
              intentSettings.putExtra("PreferenceResources", R.xml.preferences);
              startActivity(intentSettings);
            }
            break;
          }
          case R.id.button_rsk6: {
            String menuLine = textViews[12].getText().toString();
            if(menuLine.endsWith("EXIT>")) {
              textViews[4].setText("       exiting ...      ");
              finish();
            }
            break;
          }
          case R.id.button_lsk5: {
            String menuLine = textViews[10].getText().toString();
            // Connecting is skipped when a connection is already up, so repeated presses do not
            // open a second one.
            if(menuLine.startsWith("<CONNECT")) {
              if(!isConnected())
                 connect();
            }
            break;
          }
          case R.id.button_lsk6: {
            String menuLine = textViews[12].getText().toString();
            // "<DISCONNECT" on row 12 comes from the rewrite in showStatus when the title row
            // shows MENU.
            if(menuLine.startsWith("<ABORT") || menuLine.startsWith("<DISCONNECT")) {
              textViews[4].setText("      cancelling ...    ");
              if (connection != null)
                disconnect();
            }
            break;
          }
        }
    }
    @Override
    protected void onViewReleased(View releasedButton) {
    	;
    }

    @Override
    protected void showStatus(String received) {

        final String title = "Message from VAInterface";
        
        if(checkProtocolVersion(received)) {

    		// A MSG: line is shown as a dialog with the prefix stripped; it cannot also match the
    		// LED or LINE branches below.
    		if(received.length()>=4 && received.substring(0, 4).compareTo("MSG:")==0) {
    			showMessageDialog(title, received.substring(4));
    		}
    		
    		if(received.length()>=7 && received.substring(0, 3).compareTo("LED")==0) {

    			// Layout is "LEDnn v": two-digit id at 3-4, a separator, then the state at 6;
    			// "LED01 1" makes imageViews[1] visible and any other state hides it.
    			int ledId = Integer.parseInt(received.substring(3, 5));
    			int visibility = (received.substring(6, 7).compareTo("1") == 0) ? 
    					ImageView.VISIBLE : ImageView.INVISIBLE;

    			// Ids outside 0..4 are dropped because initImageViews fills exactly five image
    			// views.
    			if (ledId < 0 || ledId > 4)
    				return;

    			imageViews[ledId].setVisibility(visibility);
    		}
    		else if(received.length()>=31 && received.substring(0, 4).compareTo("LINE")==0) {

    			// Layout is "LINEnn " then 24 characters of row text at 7-30, optionally followed
    			// by 7-character format blocks.
    			int line = Integer.parseInt(received.substring(4, 6));
    			// Maps the protocol's placeholder characters to display glyphs, such as '*' to the
    			// degree sign and '{' and '}' to single angle quotes.
    			String lineSource = received.substring(7,31).replace('*', '\u00b0').replace('#', '\u041f').replace('{', '\u2039').replace('}', '\u203a');

    			// When the title row has MENU at columns 10-13, the first 11 characters of row 12
    			// are replaced so the lsk6 handler sees "<DISCONNECT".
    			if(line==12 && textViews[0].getText().toString().length()>14 && textViews[0].getText().toString().substring(10, 14).compareTo("MENU")==0)
    				lineSource = "<DISCONNECT" + lineSource.substring(11);

    			// The row number is checked only after the rewrite above, so an out-of-range row
    			// is still dropped before any view is touched.
    			if(line<0 || line>13)
    				return;

    			textViews[line].setText(lineSource);

    			// Each format block after the line text takes 7 characters
    			int format = 0;
    			// Any trailing characters that do not fill a whole block are ignored by the
    			// integer division; a 38-character message gives (38-31)/7 = 1 block.
    			if(received.length()-31 > 0)
    				format = (received.length()-31) / 7;

    			if(format > 0) {

    				Spannable span = new SpannableString(textViews[line].getText());

    				for(int i=0; i<format; i++) {

    					// Each block starts at 31+i*7 with a separator, so the usable 6 characters
    					// are 'C', a colour digit, a two-digit start and a two-digit length;
    					// "C10405" colours characters 4 to 8 cyan.
    					String blockFormat = received.substring(32+i*7, 38+i*7);
    					if(blockFormat.substring(0, 1).compareTo("C")==0) {
    						int foreColor = Integer.parseInt(blockFormat.substring(1, 2));
    						int formatStart = Integer.parseInt(blockFormat.substring(2, 4));
    						int formatLength = Integer.parseInt(blockFormat.substring(4, 6));

    						if (displayType == 0) {
    							// Code 0 and any unlisted code keep -1, which as an ARGB int is
    							// opaque white.
    							int color = -1;

    							switch (foreColor) {
									case 0:
										break;
									case 1:
										color = Color.CYAN;
										break;
									case 2:
										color = Color.GREEN;
										break;
									case 3:
										color = Color.MAGENTA;
										break;
									case 4:
										color = Color.YELLOW;
										break;
									case 5:
										color = Color.RED;
										break;
									case 9:
										color = Color.GRAY;
										break;
    							}

    							// The end index is exclusive, so start 4 and length 5 cover
    							// positions 4 through 8.
    							span.setSpan(new ForegroundColorSpan(color), formatStart, formatStart + formatLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    						} else {
    							// On the other display type colour is replaced by underline plus
    							// bold, and code 9 is left plain.
    							if (foreColor != 9) {
    								span.setSpan(new UnderlineSpan(), formatStart, formatStart + formatLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    								span.setSpan(new StyleSpan(Typeface.BOLD), formatStart, formatStart + formatLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    							}
    						}
    					}
    				}

    				// The span is built over the already-mapped text, so format offsets refer to
    				// the row after the glyph replacements.
    				textViews[line].setText(span);
    			}
    		}
        }
    }
    
    @Override
    protected void updateDisplay() {
    	// Clear all texts before we set them
    	for(int i = 0; i < 14; i++)
    		textViews[i].setText("");
    	
        // Each row string is 24 characters, the same width the LINE messages carry.
        textViews[0].setText("    Virtual Avionics    ");
        textViews[2].setText("  Virtual CDU DEMO v" + appVersion);
        textViews[4].setText("      DISCONNECTED      ");
        // These labels are exactly what onKeyPressed matches with startsWith and endsWith, so
        // changing them disables the keys.
        textViews[10].setText("<CONNECT       SETTINGS>");
        textViews[12].setText("                   EXIT>");
    }

    @Override
    protected void initTextViews() {
    	// Set default SharedPreferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    	
		// Runs after the defaults are written, so settings missing from storage are read with
		// their XML default values.
		loadSettings();
    }

    /*
     * New methods that only the demo use
     */
    
    protected boolean checkProtocolVersion(String received) {
        /*
         * Protocol Compatibility checking
         */
        if(connectState == 0) {
      	  // should be first message sent by VAInterface
      	  if(received.length() >= 15 && received.substring(0, 15).compareTo("CFG:DEMOALLOWED") == 0) {
      		  // State 2 lets every later message through; the handshake message itself is never
      		  // displayed.
      		  connectState = 2;
      	  } else {
      		  // State 1 makes every later call return false, so nothing from an older peer reaches
      		  // the display while it disconnects.
      		  connectState = 1;
      		  Log.d("VirtualCDU", "VAInterface OLD Version");
      		  showMessageDialog("Version Compatibility", "Virtual CDU DEMO cannot connect to old VAInterface " +
      		  	  "versions, please update your VAInterface to the latest.");
      		  disconnect();
      	  }
  	      return false;
        } else if(connectState == 1) {
      	  return false;
        }
      
        // Reached only in connectState 2 or another value set outside this method.
        return true;
    }
    
    @Override
    protected void initImageViews() {

        // Initializing View references
        setContentView(R.layout.activity_main); // set activity to use the layout file
        // Index order matters: showStatus writes row n into textViews[n], and the soft keys read
        // rows 10 and 12.
        textViews[0] = (TextView) findViewById(R.id.textView0);
        textViews[1] = (TextView) findViewById(R.id.textView1);
        textViews[2] = (TextView) findViewById(R.id.textView2);
        textViews[3] = (TextView) findViewById(R.id.textView3);
        textViews[4] = (TextView) findViewById(R.id.textView4);
        textViews[5] = (TextView) findViewById(R.id.textView5);
        textViews[6] = (TextView) findViewById(R.id.textView6);
        textViews[7] = (TextView) findViewById(R.id.textView7);
        textViews[8] = (TextView) findViewById(R.id.textView8);
        textViews[9] = (TextView) findViewById(R.id.textView9);
        textViews[10] = (TextView) findViewById(R.id.textView10);
        textViews[11] = (TextView) findViewById(R.id.textView11);
        textViews[12] = (TextView) findViewById(R.id.textView12);
        textViews[13] = (TextView) findViewById(R.id.textView13);
        // The LED ids 0..4 accepted by showStatus address these five views in this order.
        imageViews[0] = (ImageView) findViewById(R.id.ledon);
        imageViews[1] = (ImageView) findViewById(R.id.annunc_msg);
        imageViews[2] = (ImageView) findViewById(R.id.annunc_ofst);
        imageViews[3] = (ImageView) findViewById(R.id.annunc_dspy);
        imageViews[4] = (ImageView) findViewById(R.id.annunc_fail);

        for(int i = 0; i < 14; i++)
            applyTypeface(textViews[i], "fonts/CONSOLA.TTF");

        // All indicators start hidden until an LED message turns one on.
        for(int i = 0; i < 5; i++)
      	  imageViews[i].setVisibility(ImageView.INVISIBLE);
    }
    
    
    @Override
    protected void initLayout() {	

      DisplayMetrics outMetrics = new DisplayMetrics();
      
      Display display = getWindowManager().getDefaultDisplay();
      
      /*
       * Get the screen actual width and height and the factor ratio we need to use.
       * 800x1232 is the desired baseline.
       */
      float actualWidth = display.getWidth();
      float actualHeight = display.getHeight();
	    
    // Calculate display factors
	  display.getMetrics(outMetrics);
	  double fontFactor = outMetrics.scaledDensity;
	  // The layout is designed for 800x1232 pixels; a 1600x2464 screen gives factors of 2.0 on
	  // both axes.
	  double widthFactor = actualWidth / 800.0;
	  double heightFactor = actualHeight / 1232.0;
	  // With aspect ratio kept, both axes use the smaller factor: 1080x1920 gives 1.35 and 1.56,
	  // so both ratios become 1.35.
	  double widthRatio = (keepAspectRatio ? Math.min(widthFactor, heightFactor) : widthFactor);
	  double heightRatio = (keepAspectRatio ? widthRatio : heightFactor);
      // Screen width in inches relative to 5, replaced by the auto font scale when enabled
      double fontAutoDynamicScale = actualWidth / outMetrics.densityDpi / 5.0F;
      
      // Auto font scale
	  if(fontAutoScale) {
		  // Row 0 serves as a probe: its text is measured at decreasing sizes to find one that
		  // fits the scaled width.
		  int initialFontSize = (int) textViews[0].getTextSize();
		  int fontSize = initialFontSize;
		    
		  // Steps down one size at a time and stops at 1, so an empty or unmeasurable text still
		  // ends the loop.
		  while(fontSize > 1) {
			  textViews[0].setTextSize(fontSize);
			  TextPaint paint = textViews[0].getPaint();
			  Rect bounds = new Rect();
			  paint.getTextBounds((String)textViews[0].getText(), 0, textViews[0].length(), bounds);
			  // Measured width is divided by scaledDensity before comparing with 525 baseline
			  // units times widthRatio.
			  if((float)bounds.width()/fontFactor <= 525.0 * widthRatio)
				  break;
			  fontSize--;
		  } 
		
		  // Calculate autoscale fontSize factor
		  fontAutoDynamicScale = (float) fontSize / (float) initialFontSize;
		  // The probe row is given a fixed size of 38 after measuring instead of keeping the trial
		  // size.
		  textViews[0].setTextSize(38);
	  }
      
      // Scale every child of the main layout to the screen
      keypadLayout = (RelativeLayout)findViewById(R.id.mainlayout);
      // Every child is processed once; children that are not buttons, images or text views are
      // skipped without changes.
      for (int i = 0; i < keypadLayout.getChildCount(); i++) {
		   View currentView = keypadLayout.getChildAt(i);
		   RelativeLayout.LayoutParams params;
		   boolean backgroundImage = false;
		   
		   // Button is tested before TextView because Button extends TextView and would otherwise
		   // fall into the text branch.
		   if(currentView instanceof Button) {
			   params = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
			   ((Button) currentView).setTextSize((float) ((float) (((Button) currentView).getTextSize() / fontFactor) * fontAutoDynamicScale));
			   int tag = Integer.parseInt(currentView.getTag().toString());
			   
			   // Screen touch buttons
			   if(tag >= 57 && tag <= 68) {
			       // The child index within keypadLayout is stored, not the view or its tag.
			       buttons.add(i);
			   }
		   }
		   else if(currentView instanceof ImageView) {
			   params = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
			   // Only an image tagged exactly "background" is centred below; untagged images are
			   // scaled like any other view.
			   if(currentView.getTag() == null || currentView.getTag().toString().compareTo("background") != 0)
				   backgroundImage = false;
			   else
				   backgroundImage = true;
		   }   
		   else if (currentView instanceof TextView) {
			   params = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
			   ((TextView) currentView).setTextSize((float) ((float) (((TextView) currentView).getTextSize() / fontFactor) * fontAutoDynamicScale));
		   } else
		    continue;
		   
	       // Remove the scaled density from the layout values
	       params.height = (int) (params.height / fontFactor);
	       // Values are first divided by scaledDensity: a height of 100 px at density 2.0 becomes
	       // 50 before scaling.
	       params.width = (int) (params.width / fontFactor);
	       params.rightMargin = (int) (params.rightMargin / fontFactor); 
	       params.bottomMargin = (int) (params.bottomMargin / fontFactor);
           params.leftMargin = (int) (params.leftMargin / fontFactor);
           params.topMargin = (int) (params.topMargin / fontFactor);
           
	       // Scale to the baseline ratios
	       params.height = (int) (params.height * heightRatio);
	       // Continuing the example, 50 with a ratio of 1.35 becomes 67 after the int truncation.
	       params.width = (int) (params.width * widthRatio);
           params.leftMargin = (int) (params.leftMargin * widthRatio);
           params.topMargin = (int) (params.topMargin * heightRatio);
           params.rightMargin = (int) (params.rightMargin * widthRatio);
           params.bottomMargin = (int) (params.bottomMargin * heightRatio);
           
           // ImageView (image background): Right-margin is used to restrict the image width.
           // If the margin is set to half from the space left to the screen edges, then the
           // image is centered.
           if(backgroundImage) {
        	   // The right margin is set to half of the unused width, so an image 800 px wide on a
        	   // 1080 px screen gets 140.
        	   params.rightMargin = (int) ((actualWidth - params.width) / 2);
           }
           
           currentView.setLayoutParams(params);
      }
      
      // Queued on the layout's message queue, so it runs after this method returns and the new
      // parameters are set.
      keypadLayout.post(createLayoutRunnable(R.id.button_lsk1, R.id.button_lsk2, R.id.lmark1));
    }
    
    /*
     * Start Auto-Connection events and management
     */
    @Override
    protected void onConnectionReset() {
      // Shown when automatic discovery of the peer fails.
      showMessageDialog(getResources().getString(R.string.auto_discovery_fail_title), 
        getResources().getString(R.string.auto_discovery_fail_message));
    }
    @Override
    protected void onInvalidSettings() { ; }
    /**
     * The demo has no settings that block connecting, so the base class always treats them as
     * valid.
     */
    @Override
    protected boolean hasValidSettings() { return true; }
    /*
     * End Auto-Connection events and management
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Insert AdMob ad
        try {
	        AdSize adSize = AdSize.b;
	        
	        RelativeLayout.LayoutParams params = 
	        	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        
	        // Create the adView
	        adView = new AdView(this, adSize, adPublisherId);
	
	        RelativeLayout layout = (RelativeLayout)findViewById(R.id.mainlayout);
	        layout.setGravity(Gravity.CENTER_HORIZONTAL);
	
	        // Add the adView to it
	        layout.addView(adView, params);
	
	        AdRequest adRequest = new AdRequest();
	        adRequest.a("TEST_DEVICE_ID_1");
	        adRequest.a("TEST_DEVICE_ID_2");
        
	        adView.loadAd(adRequest);
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        // Shown on every creation, after the ad setup, whether or not the ad loaded.
        showConfirmDialog("DEMO Version", 
        		"Hello Captain, this is a demo version of Virtual CDU. You can evaluate this software " +
        		"just positioning your aircraft at Rio de Janeiro area (SBGL, SBRJ, SBSC, SBAF, SBJR " +
        		"airports). Would you like to know more details about the complete version ?");
        
        onInvalidSettings();
    }
    
    @Override
  	public void onDestroy() {
  	    if (adView != null) {
  	      adView.a();
  	    }

  	    super.onDestroy();
  	}
    
	@Override
	protected void onStart()
	{
		// The key click sound is loaded into the shared pool on each start, and keySoundId holds
		// the id of the latest load.
		super.onStart();
		//Load key sound
		keySoundId = soundPool.load(getApplicationContext(), R.raw.multimedia_button_click_003, 1);
	}
}
