/*
 * Shared constant values: data type names, server result codes, date patterns, separators,
 * call-history codes, preference option codes, and some file and web strings. AppUtil builds its
 * shared formatters from the date and time patterns here. It returns the language codes from
 * getLocalLanguage and uses the dash, currency and separator characters in its formatted output.
 * Every field is a constant except isInCall, which is a mutable static flag.
 */
package com.alretix.util;

/**
 * Constants that do not change along the program's execution related
 * constants can be semantically grouped.
 */

public class Const {


    public static final String DATA_TYPE_IMAGE = "image";
    public static final String DATA_TYPE_VIDEO = "video";
    public static final String DATA_TYPE_AUDIO = "audio";
    public static final String DATA_TYPE_GIF = "gif";
    public static final String DATA_TYPE_FILE = "file";

    /**
     * Evaluates to the comma-joined string "image,gif".
     */
    public static final String DATA_AUTO_DOWNLOAD_DEFAULT = DATA_TYPE_IMAGE + "," + DATA_TYPE_GIF;

    public static final int CHAT_MESSAGE_DELETE_ONLY_FOR_ME = 1;
    public static final int CHAT_MESSAGE_DELETE_ALL_USERS = 2;

    public static final String ROOMS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * String and int forms of the same result codes sit side by side; compare each value against
     * the form the source value actually has.
     */
    public static final String RESULTADO_OK = "1";
    public static final int RESULTADO_OK_INTEGER = 1;
    public static final String RESULTADO_ERROR = "0";
    public static final int RESULTADO_ERROR_INTEGER = 0;
    public static final String RESULTADO_OTRO_CASO = "2";

    public static final int CODE_RESULTADO_OK = 1;

    /**
     * Two date-and-time patterns: the first is year-first and includes seconds, the second is
     * day-first and stops at minutes.
     */
    public static final String PATTER_1 = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTER_2 = "dd-MM-yyyy HH:mm";

    /**
     * TAGS
     */
    public static final char CHAR_COMMA = ',';
    public static final char CHAR_DOT = '.';
    public static final String TAG_CURRENCY = " USD";
    public static final String TAG_DASH = "-";
    public static final String TAG_DOTS = ":";

    public static final String NO_NAME = "<NO NAME>";

    public static final String EMPTY = "";
    public static final String NO_USER_DATA = "000000";
    /**
     * Several unrelated codes share the value "2": this one, VIBRATOR, ENVIO_SMS, IDIOMA_EN and
     * RESULTADO_OTRO_CASO. The value alone does not tell which setting it belongs to.
     */
    public static final String NO_USER_ITY = "2";
    public static final String VIBRATOR = "2";
    public static final String WITHOUT_SOUND = "3";
    public static final String ENVIO_SMS = "2";
    public static final String SMS_AGENDAR = "1";
    public static final String SMS_NO_AGENDAR = "0";
    /**
     * Returned by AppUtil.getLocalLanguage and checked by the balance formatter to choose decimal
     * and grouping separators.
     */
    public static final String IDIOMA_ES = "1";
    public static final String IDIOMA_EN = "2";
    public static final String FORMATO_FECHA_REDIRECCIONAR = "yyyyMMdd";
    public static final String FORMATO_FECHA = "dd/MMM";
    public static final String FORMATO_HORA = "HH:mm";
    public static final String DATE_CHAT_FORMAT = "dd/MMM HH:mm";
    public static final String PLUS = "+";
    public static final String ESPACIO_BLANCO = " ";
    public static final String ESPACIO_BLANCO_URL = "%20";

    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    public static final long HOUR_PLUS = 3600000;

    public static final String ITY_MAIN_DIR = "AlreTix App";
    public static final String ITY_CHAT_IMAGE_DIR = "/AlreTix chat";
    public static final String FILE_FORMAT_IMAGE = ".png";
    public static final String FILE_FORMAT_GIF = ".gif";


    public static final String ITY_FILE_PROVIDER = "com.alretix.fileprovider";
    /**
     * ******* CALL HISTORY **********
     */
    public static final String llamada_realizada = "8";
    public static final String llamada_recibida = "9";
    public static final String llamada_perdida = "10";

    public static final String video_missing = "11";
    public static final String video_made = "12";
    public static final String video_received = "13";

    public static final String FOR = "x";

    public static final String DATOS_REGISTRO = "DATOS_REGISTRO";
    public static final String DATOS_REGISTRO_COD_INVITACION = "registroCodInvitacion";

    public static final String SOUND = "1";
    public static final String USER_ITY = "1";

    /**
     * Fixed web addresses the app opens for password recovery, sharing the app, and the message
     * encryption notice.
     */
    public static final String URL_RECOVER_PASSWORD = "https://www.voip-app.example/log-in.asp";
    public static final String URL_SHARE = "https://play.google.com/store/apps/details?id=com.alretix.gui";
    public static final String URL_ENCRYPTION_MESSAGE = "https://www.voip-app.example/faq.asp?e=1#msginseg";

    public static final int CHAT_STYLE_INBOX = 1;
    public static final int CHAT_STYLE_MINI = 2;

    public static final int SCHEDULE_MEETING_MAX_USERS = 5;

    public static final int CODE_RESULT_SMS_SENT = 18;

    public static final String FORCE_LOGOUT_ANDREE = "com.alretix.gui_actionForceLogoutUser";

    /**
     * The only non-final field: a process-wide flag that any code can write, so it holds whatever
     * the last writer stored.
     */
    public static boolean isInCall = false;

    public static final int ALLOW_OPTION_YESNO_YES = 1;
    public static final int ALLOW_OPTION_YESNO_NO = 2;


    public static final int SHARE_TYPE_TEXT = 1;
    public static final int SHARE_TYPE_IMAGE = 2;


    /**
     * Modo nocturno
     */
    public static final int NIGHT_MODE_AUTOMATIC = 1;
    public static final int NIGHT_MODE_ENABLED = 2;
    public static final int NIGHT_MODE_DISABLED = 3;
}
