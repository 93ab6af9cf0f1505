package com.brinodex.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.contacts.import_google.ExternalContact;
import com.brinodex.chat.modal.CountryInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class Utils {

    private static final String KEY_LIST_POSITION = "util.listPosition";

    private static final String DEFAULT_COUNTRY_CODE = "US";

    /**
     * These are process-wide, held by reference, and null until set.
     */
    private static Collection<ExternalContact> gOnboardingContactsToRequest;
    private static Collection<String> gOnboardingPublicKeysToReinvite;
    
    private static final String EMAIL_REGEX = "\\S+@\\S+\\.\\S+";
    private static final String PHONE_REGEX = "^[0-9]{6,14}$";

    private static final String TOKEN_REGEX = "^[A-Za-z0-9]{6}$";
    private static final String PUBLIC_KEY_REGEX = "^[A-Fa-f0-9]{64}$";

    public static boolean isDualPane(Context c) {
        Resources resources = c == null ? null : c.getResources();
        // A null context or null resources counts as single pane.
        return resources != null && resources.getBoolean(R.bool.has_two_panes);
    }

    public static String urlDecode(String s) {
        String _s = null;
        // Null or empty input returns null, not an empty string.
        if (!TextUtils.isEmpty(s)) {
            try {
                _s = URLDecoder.decode(s, "UTF-8");
            } catch(UnsupportedEncodingException ex) {
                err(ex);
            }
        }
        return _s;
    }

    public static byte[] readFile(File f) {
        byte[] bytes = null;
        if (f != null && f.exists() && f.isFile()) {
            try {
                FileInputStream istr = new FileInputStream(f);
                // readAndCloseStream takes over the stream and closes it.
                bytes = readAndCloseStream(istr);
            } catch (FileNotFoundException e) {
                err(e);
            }
        }
        return bytes;
    }

    // NOTE: This function will close the passed stream object when complete.
    public static byte[] readAndCloseStream(InputStream istr) {
        byte[] bytes = null;
        if (istr != null) {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            try {
                int n = istr.read(buf);
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
                // ends only at end of stream.
                while (n > 0) {
                    ostr.write(buf, 0, n);
                    n = istr.read(buf);
                }
                ostr.close();
                bytes = ostr.toByteArray();
            } catch (IOException e) {
                // On a read error bytes stays null and partial data is dropped, but the stream is
                // still closed below.
                err(e);
            }
            try {
                istr.close();
            } catch (IOException e) {
                err(e);
            }
        }
        return bytes;
    }

    public static void postToUiThread(Runnable action) {
        postToUiThread(action, 0);
    }

    public static void postToUiThread(Runnable action, long msDelay) {
        if (action != null) {
            Handler h = new Handler(Looper.getMainLooper());
            if (msDelay > 0) {
                h.postDelayed(action, msDelay);
            } else {
                // post queues the action even when called on the UI thread, so it never runs
                // synchronously here.
                h.post(action);
            }
        }
    }

    public static byte[] md5(String input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            err("Cannot find MD5 digest instance");
            return null;
        }
        // getBytes uses the platform default charset, and a null input throws
        // NullPointerException.
        md.update(input.getBytes());
        return md.digest();
    }

    public static String toHexString(byte[] input) {
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : input)
        {
            // & binds tighter than |, so this is (b & 0xFF) | 0x100, which is always three hex
            // digits. Keeping the last two gives zero padding: 0x0A gives "10a" then "0a", and -1
            // gives "1ff" then "ff".
            hexString.append(Integer.toHexString(0xFF & aMessageDigest | 0x100).substring(1, 3));
        }
        return hexString.toString();
    }
    
    /**
    * This function normalizes a given phone number to E-164 format which means
    * it is international and without dashes, brackets, dots or other non-numeric
    * signs.
    */
   public static String normalizePhoneNumber(final Context context, 
                                             final String phoneNumberStr,
                                             final String localIntlCode,
                                             final boolean addPlus) {

       String phoneNumberE164 = null;

       if (context != null && phoneNumberStr != null) {

           // Use local country code if possible, or default country code otherwise
           String inputPhoneCountryCode = Utils.getLocalCountryCode(context);

           PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
           Phonenumber.PhoneNumber phoneProto = null;

           // Try to parse our number for the assumed or default country only
           try {
               // The region comes from the SIM, else the selected country, else "US". Any parse
               // failure goes to the guessing path.
               phoneProto = pnu.parse(phoneNumberStr, inputPhoneCountryCode);
           }
           catch(Exception e) {
               
               // Last attempt: Try to guess based on the international format (which is not part of the E.164 specification anyway)
               return tryGuessingPhoneNumber(context, phoneNumberStr, localIntlCode, addPlus);
           }

           // If we have a phoneProto already, then normalize the number into E.164 form, if
           // anything goes wrong take the input phone and at least strip non-digits from it
           if (phoneProto != null) {

               // Try to normalize into E.164 form
               phoneNumberE164 = pnu.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.E164);

               // E.164 output starts with "+". With addPlus it is kept; otherwise it is stripped,
               // so "+123456789" becomes "123456789".
               if (phoneNumberE164 != null) {

                   // Append or strip plus sign if desired or not
                   if (addPlus) {

                       if (!phoneNumberE164.contains("+")) {
                           phoneNumberE164 = "+" + phoneNumberE164;
                       }
                   }
                   else {
                       phoneNumberE164 = phoneNumberE164.replace("+", "");
                   }
               }
               else {
                   // Something fishy happened with the parsed phone number, try last our last chance:
                   // and guess based on the international format (which is not part of the E.164 specification anyway)
                   phoneNumberE164 = tryGuessingPhoneNumber(context, phoneNumberStr, localIntlCode, addPlus);
               }
           }
           else {
               // Something fishy happened with the parsed phone number, try our last chance to
               // guess based on the international format (which is not part of the E.164 specification anyway)
               phoneNumberE164 = tryGuessingPhoneNumber(context, phoneNumberStr, localIntlCode, addPlus);
           }
       }

       return phoneNumberE164;
   }

   /**
    * The length of the longest start of the UTF-8 bytes that fits in maxLength bytes without
    * cutting a character in two.
    */
   public static int utf8PrefixLength(byte[] utf8, int maxLength) {
       int length = Math.min(utf8.length, maxLength);
       while (length < utf8.length && (utf8[length] & 0xc0) == 0x80) {
           length--;
       }
       return length;
   }

   public static String stripNonNumericPhoneCharacters(String phoneNumberStr) {

       // Only dashes, brackets and plus signs are removed; spaces and dots remain. A null input
       // throws.
       String phoneDigits = phoneNumberStr.replace("-", "");
       phoneDigits = phoneDigits.replace("(", "");
       phoneDigits = phoneDigits.replace(")", "");
       phoneDigits = phoneDigits.replace("+", "");

       return phoneDigits;
   }

   public static String getSimCountryCode(Context context) {
       String countryCode = null;

       TelephonyManager telephonyManager = null;
       if (context != null) {
          telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
       }
       // The SIM country is read only when the SIM is ready. Otherwise the caller falls back to
       // the selected or default country.
       if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            countryCode = telephonyManager.getSimCountryIso();
       }

       // An empty ISO code becomes null, so getLocalCountryCode falls back to the default.
       if (TextUtils.isEmpty(countryCode)) {
           countryCode = null;
       }
       else {
           // PhoneNumberUtil region codes are uppercase, so "us" becomes "US".
           countryCode = countryCode.toUpperCase();
       }
       return countryCode;
   }

   public static String getDefaultCountryCode() {
       String countryCode = BitTorrentChatApplication.getInstance().getSelectedCountryCode();
       if (TextUtils.isEmpty(countryCode)) {
           return DEFAULT_COUNTRY_CODE;
       }
       else {
           return countryCode.toUpperCase();
       }
   }

   public static String getLocalCountryCode(Context context) {

       // Use local country code if available otherwise default country code
       String inputPhoneCountryCode = Utils.getSimCountryCode(context);
       if (inputPhoneCountryCode == null) {
           inputPhoneCountryCode = Utils.getDefaultCountryCode();
       }
       return inputPhoneCountryCode;
   }

   public static String getLocalInternationalCode(Context context) {
       
       String countryCode = getLocalCountryCode(context);
       // This returns null when the country code has no CountryInfo entry.
       CountryInfo ci = CountriesUtil.getCountryInfoMap().get(countryCode);
       if (ci != null) {
           return ci.getAreaCode();
       }
       else {
           err("Unknown country code: " + countryCode);
           return null;
       }
   }

   public static void hideKeyboard(Activity activity, View view) {
       InputMethodManager imm = (InputMethodManager) activity.getSystemService(
               Activity.INPUT_METHOD_SERVICE);
       imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   }

   public static void hideKeyboard(Activity activity) {
       // Find the currently focused view of the Activity
       View view = activity.getCurrentFocus();
       // Without a focused view there is no window token, so nothing is hidden.
       if (view != null) {
           hideKeyboard(activity, view);
       }
   }

   /**
    * Saves a reference to the ListView's first visible item,
    * or to the last item if the list is scrolled to the bottom.
    * @param listView - ListView to save state of.
    * @return Saved Bundle
    */
   public static Bundle saveListViewInstance(ListView listView) {
       if (listView == null) {
           return null;
       }

       Bundle bundle = new Bundle();
       int firstVisible = listView.getFirstVisiblePosition();
       //if currently scrolled to the bottom, save the last object
       int lastVisible = listView.getLastVisiblePosition();
       // When the last item is visible, its index is saved so that the restore keeps the list at
       // the bottom instead of at the old top item.
       if (lastVisible == listView.getCount()-1)
           firstVisible = listView.getCount()-1;
 
       bundle.putInt(KEY_LIST_POSITION, firstVisible);
       return bundle;
   }

   /**
    * Restores a reference to the first visible item in the ListView from a Bundle.
    * @param listView - ListView to restore state of.
    * @param bundle - Restore state from Bundle.
    */
   public static void restoreListViewInstance (ListView listView, Bundle bundle) {
       if (listView == null || bundle == null) {
           return;
       }
       // Show the list view at the same position it was at when saved
       int position = bundle.getInt(Utils.KEY_LIST_POSITION);
       listView.setSelection(position);
   }

   /**
    * Returns the row view shown for an adapter position, or null when that row is not on screen.
    */
   public static View lookupView(ListView listView, int position) {
       View view = null;
       int index = position - listView.getFirstVisiblePosition();
       if (index >= 0 && index < listView.getChildCount()) {
           view = listView.getChildAt(index);
       }
       return view;
   }

   public static String validateNickname(Context context, String nickname) {
       // Only an empty name or one with leading whitespace is rejected. This returns the error
       // text, or null when the name is valid; a null nickname throws.
       if (nickname.length() == 0 || Character.isWhitespace(nickname.charAt(0))) {
           return context.getString(R.string.error_wrong_nickname);
       } else {
           return null;
       }
   }
   
    /**
     * @param start phone call start timestamp in millisecond
     * @return elapsed time formatted as mm:ss
     */
    public static String getPhoneCallDuration(long start) {
        String phoneCallDuration = "";
        long duration = System.currentTimeMillis() - start;
        // For example, 65,432 ms gives 65 s, shown as "01:05". Minutes are padded to two digits
        // but not capped, so 100 minutes gives "100:00".
        int durationInSeconds = (int) (duration / 1000);
        int minutes = durationInSeconds / 60;
        int seconds = durationInSeconds % 60;
        if (minutes < 10) {
            phoneCallDuration += "0";
        }
        phoneCallDuration += minutes;
        phoneCallDuration += ":";
        if (seconds < 10) {
            phoneCallDuration += "0";
        }
        phoneCallDuration += seconds;
        return phoneCallDuration;
    }

    public static boolean isEmail(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        return s.matches(EMAIL_REGEX);
    }
    
    public static boolean isPhone(String s) {
        boolean isPhone = !TextUtils.isEmpty(s);
        // A leading "+" is dropped before matching 6 to 14 digits. A lone "+" is rejected, while
        // "+123456" passes.
        if (isPhone && s.startsWith("+")) {
            isPhone = s.length() > 1;
            if (isPhone) {
                s = s.substring(1);
            }
        }
        if (isPhone) {
            isPhone = s.matches(PHONE_REGEX);
        }
        return isPhone;
    }

    public static boolean isPublicKey(String s) {
        return !TextUtils.isEmpty(s) && s.matches(PUBLIC_KEY_REGEX);
    }

    public static boolean isToken(String s) {
        return !TextUtils.isEmpty(s) && s.matches(TOKEN_REGEX);
    }

    public static Collection<ExternalContact> getOnboardingContactsToRequest() {
        return gOnboardingContactsToRequest;
    }
    
    public static void setOnboardingContactsToRequest(Collection<ExternalContact> contacts) {
        gOnboardingContactsToRequest = contacts;
    }
    
    public static Collection<String> getOnboardingPublicKeysToReinvite() {
        return gOnboardingPublicKeysToReinvite;
    }
    
    public static void setOnboardingPublicKeysToReinvite(Collection<String> publicKeys) {
        gOnboardingPublicKeysToReinvite = publicKeys;
    }

    private Utils() {
    }

    private static void err(String s) {
        BitTorrentChatApplication.err(Utils.class.getSimpleName(), s);
    }

    private static void err(Throwable ex) {
        BitTorrentChatApplication.err(Utils.class.getSimpleName(), ex);
    }

    /**
     * Try our best to parse the phone number as a local number in the context of this device
     */
    private static String tryGuessingPhoneNumber(final Context context, 
                                                 final String phoneNumberStr,
                                                 final String localIntlCode,
                                                 final boolean addPlus) {

        boolean isInternationalInputPhoneNumber = false;

        String phoneNumberTrimmed = phoneNumberStr;
        // Get a number without dashes, plus, leading zeros, brackets, spaces, etc.
        if (phoneNumberTrimmed.startsWith("00")) {
            phoneNumberTrimmed = phoneNumberTrimmed.replaceFirst("00", "");
            isInternationalInputPhoneNumber = true;
        }
        else if (phoneNumberTrimmed.startsWith("+")) {
            phoneNumberTrimmed = phoneNumberTrimmed.replaceFirst("\\+", "");
            isInternationalInputPhoneNumber = true;
        }

        // This removes every non-digit, including the spaces and dots that
        // stripNonNumericPhoneCharacters keeps.
        phoneNumberTrimmed = phoneNumberTrimmed.replaceAll("[^0-9]", "");

        // Format the processed phone number to include the local or default international code
        String localIntlCodeToUse = "";
        if (isInternationalInputPhoneNumber) {
            localIntlCodeToUse = "";
        }
        else if (!TextUtils.isEmpty(localIntlCode)) {
            localIntlCodeToUse = localIntlCode;
        } 
        else {
            // Last fallback uses app country area code
            localIntlCodeToUse = BitTorrentChatApplication.getInstance().getSelectedAreaCode();
            if (localIntlCodeToUse == null) {
                // Worst case just set an empty string, given that the number might already contain a plus
                localIntlCodeToUse = "";
            }
        }

        // Strip any plus from the local international code so that only addPlus decides the leading plus
        // A code such as "+1" already carries the plus, so with addPlus input "555-0100" yields "+15550100" and
        // not "++15550100".
        if (localIntlCodeToUse.contains("+")) {
            localIntlCodeToUse = localIntlCodeToUse.replace("+", "");
        }

        StringBuilder guessPhoneNumber = new StringBuilder();
        if (addPlus) {
            guessPhoneNumber.append("+");
        }
        guessPhoneNumber.append(localIntlCodeToUse).append(phoneNumberTrimmed);
        return guessPhoneNumber.toString();
    }

}
