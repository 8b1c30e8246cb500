/*
 * Static helpers turn raw strings, timestamps, byte counts and chat or thread models into display
 * text and simple checks. Profile URLs are cut down to a handle or a host. Photo URLs are picked
 * by size and fall back to the full photo. Dates and hours are built from a Calendar, and names
 * reduce to initials. Most methods stand alone, but parsePreviewImageDate reuses
 * parseChatConversationHour, and the date and hour helpers share formatIntegerTwoNumbers for zero
 * padding. The nested CharSequenceStyle builder keeps one CharSequence that grows with each styled
 * append until build returns it.
 */
package com.alretix.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatUserModel;
import com.alretix.gui.R;
import com.alretix.gui.entity.ThreadsItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Strings {

  /**
   * Pattern used by formatBalance: digits are grouped in threes and there are always exactly four
   * decimals, so 1234.5 prints as 1,234.5000 with dot-decimal symbols.
   */
  private static final String ITY_FORMAT = "##,##0.0000";
  private final static String URL_START_LINKEDIN = "https://www.linkedin.com/in/";
  private final static String URL_START_INSTAGRAM = "https://www.instagram.com/";

  /**
   * Cuts the prefix and drops anything after the next slash, so the prefix followed by
   * "user/reels" gives "user"; input without the prefix comes back unchanged.
   */
  public static String formatUrlInstagram(String url) {
    if (url.lastIndexOf(URL_START_INSTAGRAM) > -1) {
      url = url.substring(URL_START_INSTAGRAM.length());
      if (url.contains("/")) url = url.substring(0, url.indexOf("/"));
    }
    return url;
  }

  public static String formatUrlLinkedIn(String url) {
    // Upgrading http to https first lets the https prefix check below match either scheme.
    if(url.startsWith("http:")) url = "https:"+url.substring(5);
    try {
      // Decoding turns escapes such as %20 into characters before the prefix is cut; if the
      // exception fires, it is only printed and the undecoded url carries on.
      url = URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    if (url.lastIndexOf(URL_START_LINKEDIN) > -1) {
      url = url.substring(URL_START_LINKEDIN.length());
      if (url.contains("/")) url = url.substring(0, url.indexOf("/"));
    }
    return url;
  }

  public static String formatUrlWebsiteProfile(String website) {
    // Convertir esto en 1 solo RegEx
    try {
      website = URLDecoder.decode(website, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    if (website.startsWith("https://")) {
      website = website.substring(8);
    } else if (website.startsWith("http://")) {
      website = website.substring(7);
    }
    return website;
  }

  /**
   * Replaces everything after the last colon with zero seconds, zero milliseconds and Z, so
   * "T10:15:42.123Z" becomes "T10:15:00.000Z"; a string with no colon is returned unchanged.
   */
  public static String fixDateSecondsForRoomsApi(String dateString) {
    final String withSeconds = "00.000Z";
    int index = dateString.lastIndexOf(":");
    if (index != -1) {
      dateString = dateString.substring(0, index + 1) + withSeconds;
    }
    return dateString;
  }

  public static String getUrlRoomsWeb() {
    String url = com.alretix.core.model.conexion.restfull.RestAdapter.getBaseUrl() + "rooms/meeting/";
    // scheme and host only, without the path
    int i = url.indexOf("/", "https://".length());
    return url.substring(0, i);
  }

  public static boolean isStringEmail(String string) {
    if (string == null || string.trim().isEmpty()) {
      return false;
    }
    // The platform email pattern runs on the untrimmed string, so surrounding spaces make the
    // match fail.
    return Patterns.EMAIL_ADDRESS.matcher(string).matches();
  }

  public static String generateExtensionTopicAsIdDevice(String deviceId) {
    return "/topics/" + deviceId;
  }

  public static String getThreadsItemPhoto(ThreadsItem threadsItem, String size) {
    // Type 3 items use the full photo for every size; for other types, a missing or empty
    // thumbnail or medium photo also falls back to it, as does any size other than thumb or
    // medium.
    if (threadsItem.type == 3) {
      return threadsItem.photo;
    }
    switch (size) {
      case "thumb":
        if (threadsItem.photoThumbnail == null || threadsItem.photoThumbnail.isEmpty()) {
          return threadsItem.photo;
        }
        return threadsItem.photoThumbnail;
      case "medium":
        if (threadsItem.photoMedium == null || threadsItem.photoMedium.isEmpty()) {
          return threadsItem.photo;
        }
        return threadsItem.photoMedium;
      case "original":
        return threadsItem.photo;
      default:
        return threadsItem.photo;
    }
  }

  public static String getChatPhoto(ChatModel chatModel, String size) {
    // Same selection as getThreadsItemPhoto, applied to the chat model's getters.
    if (chatModel.realmGet$type() == 3) {
      return chatModel.realmGet$photo();
    }
    switch (size) {
      case "thumb":
        if (chatModel.realmGet$thumbnailPhoto() == null || chatModel.realmGet$thumbnailPhoto().isEmpty()) {
          return chatModel.realmGet$photo();
        }
        return chatModel.realmGet$thumbnailPhoto();
      case "medium":
        if (chatModel.realmGet$mediumPhoto() == null || chatModel.realmGet$mediumPhoto().isEmpty()) {
          return chatModel.realmGet$photo();
        }
        return chatModel.realmGet$mediumPhoto();
      case "original":
        return chatModel.realmGet$photo();
      default:
        return chatModel.realmGet$photo();
    }
  }

  public static String getLabelChatMessageContent(Context context, ChatMessageModel message) {
    // Content types 1 and 5 (image), 7, 6 and 4 map to localized labels; any other type shows the
    // message's own content text.
    switch (message.realmGet$contentType()) {
      case 1:
      case 5:
        return context.getString(R.string.label_image);
      case 7:
        return context.getString(R.string.label_file);
      case 6:
        return context.getString(R.string.label_voice_message);
      case 4:
        return context.getString(R.string.label_video);
    }
    return message.realmGet$content();
  }

  /**
   * Picks KB once the value reaches 1024 bytes and MB once it reaches 1024 KB, with no larger
   * unit: 1536 gives "1.50 KB" and 3145728 gives "3.00 MB".
   */
  public static String parseRootStorageSize(long l) {
    DecimalFormat df = new DecimalFormat("#.00");
    if (l < 1024) {
      double res = ((double) l);
      return df.format(res) + " B";
    } else {
      double res = ((double) l / 1024);
      if ((res / 1024) < 1) {
        return df.format(res) + " KB";
      } else {
        res = (res / 1024);
        return df.format(res) + " MB";
      }
    }
  }

  /**
   * Unlike the thread and chat variants, there is no type check, and every fallback goes to
   * getPhotoUrl.
   */
  public static String getChatUserPhoto(ChatUserModel chatModel, String size) {
    switch (size) {
      case "thumb":
        if (chatModel.realmGet$thumbnailPhoto() == null || chatModel.realmGet$thumbnailPhoto().isEmpty()) {
          return chatModel.getPhotoUrl();
        }
        return chatModel.realmGet$thumbnailPhoto();
      case "medium":
        if (chatModel.realmGet$mediumPhoto() == null || chatModel.realmGet$mediumPhoto().isEmpty()) {
          return chatModel.getPhotoUrl();
        }
        return chatModel.realmGet$mediumPhoto();
      case "original":
        return chatModel.getPhotoUrl();
      default:
        return chatModel.getPhotoUrl();
    }
  }

  public static String formatBalance(Double value) {
    // The symbols start from the default locale; only the two separators are overwritten below.
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    DecimalFormat df;
    // When AppUtil.getLocalLanguage returns "1", the separators swap to comma decimals and dot
    // grouping, so 1234.5 prints as 1.234,5000; any other value gives 1,234.5000.
    if (AppUtil.getLocalLanguage().equals("1")) {
      dfs.setDecimalSeparator(',');
      dfs.setGroupingSeparator('.');
      df = new DecimalFormat(ITY_FORMAT);
    } else {
      dfs.setDecimalSeparator('.');
      dfs.setGroupingSeparator(',');
      df = new DecimalFormat(ITY_FORMAT);
    }
    df.setDecimalFormatSymbols(dfs);
    return df.format(value);
  }

  /**
   * True only for a URL the platform accepts as valid whose text ends in .png or .jpg; the check
   * is case-sensitive, so .PNG fails.
   */
  public static boolean isStringImageUrl(String string) {
    if (string == null || string.trim().isEmpty())
      return false;
    if (!URLUtil.isValidUrl(string))
      return false;
    if (string.endsWith(".png") || string.endsWith(".jpg")) {
      return true;
    }
    return false;
  }

  public static boolean isStringDefaultThreadsPhoto(String string) {
    if (string == null || string.trim().isEmpty())
      return false;
    if (!URLUtil.isValidUrl(string))
      return false;
    // Matches only valid URLs whose text ends exactly in /imagen.png.
    if (string.endsWith("/imagen.png")) {
      return true;
    }
    return false;
  }

  public static boolean isNullOrEmpty(String string) {
    return string == null || string.isEmpty();
  }

  /**
   * Strips spaces, asterisks, dashes and parentheses but keeps + and #, so "+1 (555) 123-4567"
   * becomes "+15551234567".
   */
  public static String normalizePhone(String phoneNumber) {
    String phone = phoneNumber.replace(" ", "");
    phone = phone.replace("*", "");
    phone = phone.replace("-", "");
    phone = phone.replace("(", "");
    phone = phone.replace(")", "");
    phone = phone.trim();
    return phone;
  }

  /**
   * A true fecha gives dd/MM/yyyy with the zero-based month shifted to one-based; false gives
   * 24-hour HH:mm. The four-digit year passes through the padding unchanged.
   */
  public static String formatDateTimeEvent(Calendar calendar, boolean fecha) {
    String text = "";
    if (fecha) {
      text += formatIntegerTwoNumbers(calendar.get(Calendar.DATE)) + "/";
      text += formatIntegerTwoNumbers(calendar.get(Calendar.MONTH) + 1) + "/";
      text += formatIntegerTwoNumbers(calendar.get(Calendar.YEAR));
    } else {
      text += formatIntegerTwoNumbers(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
      text += formatIntegerTwoNumbers(calendar.get(Calendar.MINUTE));
    }
    return text;
  }

  public static String formatIntegerTwoNumbers(int number) {
    // Pads to at least two digits: 7 gives "07", while 123 stays "123".
    return String.format("%02d", number);
  }

  public static String generateLinkECard(String idECard) {
    String url = com.alretix.core.model.conexion.restfull.RestAdapter.getBaseUrl() + "api/v1/";
    // scheme and host only, keeping the trailing slash
    int i = url.indexOf("/", "https://".length());
    return url.substring(0, i + 1) + "ecard/" + idECard;
  }

  /**
   * Unlike normalizePhone, this removes + and # but keeps spaces.
   */
  public static String clearPhoneWrongCharacters(String phone) {
    return phone.replace("+", "")
            .replace("*", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
            .replace("#", "");
  }

  /**
   * Null or empty input gives an empty string; only the first character changes, so "hELLO"
   * becomes "HELLO".
   */
  public static String capitalize(String text) {
    if (text == null || text.length() == 0) {
      return "";
    }
    char first = text.charAt(0);
    if (Character.isUpperCase(first)) {
      return text;
    } else {
      return Character.toUpperCase(first) + text.substring(1);
    }
  }

  public static String parsePreviewImageDate(Context context, long timestamp) {
    Date date = new Date(timestamp);
    java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
    // The date part follows the device locale, and the appended hour follows the device's 12- or
    // 24-hour setting.
    return df.format(date).toUpperCase() + " " + parseChatConversationHour(context, timestamp);
  }

  public static String parseMediumDate(long timestamp) {
    Date date = new Date(timestamp);
    java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
    return df.format(date).toUpperCase();
  }

  public static String parseChatConversationDate(long timestamp) {
    Date date = new Date(timestamp);
    // The LONG style spells the month out in the default locale, unlike the MEDIUM style used
    // above.
    java.text.DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault());
    return df.format(date).toUpperCase();
  }

  public static String parseChatConversationHour(Context context, long timestamp) {
    boolean is24hourFormat = DateFormat.is24HourFormat(context);
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp);
    // Calendar.HOUR runs from 0 to 11, so noon and midnight read 0 and are shown as 12; at 13:05
    // the 12-hour path gives "01:05 PM".
    int hourOfDay = cal.get(is24hourFormat ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
    if (!is24hourFormat) if (hourOfDay == 0) hourOfDay = 12;
    return formatIntegerTwoNumbers(hourOfDay) + ":" +
            formatIntegerTwoNumbers(cal.get(Calendar.MINUTE)) + (is24hourFormat ? "" :
            (cal.get(Calendar.AM_PM) == 0 ? " AM" : " PM"));
  }

  public static String getFirstTwoLettersUppercase(String text) {
    if (text == null || text.isEmpty()) {
      // Null or empty text falls back to "i", which yields "I".
      text = "i";
    }
    try {
      String[] textArray = text.split(" ");
      StringBuilder newString = new StringBuilder();
      int limit = textArray.length > 2 ? 2 : textArray.length;
      if (textArray.length > 0) {
        int count = 0;
        for (int i = 0; i < textArray.length && count < limit; i++) {
          String word = textArray[i];
          // An empty word, as from a leading or doubled space, is skipped. "ana maria lopez" gives
          // "AM".
          if (word.isEmpty()) continue;
          newString.append(word.substring(0, 1).toUpperCase());
          count++;
        }
        text = newString.toString();
      } else {
        // Text made only of spaces splits into an empty array, so its first character, a space, is
        // returned.
        text = text.substring(0, 1);
      }
    } catch (IndexOutOfBoundsException e) {
      e.printStackTrace();
    }
    return text;
  }

  public static String normalizeStringToCompare(String string) {
    // quita acentos y pasa a minusculas
    String normalizedString = Normalizer.normalize(string, Normalizer.Form.NFD);
    // NFD splits accented letters into a base letter plus combining marks, and dropping every
    // non-ASCII code point leaves "Ñandú" as "Nandu"; letters outside ASCII with no base letter
    // vanish entirely.
    normalizedString = normalizedString.replaceAll("[^\\p{ASCII}]", "");
    normalizedString = normalizedString.toLowerCase();
    return normalizedString;
  }

  public static String generatePlaystoreLink() {
    return "https://play.google.com/store/apps/details?id=com.alretix.gui";
  }

  /**
   * Each add wraps its whole string in one StyleSpan, and the addX methods return this for
   * chaining, as in addBold("Name: ").addNormal(value).build().
   */
  public static class CharSequenceStyle {

    private CharSequence response;

    public CharSequenceStyle() {
      response = "";
    }

    public CharSequenceStyle addNormal(String text) {
      add(text, Typeface.NORMAL);
      return this;
    }

    public CharSequenceStyle addBold(String text) {
      add(text, Typeface.BOLD);
      return this;
    }

    public CharSequenceStyle addItalic(String text) {
      add(text, Typeface.ITALIC);
      return this;
    }

    public CharSequenceStyle addBoldItalic(String text) {
      add(text, Typeface.BOLD_ITALIC);
      return this;
    }

    private void add(String string, int style) {
      SpannableString spannableString = new SpannableString(string);
      // SPAN_EXCLUSIVE_EXCLUSIVE stops the style from spreading to text inserted at either edge,
      // so later appends keep their own style.
      spannableString.setSpan(new StyleSpan(style),
              0, string.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // TextUtils.concat keeps the spans of both parts, so earlier styling survives each append.
      response = TextUtils.concat(response, spannableString);
    }

    /**
     * Resets to empty so the same builder can be reused.
     */
    public void clear() {
      response = "";
    }

    public CharSequence build() {
      return response;
    }

  }

}
