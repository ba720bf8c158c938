/*
 * Exposes ICC colour-profile work to JavaScript as a React Native bridge module, passing each call
 * to the LittleCMSManager singleton and IccProfile. Every bridge method first asks the manager to
 * load the bundled profiles from app assets into the icc_profiles directory, so callers need no
 * separate setup call before listing profiles, listing a profile's intents or converting a Lab
 * colour to CMYK. Results go back through the React Native Promise. Validation failures reject
 * with one of the numeric codes below, turned into a string, plus a message. Any other exception
 * rejects with the exception itself.
 */
package com.welnemex.spectro.littlecms;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.littlecms.IccIntent;
import com.welnemex.littlecms.IccProfile;
import com.welnemex.littlecms.LittleCMSManager;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;

public class LittleCmsModule extends ReactContextBaseJavaModule {
    /**
     * These codes are passed to promise.reject as strings, for example "10008", so the JavaScript
     * side can tell each validation failure apart.
     */
    private static final int E_INVALID_ICC_PROFILE = 10008;
    private static final int E_INVALID_INTENT_SELECTED = 10009;
    private static final int E_Invalid_Lab = 10010;
    private static final int E_Invalid_Lab_Illuminant_ObserverPair = 10011;

    /**
     * Profiles from assets are loaded into this directory, and profile listings are read back from
     * it.
     */
    final File baseDir;

    public LittleCmsModule(@Nonnull final ReactApplicationContext context) {
        super(context);
        baseDir = new File(context.getFilesDir(), "icc_profiles");
        // If the directory cannot be created, the failure is only logged and construction still
        // completes.
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            Log.e("Variable-SDK", "failed to make directories for icc profiles");
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "LittleCms";
    }

    @ReactMethod
    public void transferProfilesFromAssets(final Promise promise) {
        try {
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);
            promise.resolve(null);
        } catch (final Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void iccProfiles(final Promise promise) {
        try {
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);
            // Only each profile's path goes back to JavaScript; callers pass that path back into
            // availableIntentsFor and lab2cmykFor.
            final List<IccProfile> icc = LittleCMSManager.getInstance().iccProfiles(baseDir);
            final WritableArray array = Arguments.createArray();
            for (final IccProfile i : icc) {
                array.pushString(i.path());
            }
            promise.resolve(array);
        } catch (final Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void availableIntentsFor(final String iccPath, final Promise promise) {
        try {
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);
            final IccProfile profile = IccProfile.fromPath(iccPath);
            final List<IccIntent> intents = profile.availableIntents();
            final WritableArray array = Arguments.createArray();
            for (final IccIntent i : intents) {
                // Each intent is sent as its enum name, which is the form lab2cmykFor parses back
                // with IccIntent.valueOf.
                array.pushString(i.toString());
            }
            promise.resolve(array);
        } catch (final Exception e) {
            promise.reject(e);
        }
    }

    /**
     * @param iccPath The path to a valid ICC profile
     * @param intent  The intent to be used. Valid intents are defined in {@see IccIntent}
     * @param lab     A JSON object with either keys L, a, b or d50L, d50a, d50b
     * @param promise A react-native promise object expected to resolve contain a
     *                map of values {c, m, y, k}.
     */
    @ReactMethod
    public void lab2cmykFor(final String iccPath,
                            final String intent,
                            final ReadableMap lab,
                            final Promise promise) {
        try {
            LittleCMSManager.getInstance().loadAssets(getReactApplicationContext().getAssets(), baseDir);
            final IccProfile profile = IccProfile.fromPath(iccPath);
            if (profile == null) {
                promise.reject(String.valueOf(E_INVALID_ICC_PROFILE), "Cant createColorScan ICC Profile");
                return;
            }
            // An intent name that is not an enum constant makes valueOf throw
            // IllegalArgumentException, which the outer catch rejects as a plain exception rather
            // than with E_INVALID_INTENT_SELECTED.
            IccIntent icc_intent = IccIntent.valueOf(intent);
            boolean valid = false;
            // Enum constants are singletons, so == is enough to check that the profile offers the
            // chosen intent.
            for (final IccIntent intentIter : profile.availableIntents()) {
                if (intentIter == icc_intent) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                promise.reject(String.valueOf(E_INVALID_INTENT_SELECTED), "Invalid Intent for ICC Profile");
                return;
            }

            // At least one full triple must be present; a map with only L, a and d50b passes
            // neither check and is rejected.
            boolean d50Values = lab.hasKey("d50L") && lab.hasKey("d50a") && lab.hasKey("d50b");
            boolean nonD50Values = lab.hasKey("L") && lab.hasKey("a") && lab.hasKey("b");
            if (!d50Values && !nonD50Values) {
                promise.reject(String.valueOf(E_Invalid_Lab), "Invalid Lab object");
                return;
            }

            // A missing illuminant or observer is accepted, and only a value that is present and
            // different is refused; {illuminant: "D65"} is rejected with 10011, while no
            // illuminant key passes.
            boolean invalid_illuminant = lab.hasKey("illuminant") && !lab.getString("illuminant").equals("D50");
            boolean invalid_observer = lab.hasKey("observer") && !lab.getString("observer").equals("TWO_DEGREE");
            if (invalid_illuminant || invalid_observer) {
                promise.reject(String.valueOf(E_Invalid_Lab_Illuminant_ObserverPair), "Invalid Illuminant/Observer for CMYK");
                return;
            }


            // Each component is chosen on its own, with the d50 key winning; a map holding d50L
            // plus L, a and b converts using d50L, a and b.
            final float[] cmyk = profile.lab2cmyk(new float[]{
                    (float) (lab.hasKey("d50L") ? lab.getDouble("d50L") : lab.getDouble("L")),
                    (float) (lab.hasKey("d50a") ? lab.getDouble("d50a") : lab.getDouble("a")),
                    (float) (lab.hasKey("d50b") ? lab.getDouble("d50b") : lab.getDouble("b")),
            }, icc_intent);
            final WritableMap cmykReturnMap = Arguments.createMap();
            // The conversion result is read as c, m, y, k at indices 0 to 3.
            cmykReturnMap.putDouble("c", cmyk[0]);
            cmykReturnMap.putDouble("m", cmyk[1]);
            cmykReturnMap.putDouble("y", cmyk[2]);
            cmykReturnMap.putDouble("k", cmyk[3]);
            promise.resolve(cmykReturnMap);
        } catch (final Exception e) {
            promise.reject(e);
        }
    }
}
