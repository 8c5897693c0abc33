/*
 * Opens an android.hardware.Camera, attaches it to this SurfaceView's holder and exposes preview,
 * exposure, zoom, flash and focus controls on it. Surface callbacks drive the lifecycle: creation
 * and change open the camera if needed and attach it through initSurface, and destruction stops
 * and releases it. Callback buffers added while no camera exists are queued in startBuffer and
 * handed over on the next successful initSurface. Several getters call mCamera.getParameters()
 * without a null check and so need an open camera. Zoom has a standard index path and a
 * "zoom-action" optical path whose direction is tracked in zoomState.
 */
package com.dravania.camera.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravania.camera.Flash;
import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.camera.memory.BufferSet;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class PreviewControl extends SurfaceView implements SurfaceHolder.Callback, Flash {

	static long lastSnapshot=System.currentTimeMillis();

	private CameraInitListener cameraInitListener;
	
	/**
	 * Kept so initSurface can register it again each time a camera is attached.
	 */
	private Camera.PreviewCallback previewCallBack;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Passed to Camera.open(int) above Froyo and ignored on older versions.
	 */
	int camId=0;

	/**
	 * Logs each key=value pair of the flattened parameters, split on ';', and then writes the same
	 * parameters back to the camera.
	 */
	public void dumpCameraParams(String msg){
		if (mCamera!=null){
			Camera.Parameters p=mCamera.getParameters();
			String s=p.flatten();
			String[] arr=s.split(";");
			Log.i("insta","cameraparams ***** "+msg+" start ******");
			for (String x:arr){
				Log.i("insta","cameraparams : "+x);
			}
			Log.i("insta","cameraparams ***** "+msg+" end");
			
			mCamera.setParameters(p);
			
		}
	}
	
	/**
	 * The preview is not started here; startCameraPreview must follow. Only one open attempt is
	 * made.
	 */
	public void setCameraId(int cameraId){
		
		if (mCamera!=null){
			mCamera.release();
		}
		
		camId=cameraId;
		// Required because getCamera opens a camera only when mCamera is null.
		mCamera=null;
		mCamera=getCamera(1);
		initSurface(mHolder);
	}

	
	
	
    Camera mCamera;
    SurfaceHolder mHolder;
    Context context;

	Timer timer=new Timer();
	private boolean blackWhiteMode=false;
	
	
	/**
	 * Used when the view is created in code. It registers the holder callback directly, whereas
	 * the XML constructor leaves that to onFinishInflate.
	 */
	public PreviewControl(Context context)
	{
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Needed by camera preview on old Android versions; newer versions ignore it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	public PreviewControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context=context;
	}

	/**
	 * Buffered mode delivers frames only into arrays given through addBufferSet or
	 * returnUsedBuffer. Without a camera, registration waits for initSurface.
	 */
	public void setPreviewCallback(Camera.PreviewCallback previewCallback, boolean blackWhiteMode){
		this.blackWhiteMode=blackWhiteMode;
		this.previewCallBack=previewCallback;
		if (this.mCamera!=null){
			mCamera.setPreviewCallbackWithBuffer(this.previewCallBack);
		}
	}

	NumberFormat zoomNumberformatter=new DecimalFormat("#0.0");

	/**
	 * Reset to false at the start of every initSurface and set true only after the display, the
	 * callback and the queued buffers are in place.
	 */
	boolean initializedOk=false;
	
	public boolean isInitOk(){
		return initializedOk;
	}
	
	/**
	 * Example: min -2, max 2, step 0.5 gives 4/0.5 = 8 steps.
	 */
	public int getExposureSteps(){
		Camera.Parameters cParams = mCamera.getParameters();

		float step=cParams.getExposureCompensationStep();

		float steps=(cParams.getMaxExposureCompensation()-cParams.getMinExposureCompensation())/step;
		return Math.round(steps);
	}
	
	public float getMinExposure(){
		Camera.Parameters cParams = mCamera.getParameters();
		return cParams.getMinExposureCompensation();
	}
	
	public float getMaxExposure(){
		Camera.Parameters cParams = mCamera.getParameters();
		return cParams.getMaxExposureCompensation();
	}
	
	/**
	 * Maps a slider step to min + step*stepsize, rounded. Example: min -2, stepsize 0.5, step 3
	 * gives -0.5, and Math.round gives 0. Failures are reported, not thrown.
	 */
	public void setExposureFromStep(int step){
		try{
			Camera.Parameters cParams = mCamera.getParameters();
			float stepsize=cParams.getExposureCompensationStep();
			cParams.setExposureCompensation(Math.round(cParams.getMinExposureCompensation()+(step*stepsize)));
			mCamera.setParameters(cParams);
		}catch (Exception e){
			LO.reportException("insta", e);
		}
	}
	
	/**
	 * The inverse of setExposureFromStep. Example: min -2, current 0, step 0.5 gives 2/0.5 = 4.
	 */
	public int getStepFromExposure(){
		Camera.Parameters cParams = mCamera.getParameters();
		float step=cParams.getExposureCompensationStep();
		float normVal=cParams.getExposureCompensation()-cParams.getMinExposureCompensation();
		// Rounded like getExposureSteps: a step such as 0.166667 would truncate 71.9999 to 71.
		return Math.round(normVal/step);
	}

	/**
	 * Every access synchronizes on the list itself.
	 */
	private List<BufferSet> startBuffer=new ArrayList<BufferSet>();

	/**
	 * Returns mCamera and opens a camera only when it is null, making up to tries attempts with a
	 * 200 ms sleep after each failure. The listener gets the camera on each successful open, or
	 * null once all attempts fail. It gets no call when a camera was already open, and then the
	 * loop is skipped and zero attempts are logged.
	 */
	@SuppressLint("NewApi")
	private Camera getCamera(int tries){
		Log.i("insta", "CREATING CAMERA "+Util.whoCalledMe(10));
		
    	Camera c=mCamera;
    	int countdown=0;
    	while ((c==null) && countdown<tries){
    		countdown++;
        	try{
        		// Camera.open(int) does not exist up to Froyo, so the default camera is opened
        		// there.
        		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO){
	        		c=Camera.open();
        		}else{
        			c=Camera.open(camId);
        		}
	        	if (c!=null){
	        		mCamera=c;
	               if (cameraInitListener!=null){
	            	   cameraInitListener.OnCameraInitialized(c);
	               }
	        	}
        	}catch(Exception e){
				LO.reportException("preview", e);
        		e.printStackTrace();
        		try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
        	}
    	}

		if (mCamera==null){
			Log.i("insta", "FAILED camera after "+countdown+" attempts");
			if (cameraInitListener!=null){
				cameraInitListener.OnCameraInitialized(null);
			}

		}else{
			Log.i("insta", "got camera after "+countdown+" attempts");
		}
		return mCamera;
	}
	
    @Override
    protected void onFinishInflate() {
       super.onFinishInflate();
	   mHolder = getHolder();
	   mHolder.addCallback(this);
	   mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

	/**
	 * Does nothing without a camera and relies on initSurface having set the preview display
	 * first.
	 */
	public void startCameraPreview() {
		Log.i("insta", "            ********** startCameraPreview");
		if (mCamera!=null){
			mCamera.startPreview();
		}
	}

	public void stopCameraPreview() {
		if (mCamera!=null){
			mCamera.stopPreview();
		}
	}
	
	/**
	 * Nulling the field lets the next getCamera open a fresh camera.
	 */
	public void stopCamera(){
		if (mCamera!=null){
			mCamera.stopPreview();
			mCamera.release();
			mCamera=null;
		}
	}

	/**
	 * Re-attaches the display but does not restart the preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("insta", "surfaceChanged w=" + w + " h=" + h);
		initSurface(holder);
	}

	
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		Log.i("insta", "surfaceCreated");
    	// initSurface calls getCamera again. That call is a no-op after a success here and one
    	// more attempt after a failure.
    	getCamera(1);
    	initSurface(holder);
	}
	 
	/**
	 * Attaches the camera to the given surface. Must be called after the surface has been created.
	 * @param holder
	 */
    private boolean initSurface(SurfaceHolder holder){
    	// Returns true only when a camera was attached. On an exception the camera is released and
    	// cleared, so the next call opens it again.
    	boolean rv=false;
    	getCamera(1);
    	try {
    		initializedOk=false;
        	if (mCamera!=null){
				mCamera.setPreviewDisplay(holder);
				
				if (this.previewCallBack!=null){
			        mCamera.setPreviewCallbackWithBuffer(previewCallBack);
				}
				
				// if anyone has added buffers while we didn't have a camera
				synchronized(startBuffer){
					if (!startBuffer.isEmpty()){
						for (BufferSet bufset: startBuffer){
							// mCamera is non-null here, so addBufferSet hands the array straight
							// to the camera instead of queueing it again.
							addBufferSet(bufset);
						}
						// Emptied after the replay so a later initSurface does not add the same
						// buffers twice.
						startBuffer.clear();
					}
				}
				initializedOk=true;
				rv=true;
        	}
		} catch (Exception e) {
			LO.reportException("preview", e);
			Log.e("insta", "failed to get camera", e);
			mCamera.release();
			mCamera = null;
		}
    	return rv;
    }



	/**
	 * Releasing here means the next surfaceCreated opens the camera again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	stopCamera();
	}

    /**
     * With a camera, only the pixel array is given to it; without one, the whole set waits for
     * initSurface.
     */
    public void addBufferSet(BufferSet bs){
        if (mCamera!=null){
            mCamera.addCallbackBuffer(bs.getPixels());
        }else{
        	synchronized(startBuffer){                    	
        		startBuffer.add(bs);                    	
        	}
        }
    }
	
    /**
     * Unlike addBufferSet, this drops the array when no camera is open instead of queueing it.
     */
    public void returnUsedBuffer(byte[] b){
    	if (mCamera!=null){
    		mCamera.addCallbackBuffer(b);
    	}
    }
    
	/**
	 * Writes the raw "flash-mode" key as torch or off. Any exception, such as setParameters
	 * rejecting the mode, is ignored.
	 */
	public void setFlashlight(boolean on){
		try{
	        Camera cam=mCamera;
	        if (cam!=null){
	        	Camera.Parameters cParams=cam.getParameters();
	        	cParams.set("flash-mode", on?"torch":"off");
		    	cam.setParameters(cParams);
	        }		
		} catch (Exception e){
			
		}
	}
	
	public Camera getCameraInstance(){
		return mCamera;
	}

	/**
	 * The last index set by changeZoom or setZoom; the optical path does not change it.
	 */
	private int zoomValue;
	private String zoomValueAsString="1.0";
	
	/**
	 * Moves the zoom relative to the current index and clamps it to 0..max. Example: curr 5, max
	 * 30, zoom -8 gives -3, clamped to 0, and 0 is returned. When the "zoom-action" key is
	 * present, the optical path runs instead, 0 is returned and zoomValue stays unchanged.
	 */
	public int changeZoom(int zoom)
	{
		int rv=0;
		if (mCamera != null)
		{
		    Camera.Parameters params = mCamera.getParameters();
		    if (params.get("zoom-action")==null){  // standard zoom
			    int curr = params.getZoom();
			    int max = params.getMaxZoom();
		    	int newZ=curr + zoom;
		    	if (newZ<0) newZ=0;
		    	if (newZ>max) newZ=max;
		    	rv=newZ;
			    params.setZoom(newZ);
			    mCamera.setParameters(params);
			    zoomValue=newZ;
			    setZoomValueAsString(params, newZ);
		    }else{ // optical zoom via zoom-action
		    	this.opticalZoom(zoom);
		    }
		}
		return rv;
	}

	/**
	 * Writes the absolute index through three keys, each in its own try, so a rejected key does
	 * not stop the others. The index is not clamped and is recorded whether or not any write
	 * succeeded.
	 */
	public void setZoom(int newZoom)
	{
		
		if (mCamera != null)
		{
		    Camera.Parameters params;
		    try{
			    params = mCamera.getParameters();
			    params.setZoom(newZoom);
			    mCamera.setParameters(params);
		    }catch(Exception e){
		    	
		    }

		    // alt
		    try{
		    	params = mCamera.getParameters();
		    	params.set("taking-picture-zoom", newZoom);
	    		mCamera.setParameters(params);
		    }catch(Exception e){
		    } 

		    // alt
		    try{
		    	params = mCamera.getParameters();
		    	params.set("zoom", newZoom);
	            mCamera.setParameters(params);
		    }catch(Exception e){
		    } 
		    zoomValue=newZoom;
		    setZoomValueAsString(mCamera.getParameters(), newZoom);
		}
	}

	/**
	 * The ratio of zoom index zoom, e.g. "1.5" for 150. Without ratios the text stays as it was.
	 */
	private void setZoomValueAsString(Camera.Parameters params, int zoom) {
		List<Integer> zoomRatios=params.getZoomRatios();
		if (zoomRatios!=null && zoom>=0 && zoom<zoomRatios.size()){
			// Float division: 150/100f gives 1.5, where integer division would give 1.
			zoomValueAsString=String.valueOf(zoomRatios.get(zoom)/100f);
		}
	}
	
	
	/**
	 * Without a camera, cb is never called.
	 */
	public void startCameraFocus(Camera.AutoFocusCallback cb)
	{
		if (mCamera != null)
		{
		    mCamera.autoFocus(cb);
		}
	}
	
	public int getZoomValue()
	{
		return zoomValue;
	}

	public String getZoomValueAsString()
	{
		return zoomValueAsString+"x";
	}
	
	/**
	 * When a camera is already open, the new listener is called at once with it.
	 */
	public void setCameraInitializeListener(CameraInitListener cameraInitListener) {
		this.cameraInitListener = cameraInitListener;
		if (this.mCamera!=null && cameraInitListener!=null){
            cameraInitListener.OnCameraInitialized(mCamera);		
		}
	}

	/**
	 * Normally the last zoom ratio in hundredths, e.g. 400 gives 4.0. With no list or a single
	 * ratio, it falls back to "taking-picture-zoom-max" in integer division by 10, e.g. 25 gives
	 * 2.0. A missing or unparsable key leaves 1.
	 */
	public float getMaxZoomValue()
	{
		float rv=1;
		Camera.Parameters param=mCamera.getParameters();
		List<Integer> zoomRatios=param.getZoomRatios();
		if (zoomRatios==null || zoomRatios.size()<=1){
			/// alternative way
			try{
				int maxzoom=Integer.parseInt(mCamera.getParameters().get("taking-picture-zoom-max"));
				rv=maxzoom/10;
			}catch (Exception e){
				
			}
			
		}else{
		
			int maxZoom = param.getZoomRatios().get(param.getZoomRatios().size()-1);
			rv=maxZoom/100f;
		}
	    return rv;
	}
	
	/**
	 * Normally the number of ratios minus one, i.e. the highest zoom index, e.g. 31 ratios give
	 * 30. The fallback is max minus min of the vendor keys, and it is 0 when they cannot be
	 * parsed.
	 */
	public int getZoomSteps()
	{
		int rv=0;
	    Camera.Parameters params = mCamera.getParameters();

	    List<Integer> zoomRatios=params.getZoomRatios();
		if (zoomRatios==null || zoomRatios.size()<=1){
			/// alternative way
			try{
				int minzoom=Integer.parseInt(mCamera.getParameters().get("taking-picture-zoom-min"));
				int maxzoom=Integer.parseInt(mCamera.getParameters().get("taking-picture-zoom-max"));
				rv=maxzoom-minzoom;
			}catch (Exception e){
				
			}
			
		}else{
		    rv = params.getZoomRatios().size()-1;
		}
	    return rv;
	}
	public int getCameraId(){
		return camId;
	}
	
	/**
	 * Does nothing without a camera. Exceptions from setParameters for a rejected value reach the
	 * caller.
	 */
	public void setCameraParameter(String key, String value){
		if (mCamera != null)
		{  Camera.Parameters params=mCamera.getParameters();
		   params.set(key, value);
		   mCamera.setParameters(params);
		}
	}
	
	/**
	 * Both locks are set before both are released. If any call throws, the remaining ones are
	 * skipped and only the white-balance release is retried.
	 */
	public void restartMonitoring(){
		try{
			setCameraParameter("auto-whitebalance-lock", "true");
			setCameraParameter("auto-exposure-lock", "true");
			setCameraParameter("auto-whitebalance-lock", "false");
			setCameraParameter("auto-exposure-lock", "false");
		}catch (Exception e){			
			// A rejected lock must not leave white balance locked.
			try{
				setCameraParameter("auto-whitebalance-lock", "false");
			}catch (Exception e2){
			}
		}
	}

	@Override
	public void turnOnFlash() {
		setFlashlight(true);
	}
	
	@Override
	public void turnOffFlash() {
		setFlashlight(false);
	}


	/**
	 * The flash mode changes only when the supported modes include "on"; otherwise it stays as it
	 * was, with no error. Failures are logged.
	 */
	public void setFlashOnShoot(boolean flash) {
		Camera mCamera=this.mCamera;
        try{

        	if (mCamera!=null){
				Camera.Parameters params = mCamera.getParameters();
				if (params.getSupportedFlashModes()!=null){
					if (params.getSupportedFlashModes().contains("on")){
						params.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_ON:Camera.Parameters.FLASH_MODE_OFF );
						mCamera.setParameters(params);
					}
				}
        	}
        }catch (Exception e){
        	LO.e("could not enable flash",e);
        }
	}

	/**
	 * Time of the last tele or wide command; 0 while stopped.
	 */
	private long lastZoomCommand=0;
	private static enum ZoomState {STOPPED, TELE, WIDE }

	private ZoomState zoomState=ZoomState.STOPPED;
	
	/**
	 * Stops the optical zoom once more than 100 ms have passed since the last command. Example: a
	 * command at t=1000 checked at t=1150 gives 1000 < 1050, so the zoom stops. Nothing stops
	 * unless this is called repeatedly.
	 */
	public void checkOpticalZoomStop(){
		if (lastZoomCommand!=0 && lastZoomCommand < System.currentTimeMillis()-100){
			opticalZoom(0);
		}
	}
	
	/**
	 * 0 stops the zoom. A command opposite to the running direction only stops it, so a second
	 * call is needed to start the new direction. Example: in WIDE, +1 gives STOPPED, and the next
	 * +1 starts TELE. A repeated same-direction command sends the start action again.
	 */
	public void opticalZoom(int cmd) {
		
		if (cmd==0){
			setCameraParameter("zoom-action", "zoom-stop");
			lastZoomCommand=0;
			zoomState=ZoomState.STOPPED;
		}else{
			// Refreshed on every nonzero command, which holds off checkOpticalZoomStop. A stop in
			// the branches below sets it back to 0.
			lastZoomCommand=System.currentTimeMillis();
			if (cmd>0) { // tele
				if (zoomState == ZoomState.WIDE){
					opticalZoom(0);
				}else{
					setCameraParameter("zoom-action", "optical-tele-start");
					zoomState=ZoomState.TELE;
				}
			}
			if (cmd<0){  // wide
				if (zoomState == ZoomState.TELE){
					opticalZoom(0);
				}else{
					setCameraParameter("zoom-action", "optical-wide-start");
					zoomState=ZoomState.WIDE;
				}
			}
		}
	}

}
