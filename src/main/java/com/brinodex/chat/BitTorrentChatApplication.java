/*
 * Acts as the process-wide Application object: it holds the app's saved settings in default
 * SharedPreferences, copies its bundled sounds onto external storage and registers them with the
 * MediaStore, and starts the communicator. onCreate does these steps in order: set up the overflow
 * menu, initialise the communicator (which sets the reinvite state), reset the audio output,
 * register the lifecycle callbacks, then copy and register the sounds. The static instance is set
 * in the constructor, so getInstance() works for code that runs during onCreate. The lifecycle
 * callbacks add up foreground and background seconds through BitTorrentAnalytics, using the static
 * appState field so each switch is counted once. The static log helpers and the ILogger callbacks
 * all write to android.util.Log.
 */
package com.brinodex.chat;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.EnumEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BitTorrentChatApplication
  extends Application
  implements Application.ActivityLifecycleCallbacks, BitTorrentCommunicator.ILogger
{
  public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
  
  /**
   * Turns ReinviteState values into the int codes that are stored under PREF_REINVITE_STATE, and
   * turns those codes back into states.
   */
  private static final EnumEncoder<ReinviteState> gReinviteStateEncoder = new EnumEncoder(ReinviteState.class);
  private static BitTorrentChatApplication instance;
  private static final int AUDIO_FILE_VERSION = 1;
  private static final int BUFFER_SIZE = 4096;
  private static final String DEFAULT_RINGTONE_PATH = "/media/audio/ringtones";
  private static final String DEFAULT_NOTIFICATION_PATH = "/media/audio/notifications";
  private static final String PREF_AUDIO_VERSION = "BitTorrentChatApplication.audioVersion";
  private static final String PREF_RINGTONE_URI = "BitTorrentChatApplication.settings.ringtone_uri";
  private static final String PREF_RINGTONE_NAME = "BitTorrentChatApplication.settings.ringtone_name";
  private static final String PREF_MESSAGES_SOUND_URI = "BitTorrentChatApplication.settings.messages_sound_uri";
  private static final String PREF_MESSAGES_SOUND_NAME = "BitTorrentChatApplication.settings.messages_sound_name";
  private static final String PREF_IDENTIFIERS = "BitTorrentChatApplication.sip.identifiers";
  private static final String PREF_NICKNAME = "BitTorrentChatApplication.userNickname";
  private static final String PREF_UNLISTED = "BitTorrentChatApplication.sip.isUnlisted";
  private static final String PREF_SIP_USERNAME = "BitTorrentChatApplication.sip.username";
  private static final String PREF_AREACODE = "BitTorrentChatApplication.areaCode";
  private static final String PREF_COUNTRYCODE = "BitTorrentChatApplication.countryCode";
  private static final String PREF_NUM_CALLS = "BitTorrentChatApplication.numPhoneCalls";
  
  private static final String PREFIX = "BitTorrentChatApplication.";
  /**
   * The output-device and nag keys use this lowercase-t spelling, so changing their text would
   * stop any values already saved under them from being found.
   */
  private static final String PREFIX_OOPS = "BittorrentChatApplication.";
  private static final String PREF_ALL_NOTIFICATIONS = "BitTorrentChatApplication.settings.all_notifications";
  private static final String PREF_VIBRATION = "BitTorrentChatApplication.settings.vibration";
  private static final String PREF_PULSE_LIGHT = "BitTorrentChatApplication.settings.pulse_light";
  private static final String PREF_AUDIO_OUTPUT_DEVICE = "BittorrentChatApplication.audio.output";
  private static final String PREF_REINVITE_STATE = "BitTorrentChatApplication.reinviteState";
  private static final String PREF_NAG_USER_TO_ADD_ID = "BittorrentChatApplication.notify_to_add_identifier";
  private static final String PREF_GCM_REGISTRATION_TOKEN = "BitTorrentChatApplication.gcm.registration_token";
  
  private static final String PREFIX_SETTINGS = "BitTorrentChatApplication.settings.";
  
  private static AppState appState;
  
  /**
   * Each sound has a display name (used as the MediaStore title and matched against the saved
   * ringtone and message-sound names), a file name on storage, a raw resource, and a flag that
   * picks the ringtone or notifications folder. BLEEP is the only entry whose flag is false.
   */
  private enum NotificationSound
  {
    TELEPHONE("Telephone", "telephone.ogg", R.raw.telephone, true),
    SUNLIGHT("Sunlight", "sunlight.ogg", R.raw.sunlight, true),
    SINE_DELAY("Sine Delay", "sinedelay.ogg", R.raw.sinedelay, true),
    SIMPLE_BEEPS("Simple Beeps", "simplebeeps.ogg", R.raw.simplebeeps, true),
    RISING("Rising", "rising.ogg", R.raw.rising, true),
    CLOCK_CHIMES("Clock Chimes", "clockchimes.ogg", R.raw.clockchimes, true),
    CHEAP_PHONE("Cheap Phone", "cheapphone.ogg", R.raw.cheapphone, true),
    RADIO("Radio", "radio.ogg", R.raw.radio, true),
    CONGA("Conga", "conga.ogg", R.raw.conga, true),
    WOODPECKER("Woodpecker", "woodpecker.ogg", R.raw.woodpecker, true),
    TAP("Tap", "tap.ogg", R.raw.tap, true),
    SPACEPORT("Spaceport", "spaceport.ogg", R.raw.spaceport, true),
    OLD_VINYL("Old Vinyl", "oldvinyl.ogg", R.raw.oldvinyl, true),
    NIGHTLIFE("Nightlife", "nightlife.ogg", R.raw.nightlife, true),
    BLEEPY("Bleepy", "bleepy.ogg", R.raw.bleepy, true),
    BLEEP("Bleep", "bleep.ogg", R.raw.bleep, false);
    
    private String file;
    private String name;
    private int resource;
    private boolean isRingtone;
    
    /**
     * Lets an entry leave out the flag, which then means a ringtone.
     */
    private NotificationSound(String name, String file, int resource)
    {
      this(name, file, resource, true);
    }
    
    private NotificationSound(String name, String file, int resource, boolean isRingtone)
    {
      this.name = name;
      this.file = file;
      this.resource = resource;
      this.isRingtone = isRingtone;
    }
  }
  
  private enum ReinviteState
  {
    UNKNOWN,  IGNORE,  REQUIRED;
    
    private ReinviteState() {}
  }
  
  /**
   * Null until the first lifecycle callback, so the first resume or pause always counts as a
   * change of state.
   */
  private enum AppState {
    FOREGROUND,  BACKGROUND;
    
    private AppState() {}
  }
  
  public BitTorrentChatApplication() {
    // Set at construction, before onCreate, so calls to getInstance() made during onCreate (such
    // as in copySoundToSdCard) already get this object.
    setInstance(this);
  }
  
  public void onCreate()
  {
    super.onCreate();
    
    try
    {
      // Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
      // devices with a hardware menu key still show the overflow icon; any failure is logged and
      // startup carries on.
      ViewConfiguration config = ViewConfiguration.get(this);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    }
    catch (Exception e)
    {
      err("Unable to force the system to show the overflow icon", e);
    }
    
    new AsyncTask<Void, Void, Void>()
    {
      protected Void doInBackground(Void... voids)
      {
        return null;
      }
    }
      .execute(new Void[0]);
    
    initCommunicator();
    
    // Runs on every launch, so the saved output device starts as EARPIECE each time the process
    // starts, whatever was saved before.
    saveOutputDevice(ChatCore.OutputDevice.EARPIECE);
    
    registerActivityLifecycleCallbacks(this);
    
    // Read before the loop because insertIntoContentResolver compares each sound's name with these
    // to decide whether to store that sound's new MediaStore URI. By default they are "Simple
    // Beeps" and "Bleep".
    final String currentRingToneName = getRingtoneName();
    final String currentMessageSoundName = getMessageSoundName();
    int audioVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_AUDIO_VERSION, 0);
    final boolean bUpdateAudio;
    // A stored version below AUDIO_FILE_VERSION (including the default 0 on first run) forces
    // every sound to be recopied even if its file exists.
    if (audioVersion < AUDIO_FILE_VERSION) {
      bUpdateAudio = true;
    } else {
      bUpdateAudio = false;
    }
    for (NotificationSound notificationSound : NotificationSound.values())
    {
      File file = getSoundFile(notificationSound.file, notificationSound.isRingtone);
      
      // When the version is current, a sound is copied only if its file is missing; otherwise
      // every sound is copied again.
      boolean bCopyToStorage = bUpdateAudio;
      if (!bCopyToStorage) {
        bCopyToStorage = !file.exists();
      }
      
      if (bCopyToStorage) {
          file = copySoundToSdCard(notificationSound.file, notificationSound.resource, notificationSound.isRingtone);
      }

      // A null file means the copy failed, so that sound is not registered with the MediaStore.
      if (file == null) {
        continue;
      }
      
      insertIntoContentResolver(file, notificationSound.name, notificationSound.isRingtone, currentRingToneName, currentMessageSoundName);
    }

    // Written only after the loop, so later launches copy just the files that have gone missing.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_AUDIO_VERSION, AUDIO_FILE_VERSION).commit();
  }
  
  /**
   * A SUCCESS result sets the state to IGNORE. A MIGRATED result sets REQUIRED only while the
   * state is still UNKNOWN, so an earlier IGNORE is not replaced. Any other result leaves the
   * state as it was. Returns the communicator that BitTorrentCommunicator.get() holds after init.
   */
  public BitTorrentCommunicator initCommunicator() {
    BitTorrentCommunicator.MigrationResultCode resultCode = BitTorrentCommunicator.init(this, this);
    switch (resultCode)
    {
    case SUCCESS: 
      clearReiniviteRequired();
      break;
    case MIGRATED: 
      if (getReinviteState() == ReinviteState.UNKNOWN) {
        setReiniviteState(ReinviteState.REQUIRED);
      }

      break;
    }
    return BitTorrentCommunicator.get();
  }
  
  public void clearReiniviteRequired()
  {
    setReiniviteState(ReinviteState.IGNORE);
  }
  
  public boolean isReinviteRequired() {
    return getReinviteState() == ReinviteState.REQUIRED;
  }
  
  /**
   * Builds the file under the external storage root, in the ringtones or notifications folder (the
   * same strings as the DEFAULT_ path constants), and creates that folder if it is missing. The
   * result of mkdirs is not checked.
   */
  private File getSoundFile(String filename, boolean isRingtone)
  {
    String dirName;
    if (isRingtone) {
        dirName = "/media/audio/ringtones";
    } else {
        dirName = "/media/audio/notifications";
    }
    String bleepFilePath = Environment.getExternalStorageDirectory().getPath() + dirName;
    File mediaDir = new File(bleepFilePath);
    if (!mediaDir.exists())
    {
      mediaDir.mkdirs();
    }
    File bleepFile = new File(bleepFilePath, filename);
    return bleepFile;
  }
  
  private File copySoundToSdCard(String filename, int resource, boolean isRingtone)
  {
    File newSoundFile = getSoundFile(filename, isRingtone);
    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resource);
    ContentResolver contentResolver = getInstance().getContentResolver();
    AssetFileDescriptor soundFile;
    try
    {
      soundFile = contentResolver.openAssetFileDescriptor(uri, "r");
    }
    catch (FileNotFoundException e)
    {
      err("Raw bleep sound not found", e);
      return null;
    }
    try
    {
      byte[] readData = new byte[BUFFER_SIZE];
      try (FileInputStream fis = soundFile.createInputStream();
           FileOutputStream fos = new FileOutputStream(newSoundFile))
      {
        // read returns -1 at the end of the stream; each chunk writes only the i bytes that were
        // actually read.
        for (int i = fis.read(readData); i != -1; i = fis.read(readData)) {
          fos.write(readData, 0, i);
        }
      }
    }
    catch (IOException io)
    {
      err("Exception copying bleep message sound", io);
      newSoundFile = null;
    }
    finally
    {
      try
      {
        // Runs on success and on failure, so the descriptor is always released; errors while
        // closing are ignored.
        soundFile.close();
      }
      catch (IOException e) {}
    }
    return newSoundFile;
  }
  
  /**
   * Deletes any MediaStore row already pointing at this path, then inserts a new row, so running
   * this on each launch does not leave duplicate entries. Errors from the provider are swallowed,
   * which leaves newUri null.
   */
  private void insertIntoContentResolver(File file, String name, boolean isRingtone, String currentRingToneName, String currentMessageSoundName)
  {
    ContentValues values = new ContentValues();
    ContentResolver resolver = getContentResolver();
    String path = file.getAbsolutePath();
    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
    Uri newUri = null;
    if (uri != null) {
      try
      {
        resolver.delete(uri, "_data=?", new String[] { path });
      }
      catch (IllegalArgumentException|UnsupportedOperationException|SecurityException e) {}
    }
    values.put("_data", path);
    values.put("title", name);
    values.put("mime_type", "audio/ogg");
    values.put("_size", Long.valueOf(file.length()));
    values.put("artist", getString(R.string.app_name));
    values.put("is_ringtone", Boolean.valueOf(isRingtone));
    values.put("is_notification", Boolean.valueOf(!isRingtone));
    values.put("is_alarm", Boolean.valueOf(false));
    values.put("is_music", Boolean.valueOf(false));
    try
    {
      newUri = resolver.insert(uri, values);
    }
    catch (IllegalArgumentException|UnsupportedOperationException|SecurityException e) {}
    // For example, on first run "Simple Beeps" matches the default ringtone name, so its new
    // content URI becomes the ringtone URI. If the insert failed, null is passed, and
    // setStringPref then removes the key.
    if ((name.equals(currentRingToneName)) || (name.equals(currentMessageSoundName)))
    {
      path = newUri == null ? null : newUri.toString();
      if (isRingtone) {
        setRingtoneUri(path);
      } else {
        setMessageSoundUri(path);
      }
    }
  }
  
  private static void setInstance(BitTorrentChatApplication bitTorrentChatApplication)
  {
    instance = bitTorrentChatApplication;
  }
  
  public static BitTorrentChatApplication getInstance()
  {
    return instance;
  }
  
  /**
   * Returns the first identifier after sorting (the one whose Identifier.Type has the highest
   * ordinal), prefixed with "email:" or "phone:". Returns "" when nothing is stored or when the
   * type is neither of those two.
   */
  public String getUserIdentifier()
  {
    String result = "";
    List<Identifier> ids = getUserIdentifiers();
    if (ids == null) {
      return result;
    }
    Identifier id = ids.get(0);
    if (id.getType() == Identifier.Type.EMAIL)
    {
      result = "email:" + id.getData();
    }
    else if (id.getType() == Identifier.Type.PHONE)
    {
      result = "phone:" + id.getData();
    }
    else
    {
      err("BitTorrentChatApplication", "Unimplemented contact identifier encountered: " + id.getType());
    }
    
    return result;
  }
  
  /**
   * Saves the list as one JSON array string and skips any identifier whose toJSON() is null. If
   * nothing remains, json stays null and the key is removed. Saving a non-empty list also turns
   * the add-identifier prompt off.
   */
  private void setUserIdentifiers(List<Identifier> infoList)
  {
    String json = null;
    if (infoList != null)
    {
      JSONArray array = null;
      for (Identifier info : infoList)
      {
        JSONObject obj = info.toJSON();
        if (obj != null)
        {
          if (array == null) {
            array = new JSONArray();
          }
          array.put(obj);
        }
      }
      if (array != null) {
        json = array.toString();
      }
    }
    setStringPref("BitTorrentChatApplication.sip.identifiers", json);
    if (!TextUtils.isEmpty(json)) {
      setNagUserToAddId(false);
    }
  }
  
  /**
   * Returns null rather than an empty list when nothing is stored. If the JSON fails to parse
   * partway through, the error is logged and the identifiers read before the failure are still
   * returned, sorted.
   */
  public List<Identifier> getUserIdentifiers()
  {
    List<Identifier> ids = null;
    String json = PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.sip.identifiers", null);
    if (!TextUtils.isEmpty(json)) {
      try
      {
        JSONTokener tokener = new JSONTokener(json);
        JSONArray array = (JSONArray)tokener.nextValue();
        if (array != null)
        {
          int n = array.length();
          for (int i = 0; i < n; i++)
          {
            JSONObject obj = array.getJSONObject(i);
            Identifier info = Identifier.fromJSON(obj);
            if (info != null)
            {
              if (ids == null) {
                ids = new ArrayList<>();
              }
              ids.add(info);
            }
          }
        }
      }
      catch (JSONException e)
      {
        BitTorrentChatApplication.err(e);
      }
    }
    if (ids != null) {
      Collections.sort(ids, new IdentifierComparator());
    }
    return ids;
  }
  
  public void addUserIdentifier(Identifier contactInfo)
  {
    boolean isAlreadyAdded = false;
    List<Identifier> ids = getUserIdentifiers();
    if (ids == null)
    {
      ids = new ArrayList<>();
    }
    else if (!ids.isEmpty())
    {
      String id = contactInfo.getData().trim();
      for (int i = 0; i < ids.size(); i++)
      {
        Identifier existing = ids.get(i);
        if (id.equals(existing.getData().trim()))
        {
          ids.set(i, contactInfo);
          isAlreadyAdded = true;
          break;
        }
      }
    }
    if (!isAlreadyAdded) {
      ids.add(contactInfo);
    }
    setUserIdentifiers(ids);
  }
  
  /**
   * Matches data exactly, without trimming, and removes only the first match. Removing the last
   * identifier saves an empty list, which deletes the key but does not turn the prompt back on.
   */
  public void removeUserIdentifier(String data)
  {
    if (TextUtils.isEmpty(data)) {
      return;
    }
    List<Identifier> ids = getUserIdentifiers();
    if (ids == null) {
      return;
    }
    Identifier infoToRemove = null;
    for (Identifier info : ids) {
      if (info.getData().equals(data))
      {
        infoToRemove = info;
        break;
      }
    }
    if (infoToRemove != null)
    {
      ids.remove(infoToRemove);
      setUserIdentifiers(ids);
    }
  }
  
  public void setUserNickname(String nickname)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BitTorrentChatApplication.userNickname", nickname).commit();
  }
  
  public String getUserNickname()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.userNickname", null);
  }
  
  public void setUsername(String username, boolean isUnlisted)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BitTorrentChatApplication.sip.username", username).putBoolean("BitTorrentChatApplication.sip.isUnlisted", isUnlisted).commit();
  }
  
  public String getUsername()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.sip.username", null);
  }
  
  /**
   * Defaults to true when no username has been saved yet.
   */
  public boolean isUnlisted()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BitTorrentChatApplication.sip.isUnlisted", true);
  }
  
  public void setSelectedAreaCode(String areaCode)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BitTorrentChatApplication.areaCode", areaCode).commit();
  }
  
  public String getSelectedAreaCode()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.areaCode", null);
  }
  
  public void setSelectedCountryCode(String countryCode)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BitTorrentChatApplication.countryCode", countryCode).commit();
  }
  
  public String getSelectedCountryCode()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.countryCode", null);
  }
  
  public void setNumPhoneCalls(int numPhoneCalls)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("BitTorrentChatApplication.numPhoneCalls", numPhoneCalls).commit();
  }
  
  public int getNumPhoneCalls()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getInt("BitTorrentChatApplication.numPhoneCalls", 0);
  }
  
  public void setAllNotifications(boolean isAllNotifications) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("BitTorrentChatApplication.settings.all_notifications", isAllNotifications).commit();
  }
  
  public boolean getAllNotifications()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BitTorrentChatApplication.settings.all_notifications", true);
  }
  
  public void setRingtoneUri(String ringtoneUri)
  {
    setStringPref("BitTorrentChatApplication.settings.ringtone_uri", ringtoneUri);
  }
  
  public String getRingtoneUri()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.settings.ringtone_uri", null);
  }
  
  public void setRingtoneName(String ringtoneName)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BitTorrentChatApplication.settings.ringtone_name", ringtoneName).commit();
  }
  
  public String getRingtoneName()
  {
    // Falls back to the SIMPLE_BEEPS display name, so with no saved choice that sound's URI is
    // recorded during onCreate.
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.settings.ringtone_name", NotificationSound.SIMPLE_BEEPS.name);
  }
  
  public void setMessageSoundUri(String messageSoundUri)
  {
    setStringPref("BitTorrentChatApplication.settings.messages_sound_uri", messageSoundUri);
  }
  
  public String getMessageSoundUri()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.settings.messages_sound_uri", null);
  }
  
  public void setMessageSoundName(String messageSoundName)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BitTorrentChatApplication.settings.messages_sound_name", messageSoundName).commit();
  }
  
  public String getMessageSoundName()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.settings.messages_sound_name", NotificationSound.BLEEP.name);
  }
  
  public void setVibration(boolean shouldVibrate)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("BitTorrentChatApplication.settings.vibration", shouldVibrate).commit();
  }
  
  public boolean getVibration()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BitTorrentChatApplication.settings.vibration", true);
  }
  
  public void setPulseLight(boolean shouldLight)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("BitTorrentChatApplication.settings.pulse_light", shouldLight).commit();
  }
  
  public boolean getPulseLight()
  {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BitTorrentChatApplication.settings.pulse_light", true);
  }
  
  public void saveOutputDevice(ChatCore.OutputDevice device)
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("BittorrentChatApplication.audio.output", device.ordinal()).commit();
  }
  
  /**
   * Stored as the enum ordinal, so reordering ChatCore.OutputDevice would change which device a
   * saved value means. LOUDSPEAKER is returned only when nothing has been saved yet; onCreate
   * saves EARPIECE on every launch.
   */
  public ChatCore.OutputDevice getSavedOutputDevice()
  {
    int ordinal = PreferenceManager.getDefaultSharedPreferences(this).getInt("BittorrentChatApplication.audio.output", -1);
    return ordinal == -1 ? ChatCore.OutputDevice.LOUDSPEAKER : ChatCore.OutputDevice.values()[ordinal];
  }
  
  /**
   * The preference write is synchronized on this, the same lock getReinviteState uses for its
   * read.
   */
  private void setReiniviteState(ReinviteState state)
  {
    int value = gReinviteStateEncoder.toCode(state);
    synchronized (this)
    {
      PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("BitTorrentChatApplication.reinviteState", value).commit();
    }
  }
  
  public ReinviteState getReinviteState() {
    ReinviteState state = ReinviteState.UNKNOWN;
    
    // UNKNOWN's code is the default used when the key is missing, and UNKNOWN is also passed to
    // fromCode as its second argument.
    int value = gReinviteStateEncoder.toCode(state);
    
    synchronized (this)
    {
      value = PreferenceManager.getDefaultSharedPreferences(this).getInt("BitTorrentChatApplication.reinviteState", value);
    }
    
    ReinviteState result = gReinviteStateEncoder.fromCode(value, state);
    
    return result;
  }
  
  /**
   * Has a side effect: while the flag is still true but identifiers are already stored, it saves
   * false, so later calls skip the identifier lookup.
   */
  public boolean getNagUserToAddId()
  {
    boolean bNag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BittorrentChatApplication.notify_to_add_identifier", true);
    if (bNag)
    {
      List<Identifier> ids = getUserIdentifiers();
      if ((ids != null) && (!ids.isEmpty()))
      {
        bNag = false;
        setNagUserToAddId(bNag);
      }
    }
    return bNag;
  }
  
  public boolean setNagUserToAddId(boolean bNag)
  {
    return PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("BittorrentChatApplication.notify_to_add_identifier", bNag).commit();
  }
  
  public String getGcmRegistrationToken() {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("BitTorrentChatApplication.gcm.registration_token", null);
  }
  
  public void setGcmRegistrationToken(String token) {
    setStringPref("BitTorrentChatApplication.gcm.registration_token", token);
  }
  
  private static final int GCM_TEST_TIMEOUT = 30000;
  /**
   * Asks the server about the id over and over until it gets a final answer or the time runs out.
   * Result 1 returns true; result 0, any other code, an empty or non-object response, or the
   * deadline returns false; result 2 sends the request again. This blocks the caller for as long
   * as it polls.
   */
  public static boolean testGcmRegistration(String regid) {
    if (TextUtils.isEmpty(regid))
    {
      err("GCMRegToken", "testGcmRegistration(): empty id");
    }
    else
    {
      // GCM_TEST_TIMEOUT is in the same units as DateUtils.now(), which the lifecycle callbacks
      // turn into seconds by dividing by 1000, so this gives a window of about 30 seconds.
      long limit = DateUtils.now() + GCM_TEST_TIMEOUT;
      for (;;)
      {
        long now = DateUtils.now();
        if (now > limit)
        {
          err("GCMRegToken", "testGcmRegistration(): timed out");
          break;
        }
        String json = BitTorrentCommunicator.testGcmRegId(regid);
        if (TextUtils.isEmpty(json))
        {
          err("GCMRegToken", "testGcmRegistration(): empty response");
          break;
        }
        try
        {
          JSONTokener tokener = new JSONTokener(json);
          Object jsonValue = tokener.nextValue();
          JSONObject jsonObject = null;
          if ((jsonValue != null) && ((jsonValue instanceof JSONObject))) {
            jsonObject = (JSONObject)jsonValue;
          }
          if (jsonObject == null)
          {
            err("GCMRegToken", "testGcmRegistration(): unexpected response " + json);
            break;
          }
          int i = jsonObject.optInt("result", -1);
          if (i == 0)
          {
            info("GCMRegToken", "testGcmRegistration(): id is invalid");
            break;
          }
          if (i == 1)
          {
            info("GCMRegToken", "testGcmRegistration(): id is valid");
            return true;
          }
          if (i != 2)
          {
            err("GCMRegToken", "testGcmRegistration(): unexpected result code " + i);
            break;
          }
        }
        catch (JSONException e)
        {
          // A parse error is logged and the loop then sends another request, until the deadline.
          BitTorrentChatApplication.err(e);
        }
      }
    }
    return false;
  }
  
  public void error(int resId)
  {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
  }
  
  public void error(String text)
  {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }
  
  public void inform(int resId)
  {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
  }
  
  public void inform(String text)
  {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }
  
  public static void dbg(String tag, String text)
  {
    Log.i(tag, text);
  }
  
  public static void err(String tag, String text)
  {
    Log.e(tag, text);
  }
  
  private static void err(Throwable ex)
  {
    err(BitTorrentChatApplication.class.getSimpleName(), ex);
  }
  
  public static void err(String tag, Throwable ex)
  {
    err(tag, ex.toString(), ex);
  }
  
  public static void err(String tag, String text, Throwable ex)
  {
    Log.e(tag, text, ex);
  }
  
  public static void info(String tag, String text)
  {
    Log.i(tag, text);
  }
  
  public static void warn(String tag, String text)
  {
    Log.w(tag, text);
  }
  
  public static void warn(String tag, Throwable ex)
  {
    Log.w(tag, ex);
  }
  
  public static void warn(String tag, String text, Throwable ex)
  {
    Log.w(tag, text, ex);
  }
  
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
  
  public void onActivityStarted(Activity activity) {}
  
  /**
   * Runs only on a change from background (or from the start state) to foreground. It adds the
   * time spent in the background to the analytics total and then marks when the foreground began.
   * For example, background start 10,000 and now 75,500 give (75,500 − 10,000) / 1000 = 65
   * seconds, because integer division drops the 500.
   */
  public void onActivityResumed(Activity activity)
  {
    if (appState != AppState.FOREGROUND)
    {
      long now = DateUtils.now();
      long startBackgroundTime = BitTorrentAnalytics.getStartBackgroundTime(this);
      if (startBackgroundTime != 0L)
      {
        long elapseBackgroundTimeSeconds = (now - startBackgroundTime) / 1000L;


        BitTorrentAnalytics.incrementNumSecondsBackground(elapseBackgroundTimeSeconds, this);
      }
      
      BitTorrentAnalytics.setStartForegroundTime(this, now);
      
      updateAppState(AppState.FOREGROUND);
    }
  }
  
  /**
   * Mirrors onActivityResumed: it adds the foreground time and then marks when the background
   * began. When one activity pauses and the next resumes, the short gap is counted as background
   * time.
   */
  public void onActivityPaused(Activity activity)
  {
    if (appState != AppState.BACKGROUND)
    {
      long now = DateUtils.now();
      long startForegroundTime = BitTorrentAnalytics.getStartForegroundTime(this);
      dbg("BitTorrent Analytics", "now Foreground time " + now);
      // A start time of 0 means no foreground start has been recorded yet, so nothing is added.
      if (startForegroundTime != 0L)
      {
        long elapseForegroundTimeSeconds = (now - startForegroundTime) / 1000L;

        BitTorrentAnalytics.incrementNumSecondsForeground(elapseForegroundTimeSeconds, this);
      }
      
      BitTorrentAnalytics.setStartBackgroundTime(this, now);
      
      updateAppState(AppState.BACKGROUND);
    }
  }
  
  public void onActivityStopped(Activity activity) {}
  
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  
  public void onActivityDestroyed(Activity activity) {}
  
  private void updateAppState(AppState newAppState)
  {
    appState = newAppState;
  }
  
  private static class IdentifierComparator
    implements Comparator<Identifier>
  {
    IdentifierComparator() {}
    
    /**
     * Sorts identifiers by descending type ordinal: for type ordinals 0 and 1, compare returns 1,
     * so the identifier with ordinal 1 comes first. Identifiers of the same type compare as equal,
     * and the list sort keeps their stored order.
     */
    public int compare(Identifier id1, Identifier id2)
    {
      return id1.getType().ordinal() < id2.getType().ordinal() ? 1 : id1.getType().ordinal() > id2.getType().ordinal() ? -1 : 0;
    }
  }
  
  /**
   * Handles error reports that come through BitTorrentCommunicator.ILogger, and includes the stack
   * trace only when a Throwable is given.
   */
  public void onError(String section, String message, Throwable ex)
  {
    if (ex == null) {
      err(section, message);
    } else {
      err(section, message, ex);
    }
  }
  
  public void onWarning(String section, String message)
  {
    warn(section, message);
  }
  
  /**
   * An empty key is ignored. A null or empty text removes the key instead of saving "", so the
   * getters then return their defaults.
   */
  private void setStringPref(String key, String text)
  {
    if (!TextUtils.isEmpty(key))
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = prefs.edit();
      if (TextUtils.isEmpty(text)) {
        editor.remove(key);
      } else {
        editor.putString(key, text);
      }
      editor.commit();
    }
  }
}
