/*
 * Shows an editable acceleration pattern as three rows of eleven buttons, loads it from the
 * MBDeviceState passed in by the launching Intent, and sends an edited pattern to the device over
 * a bound BluetoothService. In each row the buttons form five groups that always switch together:
 * the centre on its own, the inner left/right pair, the top/bottom centre pair, the left triple
 * and the right triple. That gives 3 × 5 = 15 bits: configureView turns a binary string into
 * button states, and saveClicked reads one button per group back into a 15-digit string, then
 * sends it as hex. The service binding lasts from onCreate to onDestroy, while the broadcast
 * receiver is registered only between onResume and onPause.
 */
package com.lanlerex.motobrake;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

///Implements the acceleration pattern screen.

public class AccActivity extends Activity {

	/**
	 * Log tag taken from the class's simple name.
	 */
	private final static String TAG = AccActivity.class.getSimpleName();
	/**
	 * This placeholder is replaced in onCreate by the object from the launching Intent. That
	 * object is what the home button hands back and what saveClicked updates.
	 */
	private MBDeviceState deviceState = new MBDeviceState();

	//Bluetooth connection
	private BluetoothService bleService;
	
	//Dialog alerts
	private ShowAlertDialogs showAlert;
	
	//Button declarations
	private Button topLeftButton1;
	/**
	 * Row 1 buttons. The number suffix (1, 2, 3) selects the row, and each row has the same eleven
	 * positions.
	 */
	private Button topCenterButton1;
	private Button topRightButton1;
	private Button outerLeftButton1;
	private Button innerLeftButton1;
	private Button centerButton1;
	private Button innerRightButton1;
	private Button outerRightButton1;
	private Button bottomLeftButton1;
	private Button bottomCenterButton1;
	private Button bottomRightButton1;
	
	private Button topLeftButton2;
	private Button topCenterButton2;
	private Button topRightButton2;
	private Button outerLeftButton2;
	private Button innerLeftButton2;
	private Button centerButton2;
	private Button innerRightButton2;
	private Button outerRightButton2;
	private Button bottomLeftButton2;
	private Button bottomCenterButton2;
	private Button bottomRightButton2;
	
	private Button topLeftButton3;
	private Button topCenterButton3;
	private Button topRightButton3;
	private Button outerLeftButton3;
	private Button innerLeftButton3;
	private Button centerButton3;
	private Button innerRightButton3;
	private Button outerRightButton3;
	private Button bottomLeftButton3;
	private Button bottomCenterButton3;
	private Button bottomRightButton3;
	
	/**
	 * Only button wired to saveClicked. Every other button uses buttonClicked.
	 */
	private Button saveButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or they would all return
		// null.
		setContentView(R.layout.activity_acc);
		
		// Every grid button shares one listener. buttonClicked tells them apart by comparing
		// against these fields, so each field must be assigned before a click can arrive.
		topLeftButton1 = (Button) findViewById(R.id.topLeftButton1);	  
		topLeftButton1.setOnClickListener(buttonClicked);//top left
		topCenterButton1 = (Button) findViewById(R.id.topCenterButton1);
		topCenterButton1.setOnClickListener(buttonClicked);//top center
		topRightButton1 = (Button) findViewById(R.id.topRightButton1);
		topRightButton1.setOnClickListener(buttonClicked);//top right
				
		outerLeftButton1 = (Button) findViewById(R.id.outerLeftButton1);
		outerLeftButton1.setOnClickListener(buttonClicked);//outer left
		innerLeftButton1 = (Button) findViewById(R.id.innerLeftButton1);
		innerLeftButton1.setOnClickListener(buttonClicked);//inner left
		centerButton1 = (Button) findViewById(R.id.centerButton1);
		centerButton1.setOnClickListener(buttonClicked);//center
		innerRightButton1 = (Button) findViewById(R.id.innerRightButton1);
		innerRightButton1.setOnClickListener(buttonClicked);//inner right
		outerRightButton1 = (Button) findViewById(R.id.outerRightButton1);
		outerRightButton1.setOnClickListener(buttonClicked);//outer right
		
		bottomLeftButton1 = (Button) findViewById(R.id.bottomLeftButton1);
		bottomLeftButton1.setOnClickListener(buttonClicked);//bottom left
		bottomCenterButton1 = (Button) findViewById(R.id.bottomCenterButton1);
		bottomCenterButton1.setOnClickListener(buttonClicked);//bottom center
		bottomRightButton1 = (Button) findViewById(R.id.bottomRightButton1);
		bottomRightButton1.setOnClickListener(buttonClicked);//bottom right
		
		topLeftButton2 = (Button) findViewById(R.id.topLeftButton2);	  
		topLeftButton2.setOnClickListener(buttonClicked);//top left
		topCenterButton2 = (Button) findViewById(R.id.topCenterButton2);
		topCenterButton2.setOnClickListener(buttonClicked);//top center
		topRightButton2 = (Button) findViewById(R.id.topRightButton2);
		topRightButton2.setOnClickListener(buttonClicked);//top right
				
		outerLeftButton2 = (Button) findViewById(R.id.outerLeftButton2);
		outerLeftButton2.setOnClickListener(buttonClicked);//outer left
		innerLeftButton2 = (Button) findViewById(R.id.innerLeftButton2);
		innerLeftButton2.setOnClickListener(buttonClicked);//inner left
		centerButton2 = (Button) findViewById(R.id.centerButton2);
		centerButton2.setOnClickListener(buttonClicked);//center
		innerRightButton2 = (Button) findViewById(R.id.innerRightButton2);
		innerRightButton2.setOnClickListener(buttonClicked);//inner right
		outerRightButton2 = (Button) findViewById(R.id.outerRightButton2);
		outerRightButton2.setOnClickListener(buttonClicked);//outer right
		
		bottomLeftButton2 = (Button) findViewById(R.id.bottomLeftButton2);
		bottomLeftButton2.setOnClickListener(buttonClicked);//bottom left
		bottomCenterButton2 = (Button) findViewById(R.id.bottomCenterButton2);
		bottomCenterButton2.setOnClickListener(buttonClicked);//bottom center
		bottomRightButton2 = (Button) findViewById(R.id.bottomRightButton2);
		bottomRightButton2.setOnClickListener(buttonClicked);//bottom right
		
		topLeftButton3 = (Button) findViewById(R.id.topLeftButton3);	  
		topLeftButton3.setOnClickListener(buttonClicked);//top left
		topCenterButton3 = (Button) findViewById(R.id.topCenterButton3);
		topCenterButton3.setOnClickListener(buttonClicked);//top center
		topRightButton3 = (Button) findViewById(R.id.topRightButton3);
		topRightButton3.setOnClickListener(buttonClicked);//top right
				
		outerLeftButton3 = (Button) findViewById(R.id.outerLeftButton3);
		outerLeftButton3.setOnClickListener(buttonClicked);//outer left
		innerLeftButton3 = (Button) findViewById(R.id.innerLeftButton3);
		innerLeftButton3.setOnClickListener(buttonClicked);//inner left
		centerButton3 = (Button) findViewById(R.id.centerButton3);
		centerButton3.setOnClickListener(buttonClicked);//center
		innerRightButton3 = (Button) findViewById(R.id.innerRightButton3);
		innerRightButton3.setOnClickListener(buttonClicked);//inner right
		outerRightButton3 = (Button) findViewById(R.id.outerRightButton3);
		outerRightButton3.setOnClickListener(buttonClicked);//outer right
		
		bottomLeftButton3 = (Button) findViewById(R.id.bottomLeftButton3);
		bottomLeftButton3.setOnClickListener(buttonClicked);//bottom left
		bottomCenterButton3 = (Button) findViewById(R.id.bottomCenterButton3);
		bottomCenterButton3.setOnClickListener(buttonClicked);//bottom center
		bottomRightButton3 = (Button) findViewById(R.id.bottomRightButton3);
		bottomRightButton3.setOnClickListener(buttonClicked);//bottom right
		
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(saveClicked);	
		
		// Built once with this Activity. showLostConnectionDialog relies on it being set.
		showAlert = new ShowAlertDialogs(this);
		
		//Bind the bluetooth service
		   Intent bleServiceIntent = new Intent(this, BluetoothService.class);
		   // BIND_AUTO_CREATE starts the service if needed. bleService stays null until
		   // onServiceConnected runs, so a save made before then sends nothing.
		   bindService(bleServiceIntent, bleServiceConnection, BIND_AUTO_CREATE);
		   
		   //Configure the Actionbar
		          ActionBar actionBar = getActionBar();
		          // getActionBar can be null, for example under a theme without an action bar. The
		          // title and up-arrow setup is then skipped.
		          if (actionBar != null)
		          {
		             actionBar.setTitle(R.string.title_activity_acc);    
		             actionBar.setDisplayHomeAsUpEnabled(true);
		          }
		          
		 //Get the deviceState object
		 deviceState = (MBDeviceState) getIntent().getSerializableExtra(MBDeviceState.EXTRA_KEY);
		 
		 //Config View 
		 configureView(deviceState);
	}
	
	//Action bar option selected (i.e., back button press)
	    @Override
	       public boolean onOptionsItemSelected(MenuItem item)
	       {
	          // Holds whether the item was consumed. Only the home case sets it directly.
	          boolean rtn = false;
	          
	          switch (item.getItemId())
	          {	             
	             // The up arrow returns the current deviceState with RESULT_OK. It carries a new
	             // pattern only if saveClicked reached setAccPatt. Toggles that were never saved
	             // are not reflected in it.
	             case android.R.id.home:
	                Intent intent = new Intent();
	                intent.putExtra(MBDeviceState.EXTRA_KEY, deviceState);
	                setResult(RESULT_OK, intent);
	                finish();
	                rtn = true;
	                break;
	                
	             default:
	                rtn = super.onOptionsItemSelected(item);
	                break;
	          }
	          
	          return rtn;
	       }
	
	    //Configure the view given the current settings
	     private void configureView(MBDeviceState deviceState)
	    {
	       // The launching Intent is expected to carry an MBDeviceState under EXTRA_KEY, because
	       // it is dereferenced here directly. After the reversal, index 0 holds what was the last
	       // character of the returned string.
	       String accPattString = deviceState.getAccPattAsBinaryString();	
	       StringBuilder sb = new StringBuilder(accPattString);
	       sb.reverse();
	       accPattString = sb.toString();
	       Log.d(TAG,"Loading Acc Patt:" + accPattString);
	       
	       //Reading string left to right
	       for (int i = 0; i < accPattString.length(); i++)
	       {
	          char currentBit = accPattString.charAt(i);
	          
	          // Index-to-group table after the reversal: 0–4 cover row 3, 5–9 row 2 and 10–14 row
	          // 1. Within a row the order is centre, inner pair, top/bottom centre, left triple,
	          // right triple. Characters past index 14 are ignored, and a shorter string leaves
	          // the higher groups off. Example: a reversed string "01001" activates the row 3
	          // inner pair and the row 3 right triple.
	          if (i == 0 && (currentBit == '1'))
	          {
	        	  toggleButton(centerButton3);
	          }
	          if (i == 1 && (currentBit == '1'))
	          {
	              toggleButton(innerLeftButton3);
	        	  toggleButton(innerRightButton3);
	          }
	          if (i == 2 && (currentBit == '1'))
	          {
	        	  toggleButton(topCenterButton3);
	        	  toggleButton(bottomCenterButton3);
	          }
	          if (i == 3 && (currentBit == '1'))
	          {
	              toggleButton(topLeftButton3);
	        	  toggleButton(outerLeftButton3);
	        	  toggleButton(bottomLeftButton3);
	          }
	          if (i == 4 && (currentBit == '1'))
	          {
	              toggleButton(topRightButton3);
	              toggleButton(outerRightButton3);
	        	  toggleButton(bottomRightButton3);
	          }
	          if (i == 5 && (currentBit == '1'))
	          {
	        	  // Row 2 starts at index 5 and uses the same five-group order as row 3.
	        	  toggleButton(centerButton2);
	          }
	          if (i == 6 && (currentBit == '1'))
	          {
	              toggleButton(innerLeftButton2);
	        	  toggleButton(innerRightButton2);
	          }
	          if (i == 7 && (currentBit == '1'))
	          {
	        	  toggleButton(topCenterButton2);
	        	  toggleButton(bottomCenterButton2);
	          }
	          if (i == 8 && (currentBit == '1'))
	          {
	              toggleButton(topLeftButton2);
	        	  toggleButton(outerLeftButton2);
	        	  toggleButton(bottomLeftButton2);
	          }
	          if (i == 9 && (currentBit == '1'))
	          {
	              toggleButton(topRightButton2);
	              toggleButton(outerRightButton2);
	        	  toggleButton(bottomRightButton2);
	          }
	          if (i == 10 && (currentBit == '1'))
	          {
	        	  // Row 1 starts at index 10. This is the last group order, so index 14 (the row 1
	        	  // right triple) is the highest one read.
	        	  toggleButton(centerButton1);
	          }
	          if (i == 11 && (currentBit == '1'))
	          {
	              toggleButton(innerLeftButton1);
	        	  toggleButton(innerRightButton1);
	          }
	          if (i == 12 && (currentBit == '1'))
	          {
	        	  toggleButton(topCenterButton1);
	        	  toggleButton(bottomCenterButton1);
	          }
	          if (i == 13 && (currentBit == '1'))
	          {
	              toggleButton(topLeftButton1);
	        	  toggleButton(outerLeftButton1);
	        	  toggleButton(bottomLeftButton1);
	          }
	          if (i == 14 && (currentBit == '1'))
	          {
	              toggleButton(topRightButton1);
	              toggleButton(outerRightButton1);
	        	  toggleButton(bottomRightButton1);
	          }
	       }
	    }
	    
	   //Toggle Button appearance
	    private void toggleButton(Button aButton)
	    {
	    	// The activated flag is the real state, and saveClicked reads only that flag. The
	    	// colour just mirrors it: LTGRAY for off, RED for on. Because this flips rather than
	    	// sets, configureView's toggles produce "on" only while buttons start deactivated,
	    	// which is the default for a freshly inflated view.
	    	if(aButton.isActivated())
	    	{
	    		aButton.setBackgroundColor(Color.LTGRAY);
	    		aButton.setActivated(false);
	    	}else
	    	{
	    		aButton.setBackgroundColor(Color.RED);
	    		aButton.setActivated(true);
	    	}
	    }

	    @Override
	      public void onDestroy()
	      {
	         super.onDestroy();
	         // Balances the bindService call in onCreate.
	         unbindService(bleServiceConnection);

	      }
	    
	    //Code to manage BLE service lifecycle
	       private final ServiceConnection bleServiceConnection = new ServiceConnection()
	       {
	          @Override
	          public void onServiceConnected(ComponentName componentName, IBinder service)
	          {
	             // The cast assumes the service returns its own LocalBinder from onBind. That
	             // holds for a local, same-process binding.
	             BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;
	             bleService = binder.getService();
	          }

	          @Override
	          public void onServiceDisconnected(ComponentName componentName)
	          {
	             // Cleared so saveClicked's null check stops writes once the service is gone.
	             bleService = null;
	          }
	       };

	     //Handles the various events fired by the BluetoothService
	          private final BroadcastReceiver bleServiceReceiver = new BroadcastReceiver()
	          {
	             @Override
	             public void onReceive(Context context, Intent intent)
	             {
	                final String action = intent.getAction();
	                // Action strings must match those added in bleServiceIntentFilter, or the
	                // broadcast never reaches this method. A disconnect opens the dialog, and that
	                // dialog's callback closes the screen.
	                if ("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED".equals(action))
	                {
	                   Log.d(TAG, "Received intent ACTION_BLE_DISCONNECTED");
	                   showLostConnectionDialog();
	                } else if ("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED".equals(action))
	                {
	                   Log.d(TAG, "Received intent ACTION_BLE_DATA_RECEIVED");
	                   
	                   // Incoming data is only logged. It does not change the buttons or
	                   // deviceState.
	                   String data = intent.getStringExtra("BLE_SERVICE_DATA");
	                   if (data != null)
	                   {
	                      Log.d(TAG, "Received: " + data);
	                   }

	                }
	             }
	          };

	          //Handler to toggle buttons
	          private View.OnClickListener buttonClicked = new View.OnClickListener()
	          {
	             @Override
	             public void onClick(View v)
	             {
	                // Safe only because buttonClicked is attached to Button instances alone, in
	                // onCreate.
	                Button theButton = (Button) v;
	                
	                // The clicked button flips first, then its partners flip below. Because the
	                // whole group always flips together, a group that starts uniform stays
	                // uniform. Example: clicking outerLeftButton1 flips outerLeftButton1, then
	                // topLeftButton1 and bottomLeftButton1. At most one branch matches, since each
	                // compares against a different button.
	                toggleButton(theButton);
	                
	                //Toggle opposing button
	                
	                //**********************************ROW 1
	         	   if(theButton.equals(topLeftButton1))
	         	   {
	         		   // Left triple: whichever of top-left, outer-left or bottom-left is clicked,
	         		   // the other two follow. The right triple and the top/bottom centre pair
	         		   // work the same way. A centre button has no branch and so flips alone.
	         		   toggleButton(outerLeftButton1);
	         		   toggleButton(bottomLeftButton1);
	         	   }
	         	   
	         	   if(theButton.equals(topCenterButton1))
	         	   {
	         		   toggleButton(bottomCenterButton1);
	         	   }
	         	   
	         	   if(theButton.equals(topRightButton1))
	         	   {
	         		   toggleButton(outerRightButton1);
	         		   toggleButton(bottomRightButton1);		         		   
	         	   }
	         	   
	         	   if(theButton.equals(outerLeftButton1))
	         	   {
	         		   toggleButton(topLeftButton1);
	         		   toggleButton(bottomLeftButton1);
	         	   }
	         	   
	         	   // Inner pair: each side flips the other, so left and right always agree.
	         	   // saveClicked reads only the left one for this group.
	         	   if(theButton.equals(innerLeftButton1))
	         	   {
	         		   toggleButton(innerRightButton1);
	         	   }
	         	   
	         	   if(theButton.equals(innerRightButton1))
	         	   {
	         		   toggleButton(innerLeftButton1);
	         	   }
	         	   
	         	   if(theButton.equals(outerRightButton1))
	         	   {
	         		   toggleButton(topRightButton1);
	         		   toggleButton(bottomRightButton1);
	         	   }
	         	   
	         	   if(theButton.equals(bottomLeftButton1))
	         	   {
	         		   toggleButton(topLeftButton1);
	         		   toggleButton(outerLeftButton1);
	         	   }
	         	   
	         	   if(theButton.equals(bottomCenterButton1))
	         	   {
	         		   toggleButton(topCenterButton1);
	         	   }
	         	   
	         	   if(theButton.equals(bottomRightButton1))
	         	   {
	         		   toggleButton(topRightButton1);
	         		   toggleButton(outerRightButton1);
	         	   }
	         	   //**********************************ROW 2
	         	   if(theButton.equals(topLeftButton2))
	        	   {
	        		   // Row 2 repeats the row 1 partner rules with its own buttons.
	        		   toggleButton(outerLeftButton2);
	        		   toggleButton(bottomLeftButton2);
	        	   }
	        	   
	        	   if(theButton.equals(topCenterButton2))
	        	   {
	        		   toggleButton(bottomCenterButton2);
	        	   }
	        	   
	        	   if(theButton.equals(topRightButton2))
	        	   {
	        		   toggleButton(outerRightButton2);
	        		   toggleButton(bottomRightButton2);		         		   
	        	   }
	        	   
	        	   if(theButton.equals(outerLeftButton2))
	        	   {
	        		   toggleButton(topLeftButton2);
	        		   toggleButton(bottomLeftButton2);
	        	   }
	        	   
	        	   if(theButton.equals(innerLeftButton2))
	        	   {
	        		   toggleButton(innerRightButton2);
	        	   }
	        	   
	        	   if(theButton.equals(innerRightButton2))
	        	   {
	        		   toggleButton(innerLeftButton2);
	        	   }
	        	   
	        	   if(theButton.equals(outerRightButton2))
	        	   {
	        		   toggleButton(topRightButton2);
	        		   toggleButton(bottomRightButton2);
	        	   }
	        	   
	        	   if(theButton.equals(bottomLeftButton2))
	        	   {
	        		   toggleButton(topLeftButton2);
	        		   toggleButton(outerLeftButton2);
	        	   }
	        	   
	        	   if(theButton.equals(bottomCenterButton2))
	        	   {
	        		   toggleButton(topCenterButton2);
	        	   }
	        	   
	        	   if(theButton.equals(bottomRightButton2))
	        	   {
	        		   toggleButton(topRightButton2);
	        		   toggleButton(outerRightButton2);
	        	   }
	        	   
	        	   //**********************************ROW 3
	        	   if(theButton.equals(topLeftButton3))
	         	   {
	         		   // Row 3 repeats the same partner rules. These are the groups that
	         		   // configureView maps to indices 0–4.
	         		   toggleButton(outerLeftButton3);
	         		   toggleButton(bottomLeftButton3);
	         	   }
	         	   
	         	   if(theButton.equals(topCenterButton3))
	         	   {
	         		   toggleButton(bottomCenterButton3);
	         	   }
	         	   
	         	   if(theButton.equals(topRightButton3))
	         	   {
	         		   toggleButton(outerRightButton3);
	         		   toggleButton(bottomRightButton3);		         		   
	         	   }
	         	   
	         	   if(theButton.equals(outerLeftButton3))
	         	   {
	         		   toggleButton(topLeftButton3);
	         		   toggleButton(bottomLeftButton3);
	         	   }
	         	   
	         	   if(theButton.equals(innerLeftButton3))
	         	   {
	         		   toggleButton(innerRightButton3);
	         	   }
	         	   
	         	   if(theButton.equals(innerRightButton3))
	         	   {
	         		   toggleButton(innerLeftButton3);
	         	   }
	         	   
	         	   if(theButton.equals(outerRightButton3))
	         	   {
	         		   toggleButton(topRightButton3);
	         		   toggleButton(bottomRightButton3);
	         	   }
	         	   
	         	   if(theButton.equals(bottomLeftButton3))
	         	   {
	         		   toggleButton(topLeftButton3);
	         		   toggleButton(outerLeftButton3);
	         	   }
	         	   
	         	   if(theButton.equals(bottomCenterButton3))
	         	   {
	         		   toggleButton(topCenterButton3);
	         	   }
	         	   
	         	   if(theButton.equals(bottomRightButton3))
	         	   {
	         		   toggleButton(topRightButton3);
	         		   toggleButton(outerRightButton3);
	         	   }
		         }
	          };

	          //Handler for save button pressed
	          private View.OnClickListener saveClicked = new View.OnClickListener()
	          {
	             @Override
		         public void onClick(View v)
		         {
                // Each group's bit is prepended, so the first button checked ends up as the
                // rightmost digit. The check order (centre, inner left, top centre, outer left,
                // outer right, row 3 up to row 1) matches configureView's index table read from
                // the reversed end. One representative button stands for each group, which is why
                // groups must stay in sync.
                String binaryPattern = "";
                
                // Row 3 centre is checked first, so it becomes the least significant bit, worth 1.
                if (centerButton3.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (innerLeftButton3.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (topCenterButton3.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (outerLeftButton3.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (outerRightButton3.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                // Row 2 begins here, at bit 5, worth 32.
                if (centerButton2.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (innerLeftButton2.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (topCenterButton2.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (outerLeftButton2.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (outerRightButton2.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                // Row 1 begins here, at bit 10, worth 1024.
                if (centerButton1.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (innerLeftButton1.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (topCenterButton1.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                if (outerLeftButton1.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                // Last check, so the row 1 right group becomes the leftmost digit, bit 14, worth
                // 16384.
                if (outerRightButton1.isActivated())
                   binaryPattern = "1" + binaryPattern;
                else 
                   binaryPattern = "0" + binaryPattern;
                
                // binaryPattern always holds exactly 15 binary digits, so this parse cannot fail and
                // the largest value is 0x7fff. For example, with only centerButton3 and
                // outerRightButton1 on, "100000000000001" gives 16385.
                int dec = Integer.parseInt(binaryPattern,2);
                
                // Radix 16 gives lowercase digits without leading zeros. For example, 16385
                // becomes "4001", 255 becomes "ff" and an all-off pattern becomes "0".
                String hexString = Integer.toString(dec,16);
                Log.d(TAG, "Saving: " + binaryPattern);
                Log.d(TAG, hexString);
                //Send the pattern to the device
                if (bleService == null) return;
                // If the service is not bound, the method returned on the null check above, before
                // this write and before setAccPatt, so deviceState keeps its old pattern. The
                // pattern is loaded first with argument 0, and ACC_SET with 0 follows. The two
                // writes go out in this order.
                bleService.writeMLDP(MBCommands.LOAD_ACC_PATT + " 0 " + hexString);
                bleService.writeMLDP(MBCommands.ACC_SET + " 0");
                //Save to the device state object
                deviceState.setAccPatt(hexString);
					
             }
	          };

	        //Handler for connection lost dialogs
	       	private void showLostConnectionDialog()
	       	{
	       		
	       		// The Runnable ends the screen with RESULT_CANCELED and an Intent without extras.
	       		// Unlike the home button, no deviceState is returned on this path.
	       		showAlert.showLostConnectionDialog(new Runnable() {
	                   public void run() 
	                   {
	                	   Intent intent = new Intent();
	                       setResult(RESULT_CANCELED, intent);
	                       finish();
	                   }
	               });
	       	}

	          
           //Onresume events
           @Override
           protected void onResume()
           {
              super.onResume();
             	  
              // The receiver is registered on each resume and removed in onPause. Broadcasts sent
              // while the screen is paused are not seen.
              registerReceiver(bleServiceReceiver, bleServiceIntentFilter());
           }

           //Register intents
           private static IntentFilter bleServiceIntentFilter()
           {
              // A new filter is built on each call, holding exactly the two actions that onReceive
              // compares against.
              final IntentFilter intentFilter = new IntentFilter();
              intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DISCONNECTED");
              intentFilter.addAction("com.lanlerex.motobrake.ACTION_BLE_DATA_RECEIVED");
              return intentFilter;
           }

           //Unregister receiver on pause
           @Override
           protected void onPause()
           {
              super.onPause();
              // Must pair with the registerReceiver in onResume. Unregistering a receiver that is
              // not registered throws IllegalArgumentException.
              unregisterReceiver(bleServiceReceiver);
           }
}
