/*
 * Shows an about screen with the app version, a donation button and, while the background Jabber
 * service is running, a regularly refreshed time of the last packet. onCreate prepares the service
 * intent and connection once; onResume binds and onPause unbinds, so the status link lasts only
 * while the screen is in front. When the binding connects, a timer ticks every three seconds and
 * hands each refresh to the main thread, where the service adapter is queried and the label
 * updated. A disconnect hides the label, stops the timer and clears the adapter.
 */
package net.valvoza.jabiru;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.valvoza.jabiru.service.IStatusConnection;
import net.valvoza.jabiru.service.JabberService;
import net.valvoza.jabiru.service.StatusAdapter;

public class About extends Activity {
    
    private StatusAdapter serviceAdapter;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    private Timer timerLastPacket;
    private TextView tLastPacket;
    /**
     * Created with the activity on the main thread, so anything posted to it runs on the UI
     * thread, where views may be changed.
     */
    private Handler mainHandler = new Handler();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        EditText txtDonation_amount = (EditText) findViewById(R.id.about_donamount);
        txtDonation_amount.clearFocus();
        
        //version
	    try
		{
	        TextView t = (TextView)findViewById(R.id.about_version);
	        // If the package or the string cannot be found, the exception is ignored and the label
	        // keeps its layout text.
	        t.setText(getResources().getString(R.string.about_version) + ": " + getPackageManager().getPackageInfo("net.valvoza.jabiru", 0).versionName);
		}
        catch (PackageManager.NameNotFoundException e1) {}
        catch (Resources.NotFoundException e1) {}
        
        // last packet
        tLastPacket = (TextView) findViewById(R.id.about_lastpacket); 

        // Donation button
        final Button sendDonation = (Button) findViewById(R.id.about_donsend);
        sendDonation.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View view)
            {                
                Float donAmount;
                
                try
                {
                    // Anything that does not parse, including an empty field, falls through to the
                    // default of 5.
                    donAmount = new Float(((EditText) findViewById(R.id.about_donamount)).getText().toString());
                }
                catch (NumberFormatException e)
                {
                    donAmount = new Float(5);
                }
                
                // The Float is appended through its toString, so an entry of 12 is sent as
                // amount=12.0.
                final String donationURL = "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=owner@project.example&return=http%3A%2F%2Fproject.example%2F%3Fthanks&item_name=jabiru&item_number=jabiru&no_shipping=1&amount=" + donAmount;
                Intent ii = new Intent(Intent.ACTION_VIEW);
                ii.setData(Uri.parse(donationURL));
                startActivity(ii);
            }
        });
        
        // Only builds the intent and connection; the bind itself waits for onResume, which always
        // follows onCreate.
        registerJabberService();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        unbindJabberService();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        bindJabberService();
    }
	
	public void updateLastPacket()
	{
        int lastPacket = serviceAdapter.getTimeOfLastPacket();
	    // A negative value leaves the label as it was, either hidden or showing an older time.
	    if (lastPacket > -1)
	    {
            tLastPacket.setText(String.format(getResources().getString(R.string.about_lastpacket), lastPacket));
            tLastPacket.setVisibility(View.VISIBLE);
	    }
	}
	
	// service
	
	private void registerJabberService() {
	    
        serviceIntent = new Intent(this, JabberService.class);
        serviceIntent.setAction("net.valvoza.jabiru.JABBERSERVICE");
        serviceIntent.setData(Uri.parse("status"));

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                
                // Wraps the binder's remote interface; updateLastPacket then reads the last-packet
                // time through it right away, without waiting for the first tick.
                serviceAdapter = new StatusAdapter(IStatusConnection.Stub.asInterface(service));
                updateLastPacket();
                
                timerLastPacket = new Timer();
                // First refresh after 3000 ms, then every 3000 ms; a TimerTask runs on the timer's
                // own thread, so the view work is posted to mainHandler.
                timerLastPacket.schedule(new TimerTask()
                {
                    public void run()
                    {
                        mainHandler.post(new Runnable(){
                            public void run()
                            {
                                // The service may have gone away since this was posted.
                                if (serviceAdapter != null)
                                    updateLastPacket();
                            }
                        });
                    }
                }, 3000, 3000);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                tLastPacket.setVisibility(View.GONE);
                timerLastPacket.cancel();
                // Cleared so that refreshes already posted to the handler skip the update.
                serviceAdapter = null;
            }
        };
    }
    
    private void bindJabberService() {
        // With flags of 0 the bind does not create the service, so the connection forms only if
        // the service is already running.
        bindService(serviceIntent, serviceConnection, 0);
    }

    private void unbindJabberService() {
        unbindService(serviceConnection);
        // onServiceDisconnected does not come on unbind; the next bind starts a new timer.
        if (timerLastPacket != null)
            timerLastPacket.cancel();
    }

}
