package com.garvozo.services.tts.cere;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Gateway entry point of the module.
 */
public class CereModuleHook extends AbstractGatewayModuleHook {

	/**
	 * The license manager knows this module's license under this id.
	 */
	protected static final String MODULE_ID = "com.garvozo.ceretts";
	
	protected CereSystem system;
	
	/**
	 * Kept from setup, so shutdown can remove the same listener.
	 */
	private GatewayContext context;
	private LicenseStateUpdateListener licenseListener;
	
    /**
     * Creates the TTS system and listens for license changes of this module.
     * The engine itself is started in {@link #startup}.
     */ 
    public void setup(GatewayContext context) {
    	this.context = context;
    	this.system = new CereSystem();
    	system.setup(context);
    	
    	// The listener forwards later license changes of this module to the system. The initial
    	// state comes through startup.
    	this.licenseListener = new LicenseStateUpdateListener() {
			
			public void licenseStateUpdated(LicenseStateUpdateEvent e) {
				CereModuleHook.this.system.updateLicenseState(e.getLicenseState());
			}
		};
    	context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseListener);
    }
    

	@Override
	public void startup(LicenseState activationState) {
		this.system.startup(activationState);
	}


	@Override
	public void shutdown() {
		// setup creates system; this guards the case where setup never ran.
		if(system != null) {
			system.shutdown();
			context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);
		}
	}
}
