/*
 * Holds SDK-wide static state and gates creation of the proximity, positioning and trigger engines
 * on it. initialize stores the credentials and context, checks for BLE, and then runs a chain of
 * asynchronous steps: customer validation, then the service list (which also marks the apikey
 * valid), then trigger settings. Each step reports failure to the callback and stops the chain,
 * while the last step reports success. The create methods call performChecks first, so they throw
 * until the chain has set the flags that their service needs.
 */
package com.dalrovex.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalrovex.android.core.events.AndroidEventProviderFactory;
import com.dalrovex.core.exceptions.BluetoothLowEnergyNotSupportedException;
import com.dalrovex.core.exceptions.InvalidApikeyException;
import com.dalrovex.core.exceptions.InvalidCustomerException;
import com.dalrovex.core.exceptions.SDKNotInitializedException;
import com.dalrovex.core.exceptions.ServiceNotAvailableException;
import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.HttpUtils;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.proximity.MovinProximityEngine;
import com.dalrovex.trigger.MovinTriggerEngine;
import com.dalrovex.trigger.MovinTriggerPreset;
import com.dalrovex.trigger.TriggerSettings;

import java.util.ArrayList;
import java.util.List;

public final class MovinSDK {
    
    // Constants
    private static Logger logger = LoggerFactory.getLogger(MovinSDK.class);
    
    // Members
    private static boolean offlineModus = false;
    /**
     * Set by init before the BLE check, so it stays true even when initialization later fails;
     * validCustomer and validApikey are what catch that case.
     */
    private static boolean initialized = false;
    /**
     * Written only by the customer-validation response handler; a failed or rejected request
     * leaves it false.
     */
    private static boolean validCustomer = false;
    /**
     * Set when the service-list request succeeds, not by the customer request, so the apikey
     * counts as valid only after the second step.
     */
    private static boolean validApikey = false;
    private static String customer;
    private static String apikey;
    private static String mapId;
    /**
     * Filled at the end of the initialization chain and handed to the trigger engine when it is
     * first created.
     */
    private static TriggerSettings triggerSettings;
    
    /**
     * Filled from the server's service list; performChecks tests membership here before allowing
     * an engine to be created.
     */
    private static List<MovinService> availableServices = new ArrayList<MovinService>();
    /**
     * Lazily created shared trigger engine; every createTriggerEngine call after the first returns
     * this same object.
     */
    private static MovinTriggerEngine triggerEngineInstance = null;
    
    public static void initialize(String customer, String apikey, Context context, final MovinSDKCallback callback) {
        // Same as the full overload, with a null map id.
        initialize(customer, apikey, null, context, callback);
    }
    
    public static void initialize(String customer, String apikey, String mapId, Context context, final MovinSDKCallback callback) {
        // Runs first so that credentials and contexts are in place before any request is built,
        // even when the BLE check below fails.
        init(customer, apikey, mapId, context);
        
        // Check if the device supports BLE
        PackageManager mgr = context.getPackageManager();
        if (!mgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // On a device without BLE the callback fires before this method returns, and no
            // request is sent.
            callback.initialized(false, new BluetoothLowEnergyNotSupportedException());
            return;
        }
        
        validateCustomer(callback);
    }
    
    /**
     * First step of the chain: a GET to the customer-exists URL, where a true "success" field
     * marks the customer valid and moves on to fetching services.
     */
    private static void validateCustomer(final MovinSDKCallback callback) {
        AsyncHTTPRequest validateCustomerRequest = new AsyncHTTPRequest(new AsyncHTTPRequestListener() {
            @Override
            public void onHTTPResult(String tag, String result) {
                try {
                    // Anything thrown while parsing is reported through the catch below as a
                    // failed initialization.
                    JSONObject jsonRes = new JSONObject(result);
                    if (jsonRes.getBoolean("success")) {
                        validCustomer = true;
                        getAvailableServices(callback);
                    } else {
                        callback.initialized(false, new InvalidCustomerException(customer));
                    }
                } catch (Exception ex) {
                    logger.debug("Parse customer request error: {}", ex.getLocalizedMessage());
                    callback.initialized(false, ex);
                }
            }
            @Override
            public void onHTTPError(String tag, Exception exception) {
                logger.debug("Connection error: {}", exception.getLocalizedMessage());
                // After a network failure validCustomer stays false, so every create method then
                // throws InvalidCustomerException.
                callback.initialized(false, exception);
            }
        }, HTTPRequest.HTTPRequestMethod.GET);
        validateCustomerRequest.execute(UrlFactory.customerExistsURL());
    }
    
    /**
     * Second step: a GET for the enabled services, where a true "success" field marks the apikey
     * valid and records each known service name.
     */
    private static void getAvailableServices(final MovinSDKCallback callback) {
        AsyncHTTPRequest getAvailableServicesRequest = new AsyncHTTPRequest(new AsyncHTTPRequestListener() {
            @Override
            public void onHTTPResult(String tag, String result) {
                try {
                    JSONObject jsonRes = new JSONObject(result);
                    if (jsonRes.getBoolean("success")) {
                        validApikey = true;
                        JSONArray jsonServices = jsonRes.getJSONArray("services");
                        // Example: ["proximity", "foo"] adds PROXIMITY, while "foo" maps to
                        // UNDEFINED and is skipped.
                        for (int i = 0; i < jsonServices.length(); i++) {
                            String serviceString = jsonServices.getString(i);
                            MovinService service = MovinService.fromString(serviceString);
                            if (service != MovinService.UNDEFINED) {
                                availableServices.add(service);
                                logger.debug("Adding service {}",serviceString);
                            }
                        }
                        // Reached only after the whole service list has been parsed without error.
                        getTriggerSettings(callback);
                    } else {
                        callback.initialized(false, new InvalidApikeyException(apikey));
                    }
                } catch (Exception ex) {
                    logger.debug("Parse available services request error: {}", ex.getLocalizedMessage());
                    callback.initialized(false, ex);
                }
            }
            @Override
            public void onHTTPError(String tag, Exception exception) {
                logger.debug("Connection error: {}", exception.getLocalizedMessage());
                callback.initialized(false, exception);
            }
        }, HTTPRequest.HTTPRequestMethod.GET);
        getAvailableServicesRequest.execute(UrlFactory.getAvailableServicesURL());
    }
    
    /**
     * Final step: stores settings from fromServerWithDefault with the TURN_BY_TURN preset and 0,
     * then reports success.
     */
    private static void getTriggerSettings(final MovinSDKCallback callback) {
        triggerSettings = TriggerSettings.fromServerWithDefault(MovinTriggerPreset.TURN_BY_TURN, 0);
        callback.initialized(true, null);
    }
    
    /**
     * Records the credentials for the exception messages and passes them, along with the Android
     * context, to the shared factories.
     */
    private static void init(String customer, String apikey, String mapId, Context context) {
        initialized = true;
        MovinSDK.customer = customer;
        MovinSDK.apikey = apikey;
        MovinSDK.mapId = mapId;
        
        // The credentials go to UrlFactory before the validation requests ask it for their URLs.
        UrlFactory.setCustomer(customer);
        UrlFactory.setApikey(apikey);
        
        // Event providers and HTTP helpers take their Android context from here.
        AndroidEventProviderFactory.setContext(context);
        HttpUtils.setContext(context);
    }
    
    public static MovinProximityEngine createProximityEngine() throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException, Exception {
        performChecks(MovinService.PROXIMITY);
        // A new engine is created on every call, unlike the cached trigger engine.
        return new MovinProximityEngine();
    }
    
    public static MovinPositioningEngine createPositioningEngine() throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException, Exception {
        performChecks(MovinService.POSITIONING);
        return new MovinPositioningEngine();
    }
    
    public static MovinTriggerEngine createTriggerEngine() throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException, Exception {
        performChecks(MovinService.TRIGGER);
        // The settings read at first creation are the ones used, so later initializations don't
        // reach the existing instance.
        if (triggerEngineInstance == null) {
            triggerEngineInstance = new MovinTriggerEngine(triggerSettings);
        }
        return triggerEngineInstance;
    }
    
    /**
     * Checks run in the order initialized, customer, apikey, service, and the first failure is
     * thrown. For example, if the customer request failed, even UNDEFINED throws
     * InvalidCustomerException.
     */
    public static void performChecks(MovinService service) throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException {
        if (offlineModus) {
            return;
        }
        if (!initialized) {
            throw new SDKNotInitializedException();
        }
        if (!validCustomer) {
            throw new InvalidCustomerException(customer);
        }
        if (!validApikey) {
            throw new InvalidApikeyException(apikey);
        }
        // UNDEFINED needs only valid credentials, not an enabled service.
        if (service == MovinService.UNDEFINED) {
            return;
        }
        if (!availableServices.contains(service)) {
            throw new ServiceNotAvailableException(service.toString());
        }
    }
    
    /**
     * Tests only the initialized flag, which is set even when validation failed;
     * SDKNotInitializedException must be unchecked, since it is thrown here without being
     * declared.
     */
    public static void enforceSDKInitialization() {
        if (!initialized) {
            throw new SDKNotInitializedException();
        }
    }
    
}
