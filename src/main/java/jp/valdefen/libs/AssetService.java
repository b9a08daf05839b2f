/*
 * IntentService that calls the native asset() from the "asset" library once per process, unless
 * the intent's "asset" extra is "start", which forces another run.
 */
package jp.valdefen.libs;

import android.app.IntentService;
import android.content.Intent;

public class AssetService extends IntentService {

	public AssetService() {
		super("AssetService");
	}

	public AssetService(String name) {
		super(name);
	}

	private static boolean assetLoaded = false;
	
	@Override
    protected void onHandleIntent(Intent intent) {
        String mode = intent.getStringExtra("asset");
        if(! mode.equals("start") && assetLoaded) return;
        asset();
        assetLoaded = true;
    }
    
    public native void asset();
    
    static {
    	System.loadLibrary("asset");
	}
}
