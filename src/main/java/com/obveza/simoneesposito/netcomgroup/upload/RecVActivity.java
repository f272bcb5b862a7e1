/*
 * Lets the user attach one video to the project picked by the integer "ID" extra, either by
 * recording with the camera app or by copying a file chosen through FileChooser. Both paths write
 * to project.video_path and then call file_selected. file_selected deletes the video if it runs
 * over 30 seconds or is larger than 10 MB, and otherwise calls config. config enables or dims play
 * and delete by whether the file exists, so it must run after the buttons are looked up and again
 * after every change to the file. Play opens the file in an outside viewer, and delete erases it
 * through the project.
 */
package com.obveza.simoneesposito.netcomgroup.upload;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecVActivity extends Activity {
	Config.Project project;
	
    /**
     * Request code passed to startActivityForResult for the camera intent; onActivityResult
     * matches on it to pick out the recording's result.
     */
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    /**
     * File Uri for project.video_path, handed to the camera app as the place to write the
     * recording.
     */
    private Uri uri;
	File videoupload;
	/**
	 * Context for the anonymous listeners, where this refers to the listener rather than the
	 * activity.
	 */
	Activity activity=RecVActivity.this;
	
	Button rec, play, up_file, delete;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recv);
        
		Intent intent=getIntent();
		
		//-----------------------SETTO PROJECT----------------------------------------------------------------------------------------------

		int ID=intent.getIntExtra("ID", 0);
		// When the extra is missing, 0 is used as the ID.
		project=Config.getProjectFromID(ID);	
		
		//---------------------SETTO TITOLO--------------------------------------------------------------------------------------------------
		TextView title=(TextView)findViewById(R.id.titolo);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		title.setTypeface(font);
		
		if(project!=null) title.setText(project.getName());	

		rec=(Button)findViewById(R.id.rec_video_button);
		play=(Button)findViewById(R.id.play_button);
		up_file=(Button)findViewById(R.id.up_from_sdcard);
		delete=(Button)findViewById(R.id.delete_button);

		Button confirm=(Button)findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				finish();
			}
			
		});
		
		// Runs only after the four buttons are assigned, because config changes play and delete
		// and relabels rec and up_file.
		config();
		
		play.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) throws IllegalArgumentException, SecurityException, IllegalStateException {
				if (project.videoExists()){
					Intent intent=new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The file is passed as a file Uri with a generic video MIME type, so any
					// installed player can answer ACTION_VIEW.
					intent.setDataAndType(Uri.fromFile(new File(project.video_path)), "video/*");
					startActivity(intent);
				}
				else
					Config.custom_toast(activity, getResources().getString(R.string.video_not_found), true);
			}          
		});
                
        up_file.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	// requestPermissions returns at once without waiting for the user's answer. The
            	// check below therefore passes only if the permission was already held, and after
            	// a first grant the button must be tapped again.
            	if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x00);
				}
                
				if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	                // The info alert and the chooser dialog are both opened in the same tap,
	                // without waiting for the alert to be dismissed.
	                Intent intent=new Intent(getApplicationContext(), Alert_Message.class);
	                intent.putExtra("Title", "Info");
	    			intent.putExtra("Message", getResources().getString(R.string.video_info));
	    			intent.putExtra("Button", "va bene");
	                startActivity(intent);
	                	                	                	                	                                 
		            FileChooser fileChooser = new FileChooser(activity);
					fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
					    @Override
						public void fileSelected(final File file) {
					    	try {
								// The picked file overwrites project.video_path, so the project
								// always reads its video from its own path. file_selected then
								// measures the picked original, while its eraseVideo calls act on
								// the project's copy.
								copy(file, new File(project.video_path));
							} catch (IOException e) {
					    		Config.custom_toast(activity, getResources().getString(R.string.video_err_copy), true);								
							}
					    	file_selected(file);
					    }
					}).showDialog();
				}
            }
        });
        
        delete.setOnClickListener(new OnClickListener(){
            @Override
			public void onClick(View v) {
    			if(project.videoExists()){
    				project.eraseVideo();
    				// Refreshes the buttons so play and delete are dimmed once the file is gone.
    				config();
    			}
    			else Config.custom_toast(activity, getResources().getString(R.string.video_not_found), true);
            }
        });
        
        rec.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each permission gets its own request. Recording starts only if all three are
				// held at the moment of the combined check below.
				if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.CAMERA}, 0x00);
				if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.RECORD_AUDIO}, 0x00);							
				if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x00);
			
				if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					Config.custom_toast(RecVActivity.this, "La durata massima del video \u00e8 di 30 secondi, imposta una risoluzione bassa per evitare di superare la dimensione limite di 10 MB", false);                
	                // Creates the upload folder before the camera is told where to write. A null
	                // folder is only logged, with Config.EMAIL in the message.
	                if (Config.getUploadFolder()!=null)
	                	new File(Config.getUploadFolder()).mkdirs();
	                else Log.e("MKDIRS", "error, mail not found: "+Config.EMAIL);
	                uri = Uri.fromFile(new File(project.video_path));
	                // EXTRA_OUTPUT makes the camera app write straight to the project path. On
	                // RESULT_OK the file is therefore already in place, and onActivityResult reads
	                // the path rather than the returned intent.
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
				}
			}          
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
    		if (resultCode == Activity.RESULT_OK) {
    			File file = new File(project.video_path);
    			file_selected(file);    			
    		}
    		else if (resultCode == Activity.RESULT_CANCELED)
    			Config.custom_toast(activity, getResources().getString(R.string.video_undo), true);
    		else Config.custom_toast(activity, getResources().getString(R.string.video_rec_failed), true);
    	}
    }	
	
	/**
	 * Checks a video against the limits. Size is read in bytes, and the duration metadata in
	 * milliseconds is turned into whole seconds by integer division, so 30999 ms becomes 30 and
	 * passes while 31000 ms becomes 31 and is deleted. Duration is tested before size, so a video
	 * over both limits shows only the duration message. Any exception shows the video_ext_err
	 * toast and leaves the file in place; for example, a missing duration makes parseLong throw.
	 */
	private void file_selected(File file){
		long fileSize, durata;		
		if (file.exists()){
			try{
				fileSize = file.length();
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
				durata = Long.parseLong( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) )/1000;					
				retriever.release();
				if (durata > 30) {
					project.eraseVideo();
					Intent intent=new Intent(getApplicationContext(), Alert_Message.class);
					intent.putExtra("Message", getResources().getString(R.string.video_under_30s));
					intent.putExtra("Button", "ho capito");
					startActivity(intent);
				}
				else if (fileSize > 10*1024*1024) {
					project.eraseVideo();
					Intent intent=new Intent(getApplicationContext(), Alert_Message.class);
					intent.putExtra("Message", getResources().getString(R.string.video_under_10mb));
					intent.putExtra("Button", "ho capito");
					startActivity(intent);
				}
				else config();											
			}catch(Exception e){
				Config.custom_toast(activity, getResources().getString(R.string.video_ext_err), false);
			}
        } else Config.custom_toast(activity, "il file "+file.getName()+" non esiste", false);
	}
		
    /**
     * Streams src into dst in 1024-byte chunks until read reports end of stream. FileOutputStream
     * truncates any existing dst. Try-with-resources closes both streams even when a read or write
     * fails, and the IOException then goes to the caller.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
        }
    }	
	
	/**
	 * Sets the button state from whether the project's video file exists: full opacity and enabled
	 * when it does, half opacity and disabled when it does not. Only the branch for an existing
	 * file relabels rec and up_file; the other branch leaves their texts as they are.
	 */
	void config(){
		File file=new File(project.video_path);
		if(file.exists()){		
			play.setAlpha(1);
			play.setEnabled(true);		
			delete.setAlpha(1);
			delete.setEnabled(true);
			rec.setText("registra nuovo video");
			up_file.setText("carica nuovo video da SD");
		}
		else{			
			play.setAlpha(0.5f);
			play.setEnabled(false);			
			delete.setAlpha(0.5f);
			delete.setEnabled(false);
		}
	}
}
